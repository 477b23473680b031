// Stand-in for nerolandcore's /weldedor commands (not served here): the player's data erasure and export, and the host's console
// side of the link, map, threshold, progression and reputation services; its builders and say() serve the other stand-in mods' commands.
package za.co.weldedor.nerolandcore.command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.nerolandcore.map.MapArea;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.nerolandcore.reputation.ReputationApi;

public final class CoreCommands {
    /** Markers and areas per layer that one map query returns. */
    static final int MAP_LAYER_LIMIT = 256;

    private CoreCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("weldedor")
                .then(literal("data")
                        .then(literal("eraseme").executes(CoreCommands::eraseMe))
                        .then(literal("export").executes(CoreCommands::exportMe)))
                .then(literal("link").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(literal("snapshot").then(word("player").then(word("module").then(word("section")
                                .executes(c -> snapshot(c, ""))
                                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("params", StringArgumentType.greedyString())
                                        .executes(c -> snapshot(c, StringArgumentType.getString(c, "params"))))))))
                        .then(literal("action").then(word("player").then(word("module").then(word("action")
                                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("json", StringArgumentType.greedyString())
                                        .executes(CoreCommands::action)))))))
                .then(literal("map").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(literal("query").then(id("dimension").then(integer("minX").then(integer("minZ")
                                .then(integer("maxX").then(integer("maxZ").executes(CoreCommands::mapQuery))))))))
                .then(literal("threshold").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(id("channel").then(RequiredArgumentBuilder.<CommandSourceStack, Long>argument("value", LongArgumentType.longArg())
                                .then(RequiredArgumentBuilder.<CommandSourceStack, Long>argument("threshold", LongArgumentType.longArg())
                                        .then(literal("rising").then(scope(true)))
                                        .then(literal("falling").then(scope(false)))))))
                .then(literal("gate").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(literal("open").then(word("player").then(id("gate").executes(c -> gate(c, true)))))
                        .then(literal("close").then(word("player").then(id("gate").executes(c -> gate(c, false)))))
                        .then(literal("list").then(word("player").executes(CoreCommands::gates))))
                .then(literal("reputation").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(word("player").executes(CoreCommands::reputation))));
    }

    private static int eraseMe(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = c.getSource().getPlayer();
        if (player == null) {
            c.getSource().sendFailure(Component.literal("Only a player can erase their own data."));
            return 0;
        }
        List<RuntimeException> failures = PlayerDataErasure.eraseAll(c.getSource().getServer(), player.getUUID());
        if (!failures.isEmpty()) {
            failures.forEach(f -> c.getSource().sendFailure(Component.literal("Erasure incomplete: " + f.getMessage())));
            return 0;
        }
        say(c, "Your data was erased (" + PlayerDataErasure.count() + " erasure step(s)).");
        return 1;
    }

    private static int exportMe(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = c.getSource().getPlayer();
        if (player == null) {
            c.getSource().sendFailure(Component.literal("Only a player can export their own data."));
            return 0;
        }
        say(c, PlayerDataExport.exportAll(c.getSource().getServer(), player.getUUID()).toString());
        return 1;
    }

    private static int snapshot(CommandContext<CommandSourceStack> c, String params) {
        UUID player = player(c);
        if (player == null) return 0;
        Map<String, String> map = new HashMap<>();
        for (String pair : params.trim().split("[\\s&]+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        say(c, NeroLinkRegistry.snapshot(StringArgumentType.getString(c, "module"), player,
                StringArgumentType.getString(c, "section"), map).toString());
        return 1;
    }

    private static int action(CommandContext<CommandSourceStack> c) {
        UUID player = player(c);
        if (player == null) return 0;
        JsonObject body;
        try {
            body = JsonParser.parseString(StringArgumentType.getString(c, "json")).getAsJsonObject();
        } catch (RuntimeException e) {
            c.getSource().sendFailure(Component.literal("Not a JSON object: " + e.getMessage()));
            return 0;
        }
        say(c, NeroLinkRegistry.execute(c.getSource().getServer(), StringArgumentType.getString(c, "module"), player,
                StringArgumentType.getString(c, "action"), body).toString());
        return 1;
    }

    private static int mapQuery(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, IdentifierArgument.getId(c, "dimension"));
        MapBounds bounds = new MapBounds(IntegerArgumentType.getInteger(c, "minX"), IntegerArgumentType.getInteger(c, "minZ"),
                IntegerArgumentType.getInteger(c, "maxX"), IntegerArgumentType.getInteger(c, "maxZ"));
        MapLayerRegistry.Result result = MapLayerRegistry.query(() -> server, dimension, bounds, MAP_LAYER_LIMIT);
        say(c, "map " + dimension.identifier() + ": " + result.markers().size() + " marker(s), " + result.areas().size()
                + " area(s), " + result.badges().size() + " badge(s)");
        for (MapMarker m : result.markers()) {
            say(c, "marker " + m.id() + " [" + m.layer() + "] at " + m.pos().getX() + "," + m.pos().getY() + "," + m.pos().getZ()
                    + (m.label() == null ? "" : " \"" + m.label().text() + "\"")
                    + (m.detail() == null ? "" : " (" + m.detail().text() + ")") + String.format(" #%08X", m.argb()));
        }
        for (MapArea a : result.areas()) {
            if (a instanceof MapArea.Circle circle) {
                say(c, "area " + circle.id() + " [" + circle.layer() + "] circle at " + circle.centerX() + "," + circle.centerZ()
                        + " r=" + circle.radius() + String.format(" fill #%08X stroke #%08X", circle.style().fillArgb(), circle.style().strokeArgb()));
            }
        }
        result.badges().forEach(b -> say(c, "badge " + b.id() + " \"" + b.label().text() + "\" icon " + b.icon()));
        return result.markers().size() + result.areas().size();
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> scope(boolean rising) {
        return RequiredArgumentBuilder.<CommandSourceStack, String>argument("scope", StringArgumentType.greedyString()).executes(c -> {
            ThresholdEvents.fire("console", new ThresholdEvents.ThresholdCrossing(IdentifierArgument.getId(c, "channel"),
                    StringArgumentType.getString(c, "scope"), LongArgumentType.getLong(c, "value"),
                    LongArgumentType.getLong(c, "threshold"), rising));
            return 1;
        });
    }

    private static int gate(CommandContext<CommandSourceStack> c, boolean open) {
        UUID player = player(c);
        if (player == null) return 0;
        Identifier gate = IdentifierArgument.getId(c, "gate");
        MinecraftServer server = c.getSource().getServer();
        if (open) {
            say(c, ProgressionGates.open(server, player, gate) ? "Opened " + gate : gate + " was already open");
        } else {
            ProgressionGates.close(server, player, gate);
            say(c, "Closed " + gate);
        }
        return 1;
    }

    private static int gates(CommandContext<CommandSourceStack> c) {
        UUID player = player(c);
        if (player == null) return 0;
        say(c, "Open gates: " + ProgressionGates.openGates(c.getSource().getServer(), player));
        return 1;
    }

    private static int reputation(CommandContext<CommandSourceStack> c) {
        UUID player = player(c);
        if (player == null) return 0;
        say(c, "Reputation: " + ReputationApi.all(player) + (ReputationApi.hasRealProvider() ? "" : " (no provider)"));
        return 1;
    }

    /** A player argument: a UUID, or the name of an online player. */
    public static UUID player(CommandContext<CommandSourceStack> c) {
        String text = StringArgumentType.getString(c, "player");
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException notUuid) {
            ServerPlayer online = c.getSource().getServer().getPlayerList().getPlayerByName(text);
            if (online == null) c.getSource().sendFailure(Component.literal("No online player " + text + " (give a UUID for offline players)"));
            return online == null ? null : online.getUUID();
        }
    }

    public static int say(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSystemMessage(Component.literal(text));
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static RequiredArgumentBuilder<CommandSourceStack, String> word(String name) {
        return RequiredArgumentBuilder.argument(name, StringArgumentType.word());
    }

    public static RequiredArgumentBuilder<CommandSourceStack, Identifier> id(String name) {
        return RequiredArgumentBuilder.argument(name, IdentifierArgument.id());
    }

    public static RequiredArgumentBuilder<CommandSourceStack, Integer> integer(String name) {
        return RequiredArgumentBuilder.argument(name, IntegerArgumentType.integer());
    }
}
