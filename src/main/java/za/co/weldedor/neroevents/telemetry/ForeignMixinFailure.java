package za.co.weldedor.neroevents.telemetry;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises a Mixin failure owned by another mod so it can be kept out of NeroEvents'
 * Sentry reports. The owning mod is read from the messages of mixin exceptions, found
 * either by frame {@code module}/exception type or by walking the throwable's cause chain.
 */
final class ForeignMixinFailure {

    /** Package of the mixin runtime. */
    private static final String MIXIN_PACKAGE = "org.spongepowered.asm.mixin.";

    /** e.g. {@code from mod examplemod} */
    private static final Pattern FROM_MOD = Pattern.compile("from mod ([A-Za-z0-9_.\\-]+?)(?:->|\\s|$|\\])");

    /** e.g. {@code examplemod.mixins.json} */
    private static final Pattern CONFIG = Pattern.compile("([A-Za-z0-9_.\\-]+)\\.mixins?\\.json");

    private ForeignMixinFailure() {
    }

    /**
     * {@code true} when the event's mixin failures name at least one owner and none of the
     * named owners is one of ours (a name starting with {@code nero}).
     */
    static boolean matches(SentryEvent event) {
        boolean foreign = false;

        final List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException ex : exceptions) {
                final String module = ex.getModule();
                final String type = ex.getType();
                // Appending "." lets a module that is exactly the mixin package match, as well as
                // its subpackages.
                final boolean mixin = (module != null && (module + ".").startsWith(MIXIN_PACKAGE))
                        || (type != null && type.startsWith(MIXIN_PACKAGE));
                if (mixin) {
                    final int verdict = owners(ex.getValue());
                    // One owner of ours anywhere vetoes the whole event, even when other failures
                    // in it name foreign mods.
                    if (verdict < 0) {
                        return false;
                    }
                    foreign |= verdict > 0;
                }
            }
        }

        // Comparing with the previous throwable stops the walk at a throwable whose cause is
        // itself.
        for (Throwable t = event.getThrowable(), last = null;
             t != null && t != last;
             last = t, t = t.getCause()) {
            if (!t.getClass().getName().startsWith(MIXIN_PACKAGE)) {
                continue;
            }
            final int verdict = owners(t.getMessage());
            if (verdict < 0) {
                return false;
            }
            foreign |= verdict > 0;
        }

        // No mixin evidence at all is someone else's exception; keep it rather than guess.
        return foreign;
    }

    /**
     * @return {@code 1} if owners were named and none of them is ours, {@code -1} if one is,
     *         {@code 0} if the message names no owner
     */
    private static int owners(String message) {
        if (message == null || message.isEmpty()) {
            return 0;
        }
        boolean any = false;
        // Both patterns run over the same message, so a mod named twice is simply seen twice.
        for (Pattern p : new Pattern[]{FROM_MOD, CONFIG}) {
            final Matcher m = p.matcher(message);
            while (m.find()) {
                any = true;
                // The check ignores case. "NeroCore.mixins.json" gives "NeroCore", which counts as
                // ours and returns -1.
                if (m.group(1).toLowerCase(Locale.ROOT).startsWith("nero")) {
                    return -1;
                }
            }
        }
        return any ? 1 : 0;
    }
}
