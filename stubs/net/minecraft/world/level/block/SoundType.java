// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType (the host is not served here): the block sound sets this mod names, plus the default.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    private final String name;

    private SoundType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
