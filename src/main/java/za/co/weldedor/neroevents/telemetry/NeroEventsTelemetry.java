package za.co.weldedor.neroevents.telemetry;

import java.util.stream.Collectors;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.config.NeroEventsConfig;
import za.co.weldedor.neroevents.platform.Services;

/**
 * Anonymous, NeroEvents-only crash reports through Sentry. Reporting needs both the
 * {@code telemetryEnabled} setting (read once, at init) and a DSN: the {@code neroevents.telemetry.dsn}
 * system property or the {@code SENTRY_DSN} environment variable. Without either it stays off, and
 * nothing here ever throws into the caller.
 */
public final class NeroEventsTelemetry {

    private static volatile boolean enabled;

    private NeroEventsTelemetry() {
    }

    public static void init() {
        try {
            String dsn = System.getProperty("neroevents.telemetry.dsn", System.getenv().getOrDefault("SENTRY_DSN", ""));
            if (!NeroEventsConfig.isTelemetryEnabled() || dsn.isBlank()) {
                NeroEventsCommon.LOGGER.info("[NeroEvents] telemetry off");
                return;
            }
            Sentry.init(options -> {
                options.setDsn(dsn);
                options.setRelease("neroevents@" + Services.PLATFORM.getModVersion());
                options.setSendDefaultPii(false);
                options.setTag("minecraft", Services.PLATFORM.getMinecraftVersion());
                options.setTag("loader", Services.PLATFORM.getPlatformName() + " " + Services.PLATFORM.getLoaderVersion());
                options.setTag("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
                options.setTag("java", System.getProperty("java.version"));
                options.setTag("mods", Services.PLATFORM.getLoadedModIds().stream()
                        .map(id -> id + "@" + Services.PLATFORM.getModVersion(id)).collect(Collectors.joining(",")));
                options.setSendModules(false); // the classpath's jars are not among what the setting says is sent
                options.setBeforeSend((event, hint) -> ForeignMixinFailure.matches(event) ? null : scrub(event));
            });
            enabled = true;
        } catch (RuntimeException | LinkageError e) {
            NeroEventsCommon.LOGGER.warn("[NeroEvents] telemetry could not start ({})", e.getClass().getName());
        }
    }

    /** Reports a failure the caller handled; a no-op while telemetry is off. */
    public static void captureHandledException(Throwable error, String source, String operation) {
        if (!enabled || error == null) return;
        try {
            Sentry.captureException(error, scope -> {
                scope.setTag("source", source);
                scope.setTag("operation", operation);
            });
        } catch (RuntimeException | LinkageError ignored) {
            // Reporting must never break the hook it sits in.
        }
    }

    /** Drops the user, server name and the account name in paths and messages. */
    private static SentryEvent scrub(SentryEvent event) {
        event.setUser(null);
        event.setServerName(null);
        String account = System.getProperty("user.name", "");
        if (account.isEmpty()) return event;
        if (event.getExceptions() != null) {
            for (SentryException ex : event.getExceptions()) {
                if (ex.getValue() != null) ex.setValue(ex.getValue().replace(account, "<user>"));
            }
        }
        Message message = event.getMessage();
        if (message != null && message.getFormatted() != null) {
            message.setFormatted(message.getFormatted().replace(account, "<user>"));
        }
        return event;
    }
}
