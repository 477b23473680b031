// Stand-in for neroagriculture's side of the mod's compat/agriculture/AgricultureBridge (not served here; found through
// META-INF/services): crop-cycle providers whose multipliers combine into the growth cycle of a dimension.
package za.co.weldedor.neroagriculture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.compat.agriculture.AgricultureBridge;

public final class NeroAgricultureBridge implements AgricultureBridge {
    private static final List<BiFunction<Identifier, Long, float[]>> PROVIDERS = new CopyOnWriteArrayList<>();

    @Override
    public void registerCycleProvider(BiFunction<Identifier, Long, float[]> provider) {
        PROVIDERS.add(provider);
    }

    /** The three crop multipliers of the dimension at this time: the product of every provider's (a provider's null is no change). */
    public static float[] cycle(Identifier dimension, long time) {
        float[] out = {1f, 1f, 1f};
        for (BiFunction<Identifier, Long, float[]> provider : PROVIDERS) {
            float[] m = provider.apply(dimension, time);
            if (m != null) for (int i = 0; i < 3; i++) out[i] *= m[i];
        }
        return out;
    }
}
