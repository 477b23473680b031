package za.co.weldedor.neroevents.command;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.mc.ChatCompat;
import za.co.weldedor.neroevents.console.ConsolePayloads;
import za.co.weldedor.neroevents.console.EventConsoleBlockEntity;

/**
 * Puts the running gallery session in front of the console and HUD pipeline: the owner's HUD and
 * console show the demo scenes while no real event is showing, and the gallery's consoles light
 * with the scene's severity. Real events always win; the callers ask only when nothing real shows.
 */
public final class GalleryDemo {

    private GalleryDemo() {}

    /** The session this player owns (same server, player and dimension), or null. */
    @Nullable
    private static GalleryShowcase.Session owned(ServerPlayer player) {
        GalleryShowcase.Session s = GalleryShowcase.session();
        return s != null && GalleryShowcase.ownsSession(player) ? s : null;
    }

    /** Whether the demo is on for this player. */
    public static boolean active(ServerPlayer player) {
        return owned(player) != null;
    }

    /** The demo HUD for the current scene, its timers counting down with the scene's age. */
    public static Optional<ConsolePayloads.HudState> hudFor(ServerPlayer player) {
        GalleryShowcase.Session s = owned(player);
        return s == null ? Optional.empty()
                : Optional.of(GalleryDemoData.hud(s.hudScene, s.sceneAge(), s.dimension, s.origin));
    }

    /** The demo console for the current scene, carrying the reply; an empty key shows the demo footer. */
    public static Optional<ConsolePayloads.ConsoleSnapshot> snapshotFor(ServerPlayer player, boolean ok,
            String key, String arg) {
        GalleryShowcase.Session s = owned(player);
        return s == null ? Optional.empty()
                : Optional.of(GalleryDemoData.console(s.hudScene, s.sceneAge(), s.dimension, s.origin, ok, key, arg));
    }

    /**
     * The severity a console at {@code pos} shows for the demo, or -1. Only consoles inside the
     * session's bay light; the plain "Event Console" exhibit stays dark beside the "event live" one.
     */
    public static byte severityAt(Level level, BlockPos pos) {
        GalleryShowcase.Session s = GalleryShowcase.session();
        if (s == null || s.server != level.getServer() || !s.covers(level.dimension().identifier(), pos)) {
            return EventConsoleBlockEntity.NONE;
        }
        for (GalleryLayout.Exhibit e : GalleryLayout.BLOCKS) {
            if (e.id().equals("event_console") && e.at().at(s.origin).equals(pos)) return EventConsoleBlockEntity.NONE;
        }
        return GalleryDemoData.topSeverity(s.hudScene);
    }

    /** Nothing real is showing: the demo HUD comes back through {@link #hudFor} on the same push. */
    public static void noteIdle(ServerPlayer player) {
    }

    /** A real event is showing: the demo's owner is told once per session that the demo steps aside. */
    public static void noteBusy(ServerPlayer player) {
        GalleryShowcase.Session s = owned(player);
        if (s != null && !s.yieldedNoticeSent) {
            s.yieldedNoticeSent = true;
            ChatCompat.system(player, Component.translatable("command.neroevents.gallery.yielded"));
        }
    }
}
