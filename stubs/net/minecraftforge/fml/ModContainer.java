// Stand-in for Forge's net.minecraftforge.fml.ModContainer (the host is not served here): a loaded mod's id and version.
package net.minecraftforge.fml;

public final class ModContainer {
    private final String modId;
    private final String version;

    ModContainer(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        return version;
    }
}
