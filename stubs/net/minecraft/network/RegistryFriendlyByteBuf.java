// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf (the host is not served here): a FriendlyByteBuf for play payloads.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {}
