/*
 * Registers the block-entity types for the crater pocket and salvage crate blocks under the
 * neroevents namespace. Each type is tied to one block taken from CorePayloadBlocks. The
 * registrations are static initializers, so they run the first time this class is initialized, for
 * example through init().
 */
package za.co.weldedor.neroevents.payload.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

import za.co.weldedor.neroevents.payload.debris.SalvageCrateBlockEntity;
import za.co.weldedor.neroevents.payload.meteor.CraterPocketBlockEntity;
import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** Block-entity registry for core-owned payload data blocks. */
public final class CorePayloadBlockEntities {
    /**
     * Declared first because static fields initialize top to bottom, and the entries below call
     * register on this provider.
     */
    public static final RegistrationProvider<BlockEntityType<?>> BLOCK_ENTITIES =
        RegistrationProvider.get(Registries.BLOCK_ENTITY_TYPE, "neroevents");

    public static final RegistrationProvider.RegistryEntry<BlockEntityType<CraterPocketBlockEntity>>
        CRATER_POCKET =
            BLOCK_ENTITIES.register("crater_pocket",
                key -> BlockEntityTypeCompat.create(CraterPocketBlockEntity::new,
                    CorePayloadBlocks.CRATER_POCKET.get()));
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<SalvageCrateBlockEntity>>
        SALVAGE_CRATE =
            BLOCK_ENTITIES.register("salvage_crate",
                key -> BlockEntityTypeCompat.create(SalvageCrateBlockEntity::new,
                    CorePayloadBlocks.SALVAGE_CRATE.get()));

    private CorePayloadBlockEntities() {
    }

    public static void init() {
    }
}
