// Stand-in for a nerospace energy block (not served here): a battery whose block entity is a nerolandcore energy store.
package za.co.weldedor.nerospace.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class BatteryBlock extends BaseEntityBlock {
    public static final MapCodec<BatteryBlock> CODEC = BlockCodecs.simple(BatteryBlock::new);
    public static final RegistrationProvider.RegistryEntry<Block> BATTERY = RegistrationProvider.get(Registries.BLOCK, "nerospace")
            .register("battery", key -> new BatteryBlock(BlockBehaviour.Properties.of().setId(key).strength(3.0F, 6.0F).sound(SoundType.METAL)));
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<Battery>> BATTERY_ENTITY =
            RegistrationProvider.get(Registries.BLOCK_ENTITY_TYPE, "nerospace")
                    .register("battery", key -> BlockEntityTypeCompat.create(Battery::new, BATTERY.get()));

    public BatteryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Loads the class, queueing the block and its block entity type. */
    public static void init() {}

    @Override
    protected MapCodec<BatteryBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Battery(pos, state);
    }

    /** The battery's store: 100 000 units. */
    public static final class Battery extends BlockEntity implements NeroEnergyStorage {
        static final long CAPACITY = 100_000L;
        private long amount;

        public Battery(BlockPos pos, BlockState state) {
            super(BATTERY_ENTITY.get(), pos, state);
        }

        @Override public long getAmount() { return amount; }
        @Override public long getCapacity() { return CAPACITY; }

        @Override
        public long extract(long maxAmount, boolean simulate) {
            long taken = Math.max(0L, Math.min(maxAmount, amount));
            if (!simulate && taken > 0) {
                amount -= taken;
                setChanged();
            }
            return taken;
        }

        public void fill(long to) {
            amount = Math.max(0L, Math.min(CAPACITY, to));
            setChanged();
        }

        @Override
        protected void saveAdditional(ValueOutput output) {
            super.saveAdditional(output);
            output.putLong("Energy", amount);
        }

        @Override
        protected void loadAdditional(ValueInput input) {
            super.loadAdditional(input);
            amount = input.getLongOr("Energy", 0L);
        }
    }
}
