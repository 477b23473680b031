// Stand-in for Minecraft's net.minecraft.world.entity.ContainerUser (the host is not served here): whoever opens a container.
package net.minecraft.world.entity;

public interface ContainerUser {
}
