// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor (the host is not served here): the key of one synched value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {}
