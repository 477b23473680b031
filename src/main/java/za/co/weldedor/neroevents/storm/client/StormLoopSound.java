/*
 * A looping weather sound that plays at the listener instead of at a world position, and sets its
 * own volume every tick from ClientStormState's view of its dimension. It stops itself when the
 * player leaves that dimension, or when the view is gone or shows another variant. StormClient
 * then sees isStopped() and starts a fresh instance.
 */
package za.co.weldedor.neroevents.storm.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import za.co.weldedor.neroevents.storm.StormVariant;

/** A looping, relative, tickable sound whose volume follows the storm's view this frame. */
final class StormLoopSound extends AbstractTickableSoundInstance {
    private final Identifier dimension;
    private final StormVariant variant;
    /**
     * Multiplies the view's loop volume: 1.0 for the main loop, 0.6 for the cryo layer.
     */
    private final float layerScale;

    StormLoopSound(SoundEvent event, Identifier dimension, StormVariant variant, float layerScale) {
        super(event, SoundSource.WEATHER, RandomSource.create());
        this.dimension = dimension;
        this.variant = variant;
        this.layerScale = layerScale;
        this.looping = true;
        this.delay = 0;
        // A relative sound at 0,0,0 with no attenuation stays on the listener at a constant level
        // wherever the player moves.
        this.relative = true;
        this.attenuation = SoundInstance.Attenuation.NONE;
        // Starts near silent; canStartSilent() lets the engine start it at this level, and tick()
        // raises it.
        this.volume = 0.01f;
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    /** Resolves the loop a variant plays: {@code neroevents:storm.<variant>.loop}. */
    static Identifier loopId(StormVariant variant) {
        return Identifier.fromNamespaceAndPath("neroevents", "storm." + variant.serializedName() + ".loop");
    }

    StormVariant variant() {
        return variant;
    }

    Identifier dimension() {
        return dimension;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        // A dimension change ends this instance, and StormClient creates one for the new
        // dimension.
        if (player == null || !player.level().dimension().identifier().equals(dimension)) {
            stop();
            return;
        }
        // The storm state decides what the storm is doing this frame, including loudness.
        ClientStormState.View view = ClientStormState.view(dimension).orElse(null);
        if (view == null || view.variant() != variant) {
            stop();
            return;
        }
        // The volume never drops below 0.01; a sheltered cryo layer at full mix plays at 0.3 × 0.6
        // = 0.18.
        this.volume = Math.max(0.01f, view.loopVolume() * layerScale);
    }
}
