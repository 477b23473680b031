// Stand-in for the Open Parties and Claims mod's entry point (not served here): /openpac claim|unclaim <player> <dimension> <x> <z>
// [radius] claims the chunks around a block position for a player.
package xaero.pac;

import java.util.UUID;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import za.co.weldedor.nerolandcore.command.CoreCommands;

import static za.co.weldedor.nerolandcore.command.CoreCommands.id;
import static za.co.weldedor.nerolandcore.command.CoreCommands.integer;
import static za.co.weldedor.nerolandcore.command.CoreCommands.literal;
import static za.co.weldedor.nerolandcore.command.CoreCommands.say;
import static za.co.weldedor.nerolandcore.command.CoreCommands.word;

@Mod("openpartiesandclaims")
public final class OpenPartiesAndClaimsMod {
    public OpenPartiesAndClaimsMod(FMLJavaModLoadingContext ctx) {
        RegisterCommandsEvent.BUS.addListener(ev -> ev.getDispatcher().register(literal("openpac")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("claim").then(word("player").then(id("dimension").then(integer("x").then(integer("z")
                        .executes(c -> claim(c, true, 0)).then(integer("radius").executes(c -> claim(c, true, IntegerArgumentType.getInteger(c, "radius")))))))))
                .then(literal("unclaim").then(word("player").then(id("dimension").then(integer("x").then(integer("z")
                        .executes(c -> claim(c, false, 0)).then(integer("radius").executes(c -> claim(c, false, IntegerArgumentType.getInteger(c, "radius")))))))))));
    }

    private static int claim(CommandContext<CommandSourceStack> c, boolean claim, int radius) {
        UUID player = CoreCommands.player(c);
        if (player == null) return 0;
        Identifier dimension = IdentifierArgument.getId(c, "dimension");
        int cx = IntegerArgumentType.getInteger(c, "x") >> 4, cz = IntegerArgumentType.getInteger(c, "z") >> 4, chunks = (radius + 15) >> 4;
        IServerClaimsManagerAPI claims = OpenPACServerAPI.get(c.getSource().getServer()).getServerClaimsManager();
        for (int x = cx - chunks; x <= cx + chunks; x++) {
            for (int z = cz - chunks; z <= cz + chunks; z++) {
                if (claim) claims.claim(player, dimension, x, z);
                else claims.unclaim(dimension, x, z);
            }
        }
        return say(c, (claim ? "Claimed" : "Unclaimed") + " chunks " + (cx - chunks) + "," + (cz - chunks) + " to " + (cx + chunks) + ","
                + (cz + chunks) + " in " + dimension + " (" + claims.count() + " claimed)");
    }
}
