// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (the host is not served here): only the members this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, WEATHER, NEUTRAL
}
