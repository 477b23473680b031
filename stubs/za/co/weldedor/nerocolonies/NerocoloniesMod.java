// Stand-in for the nerocolonies mod's entry point (not served here): /nerocolonies found <name> <dimension> <x> <z> <radius> and list.
package za.co.weldedor.nerocolonies;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import za.co.weldedor.nerocolonies.colony.ColonyApi;

import static za.co.weldedor.nerolandcore.command.CoreCommands.id;
import static za.co.weldedor.nerolandcore.command.CoreCommands.integer;
import static za.co.weldedor.nerolandcore.command.CoreCommands.literal;
import static za.co.weldedor.nerolandcore.command.CoreCommands.say;
import static za.co.weldedor.nerolandcore.command.CoreCommands.word;

@Mod("nerocolonies")
public final class NerocoloniesMod {
    public NerocoloniesMod(FMLJavaModLoadingContext ctx) {
        RegisterCommandsEvent.BUS.addListener(ev -> ev.getDispatcher().register(literal("nerocolonies")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("found").then(word("name").then(id("dimension").then(integer("x").then(integer("z")
                        .then(integer("radius").executes(c -> {
                            ColonyApi.found(new ColonyApi.Colony(StringArgumentType.getString(c, "name"), IdentifierArgument.getId(c, "dimension"),
                                    new BlockPos(IntegerArgumentType.getInteger(c, "x"), 64, IntegerArgumentType.getInteger(c, "z")),
                                    IntegerArgumentType.getInteger(c, "radius")));
                            return say(c, "Colonies: " + ColonyApi.all());
                        })))))))
                .then(literal("list").executes(c -> say(c, "Colonies: " + ColonyApi.all())))));
    }
}
