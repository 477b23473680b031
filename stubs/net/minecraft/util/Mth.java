// Stand-in for Minecraft's net.minecraft.util.Mth (the host is not served here): only the members this mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float sin(float x) { return (float) Math.sin(x); }
}
