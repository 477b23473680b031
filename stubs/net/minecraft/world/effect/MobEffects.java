// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (the host is not served here): only the effects this mod names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> WEAKNESS = effect("weakness");
    public static final Holder<MobEffect> HUNGER = effect("hunger");
    public static final Holder<MobEffect> SLOWNESS = effect("slowness");
    public static final Holder<MobEffect> MINING_FATIGUE = effect("mining_fatigue");
    public static final Holder<MobEffect> NAUSEA = effect("nausea");

    private MobEffects() { }

    private static Holder<MobEffect> effect(String name) { return Holder.direct(new MobEffect(name)); }
}
