package za.co.weldedor.neroevents.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * The mod's items, built with the {@code RegistrationProvider} wrapper.
 * Items register against the vanilla {@code Registries.ITEM} under the {@code neroevents} namespace:
 * {@code RegistrationProvider.get(key, modId)}, then {@code register(name, factory)} returning a
 * {@code RegistryEntry}.
 */
public final class EventItems {

    /** Deferred item registry for the {@code neroevents} namespace. */
    public static final RegistrationProvider<Item> ITEMS =
            RegistrationProvider.get(Registries.ITEM, "neroevents");

    /** The Supply Beacon: a single-stack item that asks the event engine for an event. */
    public static final RegistrationProvider.RegistryEntry<Item> SUPPLY_BEACON = ITEMS.register("supply_beacon",
            id -> new SupplyBeaconItem(new Item.Properties().setId(id).stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * Never instantiated; the class is only a holder whose static fields register the items when
     * init() first loads it.
     */
    private EventItems() {
    }

    /** Touches the holder so the class loads once and its static fields fire {@code register()}. */
    public static void init() {
        // Nothing to do: the static field initialisers above register the items when this
        // class is first loaded.
    }
}
