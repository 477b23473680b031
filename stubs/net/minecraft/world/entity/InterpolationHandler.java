// Stand-in for Minecraft's net.minecraft.world.entity.InterpolationHandler (the host is not served here): the type an entity returns for client-side smoothing.
package net.minecraft.world.entity;

public interface InterpolationHandler {
}
