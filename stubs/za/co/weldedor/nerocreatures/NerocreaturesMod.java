// Stand-in for the nerocreatures mod's entry point (not served here): when a boss falls its dimension's boss pressure drops, announced
// as a falling nerocreatures:boss_pressure crossing.
package za.co.weldedor.nerocreatures;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import za.co.weldedor.nerolandcore.event.ThresholdEvents;

@Mod("nerocreatures")
public final class NerocreaturesMod {
    static final Identifier BOSS_PRESSURE = Identifier.fromNamespaceAndPath("nerocreatures", "boss_pressure");

    public NerocreaturesMod(FMLJavaModLoadingContext ctx) {
        LivingDamageEvent.BUS.addListener(ev -> {
            LivingEntity hurt = ev.getEntity();
            if (hurt.isDeadOrDying() && NeroCreaturesBridge.FIGHTS.values().removeIf(boss -> boss == hurt)) {
                long left = NeroCreaturesBridge.FIGHTS.values().stream().filter(b -> b.isAlive() && b.level() == hurt.level()).count();
                ThresholdEvents.fire("nerocreatures", new ThresholdEvents.ThresholdCrossing(BOSS_PRESSURE,
                        hurt.level().dimension().identifier().toString(), left, 1L, false));
            }
        });
    }
}
