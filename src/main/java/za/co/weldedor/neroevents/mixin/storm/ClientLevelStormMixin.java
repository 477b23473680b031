package za.co.weldedor.neroevents.mixin.storm;

import java.util.function.BooleanSupplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import za.co.weldedor.neroevents.storm.client.StormClient;
import za.co.weldedor.neroevents.storm.client.StormRenderHooks;

/**
 * Client-level storm hooks: the storm layers join {@link StormRenderHooks#addLayers} on the
 * {@code addEnvironmentAttributeLayers} builder (a {@code require=0} no-op where that method is
 * absent), and the client storm state ticks at the end of each level tick.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelStormMixin {

    /**
     * require = 0 lets the mixin apply even where addEnvironmentAttributeLayers does not exist,
     * and the storm layers are then never added. At RETURN, the storm layers join the builder
     * after the level's own layers.
     */
    @Inject(method = "addEnvironmentAttributeLayers", at = @At("RETURN"), require = 0)
    private void neroevents$stormLayers(EnvironmentAttributeSystem.Builder builder,
                                        CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> cir) {
        // The cast through Object is how a mixin refers to its target instance, since this class
        // is not itself a ClientLevel.
        StormRenderHooks.addLayers((ClientLevel) (Object) this, builder);
    }

    /**
     * TAIL advances the client storm state after the rest of the level tick has run.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void neroevents$stormTick(BooleanSupplier haveTime,
                                      CallbackInfo ci) {
        StormClient.tick((ClientLevel) (Object) this);
    }
}
