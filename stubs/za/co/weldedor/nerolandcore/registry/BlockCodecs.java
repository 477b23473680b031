// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.registry.BlockCodecs (not served here): the plain block codec built from a Properties constructor.
package za.co.weldedor.nerolandcore.registry;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class BlockCodecs {
    private BlockCodecs() {}

    public static <B extends Block> MapCodec<B> simple(Function<BlockBehaviour.Properties, B> factory) {
        return BlockBehaviour.simpleCodec(factory);
    }
}
