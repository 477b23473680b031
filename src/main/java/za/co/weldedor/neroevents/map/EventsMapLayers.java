package za.co.weldedor.neroevents.map;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.neroevents.console.ConsoleRows;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.war.WarSides;
import za.co.weldedor.nerolandcore.map.MapArea;
import za.co.weldedor.nerolandcore.map.MapAreaStyle;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapDimensionBadge;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapLayerInfo;
import za.co.weldedor.nerolandcore.map.MapLayerProvider;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapLayerSink;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapScope;
import za.co.weldedor.nerolandcore.map.MapViewer;

/**
 * NeroEvents' map-service registration - the web-map view of live events and war zones.
 *
 * <p>Two layers, both {@link MapScope#PUBLIC}: live events (with their zone ring when
 * radius-bounded), and, while a faction war runs, each war objective beacon coloured
 * by its owning side (unclaimed beacons neutral). Dimensions with an active storm get
 * a badge. Markers come from an {@link EventsMapSource}; a marker key is the
 * instance-id hash.
 */
public final class EventsMapLayers implements MapLayerProvider {
    private static final Logger LOG = LoggerFactory.getLogger("NeroEvents/Map");

    /** Live events (titles + public anchor). */
    public static final Identifier EVENTS = id("events");
    /** Faction-war objective beacons while a war is live. */
    public static final Identifier WAR_ZONES = id("war_zones");

    static final Identifier ICON_EVENT = id("event");
    static final Identifier ICON_WAR = id("war_zone");
    static final Identifier ICON_STORM = id("storm");

    // Translation keys come from event definitions: only this strict key shape is used.
    private static final String KEY_PATTERN = "[a-z0-9_.-]{1,128}";

    /** Vermillion zone ring colours. */
    private static final int VERMILLION = 0xFFD55E00;
    /**
     * Same RGB as the outline. Alpha 0x22 (34/255, about 13%) keeps the fill faint under the ring.
     */
    private static final int VERMILLION_FILL = 0x22D55E00;
    /** Beacon ARGB tints per owning side; unclaimed beacons are neutral. */
    private static final int SIDE_A = 0xFF56B4E9;
    private static final int SIDE_B = 0xFFE69F00;
    private static final int UNCLAIMED = 0xFFF2F5F8;

    private static final List<MapLayerInfo> LAYERS = List.of(
            MapLayerInfo.of(EVENTS, "map.layer.neroevents.events", ICON_EVENT,
                    MapScope.PUBLIC),
            MapLayerInfo.of(WAR_ZONES, "map.layer.neroevents.war_zones", ICON_WAR,
                    MapScope.PUBLIC));

    private final Function<MinecraftServer, EventsMapSource> sources;

    EventsMapLayers(Function<MinecraftServer, EventsMapSource> sources) {
        this.sources = sources;
    }

    /** Register the layers (and storm badges) with the map registry; failures are only logged. */
    public static void register() {
        try {
            // The production source ignores the server argument and always reads
            // EventsMapSource.LIVE.
            MapLayerRegistry.register(new EventsMapLayers(server -> EventsMapSource.LIVE));
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("NeroEvents map layers not registered ({})", e.getClass().getSimpleName());
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neroevents", path);
    }

    @Override public String modId() { return "neroevents"; }
    @Override public List<MapLayerInfo> layers() { return LAYERS; }

    @Override
    public void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds,
                      MapLayerSink sink) {
        if (viewer == null || dimension == null || sink == null) return;
        EventsMapSource source = sources.apply(viewer.server());
        // A source function may return null, and then nothing is drawn for this query.
        if (source == null) return;
        Identifier dim = dimension.identifier();
        for (EventsMapSource.Live live : source.live()) {
            EventView view = live.view();
            // Same location allow-list as the live console rows, and only this dimension.
            if (view == null || !ConsoleRows.locationAllowed(view)
                    || !dim.equals(view.dimension())) continue;
            if (!view.phase().live()) continue;
            BlockPos anchor = view.publicAnchor();
            // This hex hash of the instance id prefixes the event, area and war marker ids, tying
            // them to one instance.
            String key = Integer.toHexString(ConsoleRows.keyOf(
                    view.instanceId()));
            MapLabel title = MapLabel.translatable(
                    key(view.titleKey(), "map.neroevents.event"), new String[0]);
            // When the events layer is full, both the marker and the zone ring are skipped.
            // Beacons below are still sent, since WAR_ZONES is checked separately.
            if (!sink.isFull(EVENTS)) {
                sink.marker(MapMarker.builder("event/" + key, EVENTS, dimension, anchor)
                        .label(title)
                        .detail(MapLabel.translatable(view.phase().upcoming()
                                ? "map.neroevents.phase.upcoming"
                                : "map.neroevents.phase.active", new String[0]))
                        .build());
                // Radius-bounded events also get their zone ring.
                int radius = live.radius();
                // A radius of 0 means the event is not radius-bounded, so no ring is drawn.
                if (radius > 0) {
                    sink.area(new MapArea.Circle(
                            "event_area/" + key, EVENTS, dimension,
                            MapAreaStyle.of(VERMILLION_FILL, VERMILLION),
                            anchor.getX(), anchor.getZ(), radius));
                }
            }
            // One beacon per war objective.
            for (EventsMapSource.Beacon beacon : live.beacons()) {
                // Once WAR_ZONES is full, this event's remaining beacons are dropped. Later events
                // break here immediately.
                if (sink.isFull(WAR_ZONES)) break;
                WarSides.Side owner = beacon.owner();
                // A null owner is an unclaimed beacon: it gets side "none" and the neutral tint.
                String side = owner == WarSides.Side.A ? "a" : owner == WarSides.Side.B
                        ? "b" : "none";
                int argb = owner == WarSides.Side.A ? SIDE_A
                        : owner == WarSides.Side.B ? SIDE_B : UNCLAIMED;
                // The objective index keeps beacon ids unique within one instance.
                sink.marker(MapMarker.builder("war/" + key + "/" + beacon.index(), WAR_ZONES,
                                dimension, beacon.pos())
                        .label(title)
                        .argb(argb)
                        .detail(MapLabel.translatable("map.neroevents.war.side_" + side,
                                new String[0]))
                        .build());
            }
        }
    }

    @Override
    public List<MapDimensionBadge> dimensionBadges(MapViewer viewer) {
        EventsMapSource source = viewer == null ? null : sources.apply(viewer.server());
        if (source == null) return List.of();
        List<MapDimensionBadge> out = new ArrayList<>();
        for (Identifier dim : source.stormDimensions()) {
            // At most 8 storm badges are sent; extra storm dimensions are dropped in set iteration
            // order.
            if (out.size() >= 8) break;
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dim);
            // The namespace and path are both kept so same-named dimensions from different
            // namespaces don't share a badge id. Example: minecraft:the_nether becomes
            // neroevents:storm/minecraft/the_nether.
            Identifier badge = id("storm/" + dim.getNamespace() + "/" + dim.getPath());
            out.add(new MapDimensionBadge(badge, key, ICON_STORM, MapLabel.translatable(
                    "map.neroevents.storm", new String[0])));
        }
        return out;
    }

    private static String key(String key, String fallback) {
        // `matches` must cover the whole key. For example, "Event.Title" falls back because of its
        // uppercase letters.
        return key != null && key.matches(KEY_PATTERN) ? key : fallback;
    }
}
