// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance (the host is not served
// here): the fields a sound is described by.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * getVolume and getPitch return the fields as set, unlike Minecraft, which scales each by a value
 * sampled from the resolved sound.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    @Override
    public Identifier getLocation() {
        return sound.location();
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public String toString() {
        return getLocation() + " (" + source.name().toLowerCase() + ", volume " + volume + ", pitch " + pitch + ")";
    }
}
