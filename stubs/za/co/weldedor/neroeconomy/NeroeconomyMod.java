// Stand-in for the neroeconomy mod's entry point (not served here): starts the market, ends run-out shocks each second, and offers
// /neroeconomy balance|give|shocks.
package za.co.weldedor.neroeconomy;

import java.util.UUID;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import za.co.weldedor.neroeconomy.api.MarketShocks;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.nerolandcore.command.CoreCommands;

import static za.co.weldedor.nerolandcore.command.CoreCommands.literal;
import static za.co.weldedor.nerolandcore.command.CoreCommands.say;
import static za.co.weldedor.nerolandcore.command.CoreCommands.word;

@Mod("neroeconomy")
public final class NeroeconomyMod {
    public NeroeconomyMod(FMLJavaModLoadingContext ctx) {
        MarketShocks.start();
        TickEvent.ServerTickEvent.Post.BUS.addListener(ev -> {
            if (ev.server().getTickCount() % 20 == 0) MarketShocks.expire();
        });
        RegisterCommandsEvent.BUS.addListener(ev -> ev.getDispatcher().register(literal("neroeconomy")
                .then(literal("balance").then(word("player").executes(c -> {
                    UUID player = CoreCommands.player(c);
                    return player == null ? 0 : say(c, "Balance: " + SiblingEconomy.balance(player));
                })))
                .then(literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(word("player")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, Long>argument("amount", LongArgumentType.longArg(1)).executes(c -> {
                            UUID player = CoreCommands.player(c);
                            if (player == null) return 0;
                            SiblingEconomy.give(player, LongArgumentType.getLong(c, "amount"));
                            return say(c, "Balance: " + SiblingEconomy.balance(player));
                        }))))
                .then(literal("shocks").executes(c -> say(c, "Shocks: " + MarketShocks.all())))));
    }
}
