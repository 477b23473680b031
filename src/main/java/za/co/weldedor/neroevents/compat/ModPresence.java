package za.co.weldedor.neroevents.compat;

/**
 * Answers whether a mod is loaded, without the common module needing to know what a loader is.
 */
@FunctionalInterface
public interface ModPresence {

    /** {@code true} when a mod with {@code modId} is loaded. */
    boolean isLoaded(String modId);
}
