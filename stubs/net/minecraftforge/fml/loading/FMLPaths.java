// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths (the host is not served here): the run directory and its config folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(Path.of("run")), CONFIGDIR(Path.of("run", "config"));

    private final Path path;

    FMLPaths(Path path) {
        this.path = path;
    }

    public Path get() {
        return path;
    }
}
