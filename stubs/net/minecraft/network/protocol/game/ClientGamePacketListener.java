// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (the host is not served here): only the type this mod names.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {}
