// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (the host is not served here): empty, or a source block of water or lava.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState SOURCE = new FluidState(true);
    private final boolean source;

    private FluidState(boolean source) { this.source = source; }

    public boolean isEmpty() { return !source; }
    public boolean isSource() { return source; }
}
