// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager (the host is not served here): no audio; keeps
// the sounds that are playing and a log of everything played, so sounds can be observed.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (sound.isLooping() || sound instanceof AbstractTickableSoundInstance) active.add(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** Ticks the tickable sounds and drops the ones that stopped; one-shot sounds end at once. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof AbstractTickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) active.remove(sound);
            }
        }
    }

    /** Every sound played so far, oldest first. */
    public List<SoundInstance> played() {
        return played;
    }
}
