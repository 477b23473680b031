// Stand-in for Minecraft's net.minecraft.world.entity.LinearInterpolationHandler (the host is not served here): only the members this mod calls.
package net.minecraft.world.entity;

public final class LinearInterpolationHandler implements InterpolationHandler {
    private final Entity entity;

    private LinearInterpolationHandler(Entity entity) { this.entity = entity; }

    public static LinearInterpolationHandler create(Entity entity) { return new LinearInterpolationHandler(entity); }
}
