// Stand-in for Forge's net.minecraftforge.client.event.RegisterColorHandlersEvent (the host is not served here): block tints land in the host's map.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterColorHandlersEvent {
    private RegisterColorHandlersEvent() {}

    public record Block(Map<net.minecraft.world.level.block.Block, List<BlockTintSource>> tints) {
        public static final EventBus<Block> BUS = new EventBus<>();

        public void register(List<BlockTintSource> sources, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) tints.put(block, sources);
        }
    }
}
