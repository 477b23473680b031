// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance (the host is not served here): only
// the members this mod calls, plus what the sound manager reads.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getLocation();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    boolean isLooping();

    enum Attenuation {
        NONE, LINEAR
    }
}
