// Stand-in for the nerofactions mod's entry point (not served here): provides faction reputation to nerolandcore and
// /nerofactions create|join|list to set factions up.
package za.co.weldedor.nerofactions;

import java.util.UUID;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import za.co.weldedor.nerofactions.api.NeroFactionsApi;
import za.co.weldedor.nerolandcore.command.CoreCommands;
import za.co.weldedor.nerolandcore.reputation.ReputationApi;

import static za.co.weldedor.nerolandcore.command.CoreCommands.id;
import static za.co.weldedor.nerolandcore.command.CoreCommands.literal;
import static za.co.weldedor.nerolandcore.command.CoreCommands.say;
import static za.co.weldedor.nerolandcore.command.CoreCommands.word;

@Mod("nerofactions")
public final class NerofactionsMod {
    public NerofactionsMod(FMLJavaModLoadingContext ctx) {
        ReputationApi.registerProvider("nerofactions");
        RegisterCommandsEvent.BUS.addListener(ev -> ev.getDispatcher().register(literal("nerofactions")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("create").then(id("faction").then(com.mojang.brigadier.builder.RequiredArgumentBuilder
                        .<CommandSourceStack, String>argument("name", StringArgumentType.greedyString()).executes(c -> {
                            NeroFactionsApi.create(IdentifierArgument.getId(c, "faction"), StringArgumentType.getString(c, "name"));
                            return list(c);
                        }))))
                .then(literal("join").then(id("faction").then(word("player").executes(c -> {
                    UUID player = CoreCommands.player(c);
                    if (player == null) return 0;
                    return say(c, NeroFactionsApi.join(player, IdentifierArgument.getId(c, "faction")) ? "Joined" : "No such faction");
                }))))
                .then(literal("list").executes(NerofactionsMod::list))));
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        return say(c, "Factions: " + NeroFactionsApi.factions(c.getSource().getServer()));
    }
}
