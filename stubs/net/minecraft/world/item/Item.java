// Stand-in for Minecraft's net.minecraft.world.item.Item (the host is not served here): only the members this mod calls or overrides.
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * An item built from chained Properties that set its registry key, default stack size and rarity.
 */
public class Item implements ItemLike {
    private final ResourceKey<Item> key;
    private final int maxStackSize;
    private final Rarity rarity;

    public Item(Properties properties) {
        this.key = properties.key;
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    @Override public Item asItem() { return this; }
    public ResourceKey<Item> key() { return key; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) { }

    @Override public String toString() { return key == null ? "item" : key.identifier().toString(); }

    /** What a tooltip is built for (the client passes its level's view). */
    public interface TooltipContext {
    }

    public static class Properties {
        private ResourceKey<Item> key;
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;
        private boolean blockDescription;

        public Properties setId(ResourceKey<Item> key) { this.key = key; return this; }
        public Properties stacksTo(int max) { this.maxStackSize = max; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        /**
         * The flag is stored but never read here, while the game uses it to give the item its
         * block's description id.
         */
        public Properties useBlockDescriptionPrefix() { this.blockDescription = true; return this; }
    }
}
