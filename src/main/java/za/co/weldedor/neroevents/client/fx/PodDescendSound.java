package za.co.weldedor.neroevents.client.fx;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;

/**
 * The supply pod's descent loop: a looping in-world sound with linear attenuation
 * that follows the pod entity and stops the tick the pod lands or is removed.
 */
final class PodDescendSound extends AbstractTickableSoundInstance {
    /** Range of the descent loop in blocks. */
    static final float RANGE = 48.0f;

    private final SupplyPodEntity pod;

    PodDescendSound(SupplyPodEntity pod) {
        // A variable-range event's reach scales with volume at 16 blocks per unit, so volume 3
        // gives the 48-block RANGE.
        super(SoundEvent.createVariableRangeEvent(
                        Identifier.fromNamespaceAndPath("neroevents", "entity.supply_pod.descend")),
                SoundSource.NEUTRAL, RandomSource.create());
        this.pod = pod;
        this.looping = true;
        // No pause between repeats of the loop.
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.volume = 3.0f;
        // Positioned at the pod now, so the sound starts there before the first tick moves it.
        this.x = pod.getX();
        this.y = pod.getY();
        this.z = pod.getZ();
    }

    SupplyPodEntity pod() {
        return pod;
    }

    @Override
    public void tick() {
        // Once stopped, the loop is free to be replaced by EventFxClient.
        if (pod.isRemoved() || pod.isLanded()) {
            stop();
            return;
        }
        x = pod.getX();
        y = pod.getY();
        z = pod.getZ();
    }
}
