// Stand-in for nerospace's za.co.weldedor.nerospace.api.StationInfo (not served here): a pressurised station and where it stands.
package za.co.weldedor.nerospace.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public record StationInfo(String name, Identifier dimension, BlockPos position) {}
