// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (the host is not
// served here): only the members this mod calls. Ticked by the sound manager until stopped.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    public abstract void tick();

    public boolean canStartSilent() {
        return false;
    }

    public boolean isStopped() {
        return stopped;
    }

    protected final void stop() {
        stopped = true;
        looping = false;
    }
}
