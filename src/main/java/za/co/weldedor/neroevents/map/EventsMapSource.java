package za.co.weldedor.neroevents.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.EventBounds;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.storm.ActiveStorms;
import za.co.weldedor.neroevents.war.FactionWarPayload;
import za.co.weldedor.neroevents.war.WarScoring;
import za.co.weldedor.neroevents.war.WarSides;

/**
 * Read-only view of the live event + war state, for the map layers.
 *
 * <p>The interface exists so a test can feed the mapping synthetic states;
 * {@link #LIVE} reads the running engine.
 */
public interface EventsMapSource {

    /**
     * One live event, mapped to map-layer terms.
     *
     * @param radius  the zone radius for radius-bounded events, 0 otherwise
     * @param beacons war objectives while a faction war runs; empty otherwise
     */
    record Live(
            EventView view,
            int radius,
            List<Beacon> beacons) {
    }

    /** @param index objective ordinal (marker key); @param owner null = unclaimed. */
    record Beacon(int index, BlockPos pos, @Nullable WarSides.Side owner) {
        @Override public @Nullable WarSides.Side owner() { return owner; }
    }

    /** Live instances (empty when nothing is live). */
    List<Live> live();

    /** Dimensions with an active storm, possibly empty. */
    Set<Identifier> stormDimensions();

    /** The live binding: the running engine, read fresh per call. */
    EventsMapSource LIVE = new EventsMapSource() {
        @Override
        public List<Live> live() {
            EventEngine engine = EventEngine.current();
            // With no running engine there are no live events to map.
            if (engine == null) return List.of();
            // One timestamp is shared by every view built in this call, so all instances are read
            // at the same moment.
            long now = engine.now();
            List<Live> out = new ArrayList<>();
            for (EventInstance inst : engine.live()) {
                EventBounds bounds = inst.definition().bounds();
                // Non-radius bounds report 0, which the layers treat as "no zone ring".
                int radius = bounds.kind() == EventBounds.Kind.RADIUS ? bounds.radius() : 0;
                List<Beacon> beacons = new ArrayList<>();
                // Only faction-war payloads produce beacons; every other event gets an empty list.
                if (inst.payloadState() instanceof FactionWarPayload.State war) {
                    for (WarScoring.Objective obj : war.objectives()) {
                        beacons.add(new Beacon(obj.index(), obj.pos(), obj.owner()));
                    }
                }
                out.add(new Live(inst.view(now), radius, beacons));
            }
            return out;
        }

        @Override
        public Set<Identifier> stormDimensions() {
            // Only the dimension keys are exposed; the storm values themselves stay out of the map
            // view.
            return ActiveStorms.all().keySet();
        }
    };
}
