package za.co.weldedor.neroevents.platform;

import java.nio.file.Path;
import java.util.List;

/** Platform information queries used by common code. */
public interface PlatformInfo {
    /** Human-readable loader name. */
    String getPlatformName();

    /** Whether the process runs in a development environment. */
    boolean isDevelopmentEnvironment();

    /** Whether this is running on the client side. */
    boolean isClient();

    /** The NeroEvents mod version string. */
    String getModVersion();

    /** A loaded mod's version string. */
    String getModVersion(String modId);

    /** The game's version string. */
    String getMinecraftVersion();

    /** The loader's version string. */
    String getLoaderVersion();

    /** Whether another mod is loaded. */
    boolean isModLoaded(String modId);

    /** Every loaded mod id. */
    List<String> getLoadedModIds();

    /** The game's config directory. */
    Path getConfigDir();
}
