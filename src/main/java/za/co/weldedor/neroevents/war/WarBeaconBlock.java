/*
 * Gives the war beacon a block entity and keeps the block itself from drawing a model. The block's
 * own behaviour is limited to its codec, its render shape and making a WarBeaconBlockEntity at
 * each placed position.
 */
package za.co.weldedor.neroevents.war;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;

/**
 * A faction war's capture point. Capture logic lives in the engine; the block only holds the
 * beacon's block entity, and WarBeaconRenderer draws it.
 */
public class WarBeaconBlock extends BaseEntityBlock {

    public static final MapCodec<WarBeaconBlock> CODEC = BlockCodecs.simple(WarBeaconBlock::new);

    public WarBeaconBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<WarBeaconBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // With INVISIBLE the block model pass draws nothing for this block, so anything the player
        // sees comes from the block entity's renderer.
        return RenderShape.INVISIBLE;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed beacon gets its own block entity at its own position; this never returns
        // null.
        return new WarBeaconBlockEntity(pos, state);
    }
}
