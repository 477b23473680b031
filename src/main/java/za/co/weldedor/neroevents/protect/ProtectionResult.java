package za.co.weldedor.neroevents.protect;

import org.jetbrains.annotations.Nullable;

/**
 * The verdict of one protection check: allowed, or denied by the source {@code deniedBy} with the
 * note it left.
 */
public record ProtectionResult(boolean allowed, @Nullable String deniedBy, @Nullable String detail) {

    static final ProtectionResult ALLOWED = new ProtectionResult(true, null, null);
}
