// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (the host is not served here): a path inside the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
