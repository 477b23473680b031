package za.co.weldedor.neroevents.client.fx;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroevents.NeroEventsCommon;

/**
 * {@code /nsevrender}: prints the renderer budget's rolling average to chat and
 * the log; {@code /nsevrender reset} clears it.
 */
public final class RenderBudgetCommand {
    private RenderBudgetCommand() {
    }

    public static <S> void register(CommandDispatcher<S> dispatcher) {
        // The generic source type lets this register on any dispatcher the client uses.
        dispatcher.register(LiteralArgumentBuilder.<S>literal("nsevrender")
                .executes(ctx -> print())
                .then(LiteralArgumentBuilder.<S>literal("reset").executes(ctx -> {
                    RenderBudget.reset();
                    say("NeroEvents renderer stats reset.");
                    // Returning 1 reports success to Brigadier.
                    return 1;
                })));
    }

    private static int print() {
        String record = RenderBudget.record();
        // Log the whole record once, then echo it to chat line by line
        NeroEventsCommon.LOGGER.debug("[NeroEvents] {}", record);
        // \R matches any line break, including the %n separators that record() emits.
        for (String line : record.split("\\R")) {
            say(line);
        }
        return 1;
    }

    private static void say(String text) {
        // Chat only; nothing is shown without a local player
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            mc.player.sendSystemMessage(Component.literal(text));
        }
    }
}
