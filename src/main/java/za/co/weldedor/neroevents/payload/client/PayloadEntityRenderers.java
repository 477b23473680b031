package za.co.weldedor.neroevents.payload.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import za.co.weldedor.neroevents.payload.registry.CorePayloadEntities;

/**
 * Registers payload-owned entity renderers through one helper.
 */
public final class PayloadEntityRenderers {
    /**
     * Static registration helper only; never instantiated.
     */
    private PayloadEntityRenderers() {
    }

    /**
     * Registers all customized payload entity renderers.
     *
     * @param sink renderer registration sink
     */
    public static void registerAll(Sink sink) {
        // Each payload entity type gets exactly one provider; callers adapt Sink to whatever
        // registration hook their platform offers.
        sink.register(CorePayloadEntities.SUPPLY_POD.get(), SupplyPodRenderer::new);
        sink.register(CorePayloadEntities.METEOR.get(), MeteorRenderer::new);
        sink.register(CorePayloadEntities.DEBRIS.get(), DebrisRenderer::new);
    }

    /**
     * Narrow abstraction over renderer registration.
     */
    public interface Sink {
        <E extends Entity> void register(EntityType<? extends E> entityType,
                                         EntityRendererProvider<E> provider);
    }
}
