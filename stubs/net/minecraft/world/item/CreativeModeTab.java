// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab (the host is not served here): a titled tab whose items its generator lists (the client start's `creative` verb shows them).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder b) { title = b.title; icon = b.icon; generator = b.generator; }

    public static Builder builder(Row row, int column) { return new Builder(); }

    public Component getDisplayName() { return title; }

    /** What the creative inventory shows on this tab: the generator's items, in order. */
    public List<ItemStack> displayItems() {
        List<ItemStack> out = new ArrayList<>();
        generator.accept(new ItemDisplayParameters(), item -> out.add(new ItemStack(item)));
        return out;
    }

    public enum Row { TOP }

    public static final class ItemDisplayParameters { }

    @FunctionalInterface
    public interface Output { void accept(ItemLike item); }

    @FunctionalInterface
    public interface DisplayItemsGenerator { void accept(ItemDisplayParameters params, Output output); }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> { };

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
