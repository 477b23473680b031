// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer (the host is not served here): the type tag of a synched value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {}
