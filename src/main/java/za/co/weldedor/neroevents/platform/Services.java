package za.co.weldedor.neroevents.platform;

import java.util.ServiceLoader;

/**
 * The loader's implementations of the platform seams, found through {@link ServiceLoader} in the
 * loader jar's {@code META-INF/services}, the same way the compat bridges are found.
 */
public final class Services {

    public static PlatformInfo PLATFORM;
    public static NetworkPlatform NETWORK;

    private Services() {
    }

    /** Loads both seams; runs first in common init, since the compat gate reads PLATFORM. */
    public static void init() {
        PLATFORM = load(PlatformInfo.class);
        NETWORK = load(NetworkPlatform.class);
    }

    private static <T> T load(Class<T> type) {
        return ServiceLoader.load(type, type.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + type.getName() + " service for this loader"));
    }
}
