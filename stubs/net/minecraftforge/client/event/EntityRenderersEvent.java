// Stand-in for Forge's net.minecraftforge.client.event.EntityRenderersEvent (the host is not served here): registrations land in the host's maps.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class EntityRenderersEvent {
    private EntityRenderersEvent() {}

    public record RegisterRenderers(Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers,
                                    Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers) {
        public static final EventBus<RegisterRenderers> BUS = new EventBus<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            entityRenderers.put(type, provider);
        }

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
            blockEntityRenderers.put(type, provider);
        }
    }
}
