// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance (the host is not served here):
// only the members this mod calls, plus the positioned form the client level plays.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A non-positional interface sound (button clicks and the like). */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        SimpleSoundInstance s = new SimpleSoundInstance(sound, SoundSource.MASTER, 0.25F, pitch, RandomSource.create(), 0, 0, 0);
        s.relative = true;
        s.attenuation = SoundInstance.Attenuation.NONE;
        return s;
    }
}
