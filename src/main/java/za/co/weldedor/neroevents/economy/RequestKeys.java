package za.co.weldedor.neroevents.economy;

import java.util.regex.Pattern;

/**
 * Predicate for caller-authored request keys: a restricted alphabet and length, and no
 * UUID-shaped or long hex identifiers.
 */
public final class RequestKeys {

    /**
     * The key must be 1 to 64 characters from this alphabet, matched over the whole key.
     */
    private static final Pattern ALLOWED = Pattern.compile("[A-Za-z0-9_.:/#-]{1,64}");
    /**
     * The .* padding rejects a UUID anywhere in the key, in any letter case.
     */
    private static final Pattern UUID_LIKE = Pattern.compile("(?i).*[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.*");
    /**
     * 32 hex digits in a row anywhere fail, for example a UUID written without hyphens.
     */
    private static final Pattern HEX_RUN = Pattern.compile("(?i).*[0-9a-f]{32}.*");

    private RequestKeys() {
    }

    /** Alphabet and length pass, then UUID-like keys and 32-digit hex runs fail. */
    public static boolean isValid(final String key) {
        return key != null
            && ALLOWED.matcher(key).matches()
            && !UUID_LIKE.matcher(key).matches()
            && !HEX_RUN.matcher(key).matches();
    }

    /** Null is accepted; a present value must be valid. */
    public static boolean isValidOrNull(final String key) {
        return key == null || isValid(key);
    }
}
