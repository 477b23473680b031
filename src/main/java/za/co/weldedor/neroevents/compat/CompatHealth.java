package za.co.weldedor.neroevents.compat;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Tracks whether an integration has failed, so it can turn itself off instead of breaking the hook it sits in. Once
 * {@link #fail(Throwable)} runs the integration reports itself failing, and only the first failure is warned about and reported.
 */
public final class CompatHealth {

    private final String modId;
    /**
     * Volatile so that a failure recorded on one thread is seen by failing() checks on every other
     * thread without locking.
     */
    private volatile boolean failing;
    private final AtomicBoolean warned = new AtomicBoolean();

    public CompatHealth(String modId) {
        this.modId = modId;
    }

    public boolean failing() {
        return failing;
    }

    public void fail(Throwable failure) {
        failing = true;
        // Only the caller that wins this swap logs and reports, so racing failures produce one
        // warning; every later failure only keeps the flag set.
        if (warned.compareAndSet(false, true)) {
            NeroEventsCommon.LOGGER.warn("[NeroEvents] The {} integration failed ({}); it is off for this session.",
                    modId, failure.getClass().getName());
            NeroEventsTelemetry.captureHandledException(failure, "compat:" + modId, "bridge");
        }
    }

    /** Clears the failure state and the warning flag. */
    public void reset() {
        failing = false;
        // After a reset the next failure is warned about and reported again.
        warned.set(false);
    }

    /**
     * Loads the first provider registered under the bridge's service interface. Any failure while loading — a bad service entry, a
     * provider that will not construct, a linkage error — marks the integration as failing and yields {@code null}.
     */
    @Nullable
    public <B> B loadBridge(Class<B> type) {
        try {
            // With several providers registered only the first is used; with none this yields null
            // without marking the integration failing.
            return ServiceLoader.load(type, type.getClassLoader()).findFirst().orElse(null);
        } catch (ServiceConfigurationError | RuntimeException | LinkageError failure) {
            fail(failure);
            return null;
        }
    }

    public void logAbsent(String unavailable) {
        NeroEventsCommon.LOGGER.info("[NeroEvents] {} not present — {} unavailable", modId, unavailable);
    }

    public void logNoBridge() {
        NeroEventsCommon.LOGGER.info("[NeroEvents] {} present but no bridge in this jar (built with {}_compat=false)", modId, modId);
    }

    public void logHooked(String enabled) {
        NeroEventsCommon.LOGGER.info("[NeroEvents] {} found — {} enabled", modId, enabled);
    }
}
