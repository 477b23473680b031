package za.co.weldedor.neroevents.fx;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.payload.debris.DebrisEntity;
import za.co.weldedor.neroevents.payload.meteor.ImpactFlashPayload;
import za.co.weldedor.neroevents.payload.meteor.MeteorEntity;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;

/** Per-entity FX hooks that forward to the installed {@link Sink}. */
public final class EventFx {

    /** The client's FX implementation. */
    public interface Sink {
        /** Called once per {@link MeteorEntity} tick. */
        void meteorTick(MeteorEntity meteor);

        /** Called once per {@link DebrisEntity} tick. */
        void debrisTick(DebrisEntity debris);

        /** Called once per {@link SupplyPodEntity} tick. */
        void podTick(SupplyPodEntity pod);

        /** Called when an impact flash payload arrives. */
        void impact(ImpactFlashPayload payload);
    }

    /** No-op sink so callers never guard against an absent client hook. */
    private static final Sink NOOP = new Sink() {
        // Empty bodies, so until a client sink is installed every forwarded call does nothing.
        public void meteorTick(MeteorEntity meteor) {
        }

        public void debrisTick(DebrisEntity debris) {
        }

        public void podTick(SupplyPodEntity pod) {
        }

        public void impact(ImpactFlashPayload payload) {
        }
    };

    /** The installed client sink; a no-op until one is installed. */
    private static volatile Sink sink = NOOP;
    /** Set once a sink call has thrown, so we log a single debug line instead of spamming per-tick. */
    private static boolean failureLogged;

    private EventFx() {
    }

    /** Installs the client sink. {@code null} restores the no-op sink. */
    public static void install(Sink clientSink) {
        // The field is volatile, so a sink installed on one thread is seen by the tick thread on
        // its next call.
        sink = (clientSink == null) ? NOOP : clientSink;
    }

    /** Forwards a meteor tick; swallows FX failures so they can never crash a tick. */
    public static void meteorTick(MeteorEntity meteor) {
        // LinkageError is caught as well, so a sink whose client classes fail to load costs only
        // the effect, not the tick.
        try {
            sink.meteorTick(meteor);
        } catch (RuntimeException | LinkageError e) {
            logOnce(e);
        }
    }

    /** Forwards a debris tick; swallows FX failures so they can never crash a tick. */
    public static void debrisTick(DebrisEntity debris) {
        try {
            sink.debrisTick(debris);
        } catch (RuntimeException | LinkageError e) {
            logOnce(e);
        }
    }

    /** Forwards a supply pod tick; swallows FX failures so they can never crash a tick. */
    public static void podTick(SupplyPodEntity pod) {
        try {
            sink.podTick(pod);
        } catch (RuntimeException | LinkageError e) {
            logOnce(e);
        }
    }

    /** Forwards an impact flash payload; swallows FX failures too. */
    public static void impact(ImpactFlashPayload payload) {
        try {
            sink.impact(payload);
        } catch (RuntimeException | LinkageError e) {
            logOnce(e);
        }
    }

    /**
     * Logs only the first failure's class name, with no stack trace. The flag is never cleared, so
     * every later failure from any hook stays silent.
     */
    private static void logOnce(Throwable e) {
        if (!failureLogged) {
            failureLogged = true;
            NeroEventsCommon.LOGGER.debug("[NeroEvents] payload effect failed ({})", e.getClass().getName());
        }
    }
}
