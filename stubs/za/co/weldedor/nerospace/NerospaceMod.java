// Stand-in for the nerospace mod's entry point (not served here): /nerospace station add|remove|list and /nerospace planet set up
// the stations and planets that its API reports; /nerospace battery places a charged battery (an energy store) or reads one.
package za.co.weldedor.nerospace;

import java.util.Locale;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import static za.co.weldedor.nerolandcore.command.CoreCommands.id;
import static za.co.weldedor.nerolandcore.command.CoreCommands.integer;
import static za.co.weldedor.nerolandcore.command.CoreCommands.literal;
import static za.co.weldedor.nerolandcore.command.CoreCommands.say;
import static za.co.weldedor.nerolandcore.command.CoreCommands.word;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.EnergyLookup;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerospace.api.EnvironmentSnapshot;
import za.co.weldedor.nerospace.api.NerospacePlanets;
import za.co.weldedor.nerospace.api.NerospaceStations;
import za.co.weldedor.nerospace.api.PlanetId;
import za.co.weldedor.nerospace.api.StationInfo;
import za.co.weldedor.nerospace.block.BatteryBlock;

@Mod("nerospace")
public final class NerospaceMod {
    public NerospaceMod(FMLJavaModLoadingContext ctx) {
        BatteryBlock.init();
        RegistrationProvider.attach(ctx.getModBusGroup());
        RegisterCommandsEvent.BUS.addListener(ev -> ev.getDispatcher().register(
                literal("nerospace").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(literal("station")
                                .then(literal("add").then(word("name").then(id("dimension")
                                        .then(integer("x").then(integer("y").then(integer("z").executes(NerospaceMod::addStation)))))))
                                .then(literal("remove").then(word("name").executes(c ->
                                        say(c, NerospaceStations.remove(StringArgumentType.getString(c, "name")) ? "Station removed" : "No such station"))))
                                .then(literal("list").executes(c ->
                                        say(c, "Stations: " + NerospaceStations.all(c.getSource().getServer())))))
                        .then(literal("planet").then(id("dimension").then(id("planet")
                                .then(word("atmosphere").executes(NerospaceMod::setPlanet)))))
                        .then(literal("battery").then(id("dimension").then(integer("x").then(integer("y").then(integer("z")
                                .executes(c -> battery(c, -1)).then(integer("amount").executes(c -> battery(c, IntegerArgumentType.getInteger(c, "amount")))))))))));
    }

    private static int addStation(CommandContext<CommandSourceStack> c) {
        StationInfo station = new StationInfo(StringArgumentType.getString(c, "name"), IdentifierArgument.getId(c, "dimension"),
                new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z")));
        NerospaceStations.add(station);
        return say(c, "Station " + station.name() + " pressurises " + NerospaceStations.RADIUS + " blocks around " + station.position());
    }

    /** Places (amount >= 0) a battery holding {@code amount}, then reports the store at the position. */
    private static int battery(CommandContext<CommandSourceStack> c, int amount) {
        ServerLevel level = c.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, IdentifierArgument.getId(c, "dimension")));
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"));
        if (level == null) return 0;
        if (amount >= 0) {
            level.setBlockAndUpdate(pos, BatteryBlock.BATTERY.get().defaultBlockState());
            if (level.getBlockEntity(pos) instanceof BatteryBlock.Battery battery) battery.fill(amount);
        }
        NeroEnergyStorage store = EnergyLookup.INSTANCE.find(level, pos, null);
        return say(c, store == null ? "No energy store at " + pos : "Energy at " + pos + ": " + store.getAmount() + " / " + store.getCapacity());
    }

    private static int setPlanet(CommandContext<CommandSourceStack> c) {
        EnvironmentSnapshot.Atmosphere atmosphere;
        try {
            atmosphere = EnvironmentSnapshot.Atmosphere.valueOf(StringArgumentType.getString(c, "atmosphere").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            c.getSource().sendFailure(Component.literal("Atmosphere is one of pressurized, breathable, vacuum"));
            return 0;
        }
        NerospacePlanets.set(IdentifierArgument.getId(c, "dimension"),
                new NerospacePlanets.Planet(new PlanetId(IdentifierArgument.getId(c, "planet")), atmosphere));
        return say(c, "Planets: " + NerospacePlanets.all());
    }

}
