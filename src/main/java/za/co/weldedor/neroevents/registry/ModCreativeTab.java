package za.co.weldedor.neroevents.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import za.co.weldedor.neroevents.console.ConsoleBlocks;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * The single creative tab for the whole mod. Its contents are added explicitly through
 * {@link #add}, not harvested by filter.
 */
public final class ModCreativeTab {
    /**
     * Private constructor: the class holds only static registration state.
     */
    private ModCreativeTab() {}

    public static final RegistrationProvider<CreativeModeTab> TABS =
            RegistrationProvider.get(Registries.CREATIVE_MODE_TAB, "neroevents");

    /** Items the tab displays, in the order they were added. */
    private static final List<Supplier<? extends ItemLike>> CONTENTS = new ArrayList<>();

    public static final RegistrationProvider.RegistryEntry<CreativeModeTab> NEROEVENTS =
            TABS.register("neroevents", key -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.neroevents"))
                    .icon(() -> new ItemStack(ConsoleBlocks.EVENT_CONSOLE_ITEM.get()))
                    .displayItems((params, output) -> CONTENTS.forEach(item -> output.accept(item.get())))
                    .build());

    /** Adds one item to this mod's single tab. */
    public static void add(final Supplier<? extends ItemLike> item) {
        // The order of add calls is the display order. Duplicates are not filtered, so adding an
        // item twice shows it twice.
        CONTENTS.add(item);
    }

    /** Called at startup so this class loads and the tab registration runs. */
    public static void init() {}
}
