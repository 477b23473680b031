/*
 * Registers three entity types: supply pod, meteor and debris. All three are in the MISC category,
 * fire-immune and updated every 2 ticks. They differ only in hitbox size and client tracking
 * range; debris is flat (1.2 wide by 0.6 tall) and uses a tracking range of 6 instead of 10.
 * Calling init() forces class initialization, which runs these registrations.
 */
package za.co.weldedor.neroevents.payload.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import za.co.weldedor.neroevents.payload.debris.DebrisEntity;
import za.co.weldedor.neroevents.payload.meteor.MeteorEntity;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * Entity type registry for core-owned payload entities.
 */
public final class CorePayloadEntities {
    /**
     * Must stay above the entries, because static initializers run in order and every entry
     * registers through this provider.
     */
    public static final RegistrationProvider<EntityType<?>> ENTITY_TYPES =
        RegistrationProvider.get(Registries.ENTITY_TYPE, "neroevents");

    public static final RegistrationProvider.RegistryEntry<EntityType<SupplyPodEntity>> SUPPLY_POD =
        ENTITY_TYPES.register("supply_pod",
            key -> EntityType.Builder.<SupplyPodEntity>of(SupplyPodEntity::new, MobCategory.MISC)
                .sized(1.0F, 1.5F).fireImmune().clientTrackingRange(10).updateInterval(2)
                .build(key));

    public static final RegistrationProvider.RegistryEntry<EntityType<MeteorEntity>> METEOR =
        ENTITY_TYPES.register("meteor",
            key -> EntityType.Builder.<MeteorEntity>of(MeteorEntity::new, MobCategory.MISC)
                .sized(1.2F, 1.2F).fireImmune().clientTrackingRange(10).updateInterval(2)
                .build(key));

    public static final RegistrationProvider.RegistryEntry<EntityType<DebrisEntity>> DEBRIS =
        ENTITY_TYPES.register("debris",
            key -> EntityType.Builder.<DebrisEntity>of(DebrisEntity::new, MobCategory.MISC)
                .sized(1.2F, 0.6F).fireImmune().clientTrackingRange(6).updateInterval(2)
                .build(key));

    private CorePayloadEntities() {
    }

    public static void init() {
    }
}
