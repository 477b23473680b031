package za.co.weldedor.neroevents.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.event.EventSignal;
import za.co.weldedor.neroevents.event.EventSignals;
import za.co.weldedor.neroevents.event.Severity;

/**
 * Server-broadcast audio cues for event lifecycle moments.
 *
 * <p>Sounds are created on the fly as variable-range {@code SoundEvent}s. Each connected player is sent a
 * {@link ClientboundSoundPacket} on the master channel at their own position, so one cue is heard by everyone.
 *
 * <p>Some severities layer two sounds (a primary plus a tail). The tail is a simple tick delay from the
 * moment the signal is observed; a small pending list drains in {@link #tick(MinecraftServer)}.
 *
 * <p>Failures are swallowed ({@code RuntimeException | LinkageError}) and debug-logged.
 */
public final class EventSounds {

    /** Extra ticks between a primary cue and its layered tail. */
    public static final int TAIL_DELAY_TICKS = 6;

    /** The vote-open sound path. */
    public static final String VOTE_OPEN = "event.vote.open";

    private EventSounds() {
    }

    /** A cue to play: a sound path plus a delay (in ticks) after the triggering signal. */
    public record Cue(String path, int delayTicks) {
    }

    /** A layered cue awaiting its due tick. */
    private record Pending(String path, int dueTick) {
    }

    /** Pending layered cues; guarded by synchronizing on the list itself. */
    private static final List<Pending> PENDING = new ArrayList<>();
    /** The live server, cached from {@link #tick(MinecraftServer)}. */
    private static volatile @Nullable MinecraftServer server;
    /** Guard against double-subscribing {@link #onSignal} to {@link EventSignals}. */
    private static boolean subscribed;

    /** Registers the {@link EventSignals} subscriber. Idempotent. */
    public static synchronized void init() {
        // init is synchronized, so concurrent calls cannot both pass this check and subscribe
        // twice.
        if (subscribed) {
            return;
        }
        subscribed = true;
        EventSignals.subscribe(EventSounds::onSignal);
    }

    // --- pure helpers (no server required) --------------------------------------------------------------

    /**
     * The cue list for a {@link Severity}: INFO and HAZARD get a primary cue plus a delayed tail, WAR gets two
     * simultaneous layers, REWARD and COMBAT a single cue. {@code null} yields no cues.
     */
    public static List<Cue> announceCues(Severity severity) {
        // A null severity yields silence instead of reaching the switch, which would throw on
        // null.
        if (severity == null) {
            return List.of();
        }
        // There is no default branch, so every Severity constant needs a case or this switch
        // expression no longer compiles.
        return switch (severity) {
            case INFO -> List.of(
                    new Cue("event.announce.info", 0),
                    new Cue("event.announce.info_tail", TAIL_DELAY_TICKS));
            case REWARD -> List.of(new Cue("event.announce.reward", 0));
            case HAZARD -> List.of(
                    new Cue("event.announce.hazard", 0),
                    new Cue("event.announce.hazard_tail", TAIL_DELAY_TICKS));
            case COMBAT -> List.of(new Cue("event.announce.combat", 0));
            // Both WAR layers have delay 0, so onSignal plays them back to back in the same call
            // and they never go through PENDING.
            case WAR -> List.of(
                    new Cue("event.announce.war", 0),
                    new Cue("event.announce.war_layer", 0));
        };
    }

    /**
     * The cues for a {@link EventSignal.Kind}: {@code VOTING_OPENED -> vote.open}, {@code ANNOUNCED/STARTED
     * -> announceCues(severity)}; every other kind is silent.
     */
    public static List<Cue> cuesFor(EventSignal.Kind kind, @Nullable Severity severity) {
        if (kind == null) {
            return List.of();
        }
        return switch (kind) {
            case VOTING_OPENED -> List.of(new Cue(VOTE_OPEN, 0));
            // The severity may be null here, and announceCues then returns no cues.
            case ANNOUNCED, STARTED -> announceCues(severity);
            default -> List.of();
        };
    }

    // --- server broadcast -------------------------------------------------------------------------------

    /** The {@link EventSignals} subscriber — plays the immediate cues and schedules the delayed ones. */
    private static void onSignal(EventSignal signal) {
        // The volatile field is read once so a concurrent reset() cannot null it mid-loop. Signals
        // that arrive before the first tick() are dropped, not queued, because server is still
        // null.
        MinecraftServer running = server;
        if (running == null || signal == null || signal.view() == null) {
            return;
        }
        // A STARTED signal only sounds if its view is already ACTIVE.
        if (signal.kind() == EventSignal.Kind.STARTED && signal.view().phase() != EventPhase.ACTIVE) {
            return;
        }
        int now = running.getTickCount();
        for (Cue cue : cuesFor(signal.kind(), signal.view().severity())) {
            if (cue.delayTicks() <= 0) {
                playToAll(running, cue.path());
            } else {
                synchronized (PENDING) {
                    // The due tick is absolute server time: at tick 100, a tail with delay 6 is
                    // due at 106.
                    PENDING.add(new Pending(cue.path(), now + cue.delayTicks()));
                }
            }
        }
    }

    /** Drains due layered cues. A change of server drops everything pending. */
    public static void tick(MinecraftServer current) {
        // Any change of server, including to or from null, drops pending cues. reset() also nulls
        // server, which the next line sets again.
        if (current != server) {
            reset();
        }
        server = current;
        if (current == null) {
            return;
        }
        // Due paths are collected under the lock and played after it is released, so packet sends
        // never hold PENDING.
        List<String> due = null;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            int now = current.getTickCount();
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                // The check uses <=, so a cue whose exact due tick was skipped still plays on the
                // next drain.
                if (p.dueTick() <= now) {
                    if (due == null) {
                        due = new ArrayList<>();
                    }
                    due.add(p.path());
                    it.remove();
                }
            }
        }
        if (due != null) {
            for (String path : due) {
                playToAll(current, path);
            }
        }
    }

    /** Drop all latent state so the {@link #PENDING} static can't leak. */
    public static void reset() {
        server = null;
        synchronized (PENDING) {
            PENDING.clear();
        }
    }

    /** Broadcast {@code path} to every connected player on the master channel at volume 0.8, pitch 1.0. */
    private static void playToAll(MinecraftServer running, String path) {
        try {
            // The event is built on each call from "neroevents" plus the path and wrapped as a
            // direct holder, not looked up in the sound registry.
            SoundEvent event = SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("neroevents", path));
            Holder<SoundEvent> holder = Holder.direct(event);
            for (ServerPlayer player : running.getPlayerList().getPlayers()) {
                // Each player hears the sound at their own position, so distance never attenuates
                // it. Each packet gets its own seed from that player's random.
                player.connection.send(new ClientboundSoundPacket(
                        holder, SoundSource.MASTER, player.getX(), player.getY(), player.getZ(),
                        0.8F, 1.0F, player.getRandom().nextLong()));
            }
        } catch (RuntimeException | LinkageError e) {
            // The cue is a presentation nicety; a failure must never break the tick.
            NeroEventsCommon.LOGGER.debug("[NeroEvents] cue {} not played ({})", path, e.getClass().getName());
        }
    }
}
