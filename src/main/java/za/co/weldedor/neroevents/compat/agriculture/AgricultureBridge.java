package za.co.weldedor.neroevents.compat.agriculture;

import java.util.function.BiFunction;

import net.minecraft.resources.Identifier;

/**
 * The seam through which NeroEvents reaches NeroAgriculture.
 */
public interface AgricultureBridge {

    /** Registers {@code provider} with NeroAgriculture's cycle system. */
    void registerCycleProvider(BiFunction<Identifier, Long, float[]> provider);
}
