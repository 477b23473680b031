package za.co.weldedor.neroevents.event.announce;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelData;

import za.co.weldedor.neroevents.event.EventDefinitions;
import za.co.weldedor.neroevents.event.EventView;

/**
 * The chat-broadcast announcer: every player gets the message. Locations are
 * deliberately coarse — a distance band plus a compass bearing from world spawn.
 * All text goes through translation keys.
 */
public final class ChatAnnouncer implements Announcer {
    /**
     * The order must run clockwise from north. bearing() indexes this array by 45° steps, so n
     * sits at 0° and e at 90°.
     */
    private static final String[] BEARINGS = { "n", "ne", "e", "se", "s", "sw", "w", "nw" };

    /**
     * Outcome.type pairs of neroevents types that have their own resolved line
     * instead of the generic outcome line.
     */
    private static final Set<String> TYPE_SPECIFIC_RESOLUTIONS =
            Set.of("failure.market_shock");

    private final MinecraftServer server;

    public ChatAnnouncer(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public void announced(EventView view) {
        // 1200 ticks make a minute, and +1199 rounds up: 1 tick gives 1 and 1201 gives 2. A start
        // already past yields 0 or a negative number, which is clamped to 0.
        long minutes = Math.max(0, (view.startsAt() - view.now() + 1199) / 1200); // ticks→min, round up
        Component dimension = Component.literal(view.dimension().toString());
        Component where = where(view);
        // The warning line is the definition's own translation, not a generic template.
        Component body = Component.translatable(definitionAnnounceKey(view), dimension, minutes, where);
        broadcast(Component.translatable("announce.neroevents.generic", Component.translatable(view.titleKey()), body));
    }

    @Override
    public void started(EventView view) {
        broadcast(Component.translatable("announce.neroevents.started",
                Component.translatable(view.titleKey()),
                Component.translatable(view.whatToDoKey())));
    }

    @Override
    public void resolved(EventView view) {
        broadcast(Component.translatable(resolvedKey(view),
                Component.translatable(view.titleKey())));
    }

    /**
     * The resolved-line key: a type-specific line for neroevents types listed in
     * {@link #TYPE_SPECIFIC_RESOLUTIONS}, otherwise the generic line for the outcome.
     * No outcome reads as {@code expired}.
     */
    static String resolvedKey(EventView view) {
        // Example: outcome failure with type neroevents:market_shock gives
        // resolved.failure.market_shock. A market_shock type in any other namespace gets
        // resolved.failure.
        String outcome = view.outcome() == null ? "expired" : view.outcome().key();
        if (view.type() != null && "neroevents".equals(view.type().getNamespace())) {
            String specific = outcome + "." + view.type().getPath();
            if (TYPE_SPECIFIC_RESOLUTIONS.contains(specific)) {
                return "announce.neroevents.resolved." + specific;
            }
        }
        return "announce.neroevents.resolved." + outcome;
    }

    @Override
    public void cancelled(EventView view, String reasonKey) {
        broadcast(Component.translatable("announce.neroevents.cancelled",
                Component.translatable(view.titleKey())));
    }

    @Override
    public void skipped(EventView view, String reasonKey) {
        // reasonKey becomes part of the translation key, so each reason needs its own
        // skipped.<reason> entry.
        broadcast(Component.translatable("announce.neroevents.skipped." + reasonKey,
                Component.translatable(view.titleKey())));
    }

    @Override
    public void note(EventView view, String key, Object... args) {
        broadcast(Component.translatable(key, args));
    }

    /** A definition's own warning line, falling back to the generic one. */
    private static String definitionAnnounceKey(EventView view) {
        // An unknown definition id uses the fallback warning line.
        return za.co.weldedor.neroevents.event.EventDefinitions.definition(view.definitionId())
                .map(def -> def.display().announce())
                .orElse("announce.neroevents.fallback");
    }

    private Component where(EventView view) {
        BlockPos anchor = view.publicAnchor();
        if (anchor == null) {
            return Component.translatable("announce.neroevents.where.somewhere",
                    Component.literal(view.dimension().toString()));
        }
        LevelData.RespawnData spawn = server.overworld().getRespawnData();
        // Spawn is the origin only when it lies in the event's dimension. Otherwise the offset is
        // measured from 0,0.
        BlockPos spawnPos = spawn.dimension().identifier().equals(view.dimension())
                ? spawn.pos() : BlockPos.ZERO;
        int dx = anchor.getX() - spawnPos.getX();
        int dz = anchor.getZ() - spawnPos.getZ();
        double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
        // Horizontal distance only. Under 500 is near, 500 up to 2000 is far, and 2000 or more is
        // very_far.
        String bandKey = dist < 500 ? "near" : dist < 2000 ? "far" : "very_far";
        return Component.translatable("announce.neroevents.where.bearing",
                Component.translatable("distance.neroevents." + bandKey),
                Component.translatable("bearing.neroevents." + bearing(dx, dz)));
    }

    /** 8-way compass bucket for a spawn-relative offset (+x east, +z south). */
    static String bearing(int dx, int dz) {
        // 0° points north (-z), 90° east (+x).
        double gameDegrees = Math.toDegrees(Math.atan2(dx, -dz));
        // atan2 spans -180..180°, so floorMod wraps negatives. dx=-10, dz=0 gives -90°, step -2,
        // index 6 (w). dx=0, dz=10 gives 180°, index 4 (s).
        int index = (int) Math.floorMod(Math.round(gameDegrees / 45.0), 8L);
        return BEARINGS[index];
    }

    private void broadcast(Component message) {
        server.getPlayerList().broadcastSystemMessage(message, false);
    }
}
