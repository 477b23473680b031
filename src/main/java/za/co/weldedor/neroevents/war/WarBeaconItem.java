/*
 * Places the war beacon block as a normal block item and adds one extra tooltip line beneath
 * whatever the base item shows.
 */
package za.co.weldedor.neroevents.war;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** The war beacon's item, with the tooltip line the mod's block items carry. */
public class WarBeaconItem extends BlockItem {

    public WarBeaconItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // The base lines go first, so the grey beacon line always ends the tooltip.
        super.appendHoverText(stack, ctx, display, tooltip, flag);
        // Only the translation key is sent, so the client resolves the text in its own language.
        tooltip.accept(Component.translatable("block.neroevents.war_beacon.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
