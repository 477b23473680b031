// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor (the host is not served here): the map colours this mod names.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor COLOR_BROWN = new MapColor(0x664C33);
    public static final MapColor COLOR_GRAY = new MapColor(0x4C4C4C);
    public static final MapColor COLOR_PURPLE = new MapColor(0x7F3FB2);
    public final int col;

    private MapColor(int col) { this.col = col; }
}
