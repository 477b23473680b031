package za.co.weldedor.neroevents.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.EventDefinitions;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.reward.RewardConfig;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * The Supply Beacon. Using it asks the event engine to queue the configured beacon event; a
 * refused call is reported in chat and the beacon is NOT consumed.
 *
 * <p>The decision lives in {@link SupplyBeaconUse} and the call routes through
 * {@link EventEngine#request}. This class only dispatches {@code use} to that decision, sends the
 * resulting chat message (consuming on a queued call only), and never lets a failure or a
 * {@link LinkageError} escape.
 *
 * <p>Registered in {@link EventItems}.
 */
public class SupplyBeaconItem extends Item {

    public SupplyBeaconItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, display, tooltip, flag);
        tooltip.accept(Component.translatable("item.neroevents.supply_beacon.tooltip").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Client calls and non-server players return SUCCESS without deciding or consuming; only
        // the server branch below changes the stack.
        if (!(player instanceof ServerPlayer serverPlayer) || level.isClientSide()) {
            return InteractionResult.SUCCESS; // the server does the real work
        }
        MinecraftServer server = serverPlayer.level().getServer();
        // With no server there is nothing to ask, so the use passes through with no message and
        // nothing consumed.
        if (server == null) {
            return InteractionResult.PASS;
        }
        SupplyBeaconUse.Outcome outcome;
        try {
            // Read the config fresh on each use.
            RewardConfig cfg = RewardConfig.fromConfig();
            EventEngine engine = EventEngine.get(server);
            // The definition lookup runs once per use, so a config or datapack change takes effect
            // on the next click.
            outcome = SupplyBeaconUse.decide(
                    cfg.supplyBeaconDefinition,
                    id -> EventDefinitions.definitionsForServer(server).containsKey(id),
                    engine::request,
                    serverPlayer.level().dimension().identifier(),
                    serverPlayer.blockPosition());
        } catch (RuntimeException | LinkageError failure) {
            // Any failure refuses cleanly: reported and logged, the beacon is NOT consumed.
            NeroEventsTelemetry.captureHandledException(failure, "item", "supply_beacon_use");
            // Only the exception class name is logged, not its message.
            NeroEventsCommon.LOGGER.warn("[NeroEvents] Supply Beacon use failed ({}).",
                    failure.getClass().getName());
            serverPlayer.sendSystemMessage(Component.translatable("item.neroevents.supply_beacon.refused.other"));
            return InteractionResult.FAIL;
        }
        // Every decided outcome sends its line, refusals included, before the consume check.
        serverPlayer.sendSystemMessage(Component.translatable(outcome.messageKey()));
        // Refused or unavailable uses return FAIL and leave the stack untouched.
        if (!outcome.consume()) {
            return InteractionResult.FAIL;
        }
        if (!serverPlayer.getAbilities().instabuild) { // keep the stack in creative, consume in survival
            serverPlayer.getItemInHand(hand).shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
