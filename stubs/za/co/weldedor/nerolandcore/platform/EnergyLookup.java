// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.platform.EnergyLookup (not served here): finds the energy store of the block entity at a position.
package za.co.weldedor.nerolandcore.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

@FunctionalInterface
public interface EnergyLookup {
    EnergyLookup INSTANCE = (level, pos, side) -> level.getBlockEntity(pos) instanceof NeroEnergyStorage storage ? storage : null;

    @Nullable
    NeroEnergyStorage find(Level level, BlockPos pos, @Nullable Direction side);
}
