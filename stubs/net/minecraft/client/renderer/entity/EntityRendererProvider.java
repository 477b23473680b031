// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider (the host is not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer is built with (no model or texture managers here). */
    class Context {
    }
}
