// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (the host is not served here): the height kinds this mod asks for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() { }

    /** Both kinds count every block that stops movement or holds fluid; this world has no leaves. */
    public enum Types { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
