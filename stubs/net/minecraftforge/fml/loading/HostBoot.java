// Stand-in for Forge's mod loader and the game's boot sequence (the host is not served here): what both starts run.
// Usage (the two starts are loops over this; tests boot the mod the same way; one boot per JVM, the event buses are static):
//   HostBoot host = HostBoot.server();  // dedicated server: mods constructed, registries filled, levels up, commands registered
//   HostBoot host = HostBoot.client();  // client + integrated server + the local operator player "Player" (host.player)
//   host.run("neroevents status");      // one console line (server; "stop" stops) or one player line (client: "/cmd" in chat,
//                                       // use X Y Z (an entity in that block first), mine X Y Z (not an unbreakable block outside creative; there it drops what loot_table/blocks/<name> rolls), creative (list the creative tabs), take (shift-click the open container's slots), tp X Y Z, look, attack X Y Z, useitem, give ITEM [N], hold ITEM, key NAME, click X Y, type TEXT, config MODID, join NAME, close,
//                                       // wait N, screenshot FILE, quit); returns false once stopped
//   host.tick(20);                      // server tick + ServerTickEvent.Post (client: + client tick + ClientTickEvent.Post)
//   host.stop();                        // (client: LoggingOut) ServerStoppingEvent, then saves to run/world
// The world, config and screenshots live under run/ (FMLPaths). Optional mods are left out with -Dneroevents.absentMods=id,id.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.Channel;
import net.minecraftforge.registries.RegisterEvent;

public final class HostBoot {
    /** The @Mod classes of this host's mods, in load order: nerolandcore first, neroevents after all it depends on (mods.toml). */
    private static final List<String> MOD_CLASSES = List.of("za.co.weldedor.nerolandcore.NerolandcoreMod",
            "za.co.weldedor.nerospace.NerospaceMod", "za.co.weldedor.nerofactions.NerofactionsMod",
            "za.co.weldedor.nerocolonies.NerocoloniesMod", "za.co.weldedor.neroeconomy.NeroeconomyMod",
            "za.co.weldedor.nerocreatures.NerocreaturesMod", "za.co.weldedor.neroagriculture.NeroagricultureMod",
            "xaero.pac.OpenPartiesAndClaimsMod", "za.co.weldedor.neroevents.forge.NeroEventsForge");
    private static final long TICK_NANOS = 50_000_000L;

    /** Each constructed mod's loading context, by mod id, in load order. */
    public final Map<String, FMLJavaModLoadingContext> mods = new LinkedHashMap<>();
    public final MinecraftServer server;
    /** Client only: the game, the local player as the server knows it, and what the client registrations collected. */
    public final Minecraft mc;
    public ServerPlayer player;
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** Set by the starts: ticks keep to 20 a second (tests tick at full speed). */
    public boolean paced;
    private boolean running = true;
    private long nextTick;

    private HostBoot(Dist dist) {
        FMLEnvironment.dist = dist;
        mc = dist == Dist.CLIENT ? new Minecraft(FMLPaths.GAMEDIR.get().toFile()) : null;
        loadMods();
        if (mc != null) clientSetup();
        Path world = FMLPaths.GAMEDIR.get().resolve("world");
        server = mc != null ? new IntegratedServer(world) : new DedicatedServer(world);
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        if (mc != null) join();
        System.out.println("[host] " + (mc != null ? "client" : "server") + " started with mods " + mods.keySet() + ", world " + world);
    }

    public static HostBoot server() {
        return new HostBoot(Dist.DEDICATED_SERVER);
    }

    public static HostBoot client() {
        return new HostBoot(Dist.CLIENT);
    }

    /** Constructs each loaded @Mod class with its context, then posts RegisterEvent per registry (blocks, items, the rest). */
    private void loadMods() {
        for (String name : MOD_CLASSES) {
            Class<?> type;
            try {
                type = Class.forName(name, false, HostBoot.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("[host] " + name + " is not on the classpath");
                continue;
            }
            String id = type.getAnnotation(Mod.class).value();
            if (!ModList.get().isLoaded(id)) continue;
            FMLJavaModLoadingContext ctx = new FMLJavaModLoadingContext();
            try {
                type.getConstructor(FMLJavaModLoadingContext.class).newInstance(ctx);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + id + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            mods.put(id, ctx);
        }
        List<Registry<?>> order = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM));
        for (Identifier id : BuiltInRegistries.REGISTRY.keySet()) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(id);
            if (!order.contains(registry)) order.add(registry);
        }
        for (Registry<?> registry : order) {
            for (FMLJavaModLoadingContext ctx : mods.values()) ctx.getModBusGroup().bus(RegisterEvent.class).post(new RegisterEvent(registry.key()));
        }
    }

    /** The client's registrations land in the game's own tables, where the client uses them. */
    private void clientSetup() {
        for (FMLJavaModLoadingContext ctx : mods.values()) FMLClientSetupEvent.getBus(ctx.getModBusGroup()).post(new FMLClientSetupEvent());
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent(mc.options.keyMappings));
        RegisterColorHandlersEvent.Block.BUS.post(new RegisterColorHandlersEvent.Block(mc.getBlockColors().tints));
        RegisterParticleProvidersEvent.BUS.post(new RegisterParticleProvidersEvent(mc.particleEngine.providers));
        EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers(
                mc.gameRenderer.entityRenderers, mc.gameRenderer.blockEntityRenderers));
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(mc.gui.layers));
    }

    /** The local operator player joins the integrated server at the world spawn; the client gets its view. */
    private void join() {
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getRespawnData().pos();
        player = new ServerPlayer(server, level, UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player", 4);
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(player);
        mc.setSingleplayerServer((IntegratedServer) server);
        mc.level = new ClientLevel(level);
        mc.player = new LocalPlayer(mc.level, new ClientPacketListener(server, player));
        mc.chatSender = this::chat;
        Channel.connect(player);
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    public boolean running() {
        return running;
    }

    /** n ticks: the server (unless a pausing screen is open) and its tick event, then the client and its tick event. */
    public void tick(int n) {
        for (int i = 0; i < n && running; i++) {
            if (paced) {
                long now = System.nanoTime();
                if (nextTick > now) LockSupport.parkNanos(nextTick - now);
                nextTick = Math.max(now, nextTick) + TICK_NANOS;
            }
            if (mc == null || !mc.isPaused()) {
                server.tickServer();
                TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
            }
            if (mc != null) {
                mc.tick();
                TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
            }
        }
    }

    /** One console line (server) or one player line (client); false once the host has stopped. */
    public boolean run(String line) {
        line = line.strip();
        if (line.isEmpty() || !running) return running;
        if (mc == null) {
            if (line.equals("stop") || line.equals("/stop")) stop();
            else server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return running;
        }
        if (line.startsWith("/")) {
            chat(line);
            return running;
        }
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).strip();
        try {
            switch (w[0]) {
                case "use" -> {
                    BlockPos pos = pos(w);
                    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
                    // An entity in that block is hit first, as the crosshair would (a supply pod opens this way).
                    Entity target = player.level().getEntitiesOfClass(Entity.class, new AABB(pos), e -> e != player && e.isPickable())
                            .stream().findFirst().orElse(null);
                    if (target != null) {
                        say("use " + target.getType() + " -> " + target.interact(player, InteractionHand.MAIN_HAND, hit.getLocation()) + menuContents());
                        return running;
                    }
                    mc.level.getBlockState(pos).useWithoutItem(mc.level, mc.player, hit);
                    BlockState state = player.level().getBlockState(pos);
                    InteractionResult result = state.useWithoutItem(player.level(), player, hit);
                    if (result == InteractionResult.PASS && player.getMainHandItem().getItem() instanceof BlockItem item) {
                        Direction facing = new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[
                                Math.floorMod(Math.round(player.getViewYRot(1.0F) / 90.0F), 4)];
                        result = item.place(new BlockPlaceContext(player.level(), player, pos.above(), facing));
                        state = player.level().getBlockState(pos.above());
                    }
                    say("use " + state + " -> " + result + menuContents());
                }
                case "take" -> { // shift-clicks every slot of the open container into the inventory
                    AbstractContainerMenu menu = player.containerMenu;
                    for (int i = 0; menu != null && i < menu.slots.size(); i++) if (!(menu.slots.get(i).container instanceof Inventory)) menu.quickMoveStack(player, i);
                    say(menu == null ? "nothing open" : "took" + menuContents());
                }
                case "tp" -> { // the player walks (or is teleported) to X Y Z
                    player.snapTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), player.getViewYRot(1.0F), player.getViewXRot(1.0F));
                    say("at " + shortPos(player.blockPosition()));
                }
                case "look" -> { // what the player sees around it: entities and block entities within 16 blocks
                    for (Entity e : player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(16, 16, 16), e -> e != player))
                        say("sees " + e.getType() + " at " + shortPos(e.blockPosition()));
                    BlockPos at = player.blockPosition();
                    for (int cx = (at.getX() - 16) >> 4; cx <= (at.getX() + 16) >> 4; cx++)
                        for (int cz = (at.getZ() - 16) >> 4; cz <= (at.getZ() + 16) >> 4; cz++)
                            for (BlockPos p : player.level().blockEntitiesIn(new ChunkPos(cx, cz)).keySet())
                                if (Math.max(Math.abs(p.getX() - at.getX()), Math.max(Math.abs(p.getY() - at.getY()), Math.abs(p.getZ() - at.getZ()))) <= 16)
                                    say("sees " + BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(p).getBlock()) + " at " + shortPos(p));
                }
                case "attack" -> { // a melee hit on the entity in that block
                    BlockPos pos = pos(w);
                    Entity target = player.level().getEntitiesOfClass(Entity.class, new AABB(pos), e -> e != player).stream().findFirst().orElse(null);
                    say(target == null ? "nothing to hit" : "attack " + target.getType() + " -> "
                            + target.hurtServer(player.level(), new DamageSource(player, player), 5.0F));
                }
                case "mine" -> {
                    BlockPos pos = pos(w);
                    BlockState state = player.level().getBlockState(pos);
                    if (state.getDestroySpeed(player.level(), pos) < 0 && !player.isCreative()) { // unbreakable outside creative
                        say("cannot mine " + state);
                        return running;
                    }
                    mc.level.getBlockState(pos).getBlock().playerWillDestroy(mc.level, pos, mc.level.getBlockState(pos), mc.player);
                    state.getBlock().playerWillDestroy(player.level(), pos, state, player);
                    player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    List<ItemStack> drops = new ArrayList<>(); // outside creative the block's own table, loot_table/blocks/<name>.json
                    Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    if (!player.isCreative() && state.getBlock().properties().hasLootTable())
                        drops = player.level().getServer().reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                                Identifier.fromNamespaceAndPath(block.getNamespace(), "blocks/" + block.getPath())))
                                .getRandomItems(new LootParams.Builder(player.level()).create(LootContextParamSets.BLOCK), player.getRandom().nextLong());
                    for (ItemStack drop : drops) Block.popResource(player.level(), pos, drop);
                    say("mined " + state + (drops.isEmpty() ? "" : ", dropped " + drops));
                }
                case "useitem" -> {
                    ItemStack held = player.getMainHandItem();
                    held.getItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
                    say("useitem " + held + " -> " + held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
                }
                case "give" -> {
                    Item item = item(w[1]);
                    int count = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                    if (item != null) say("give " + count + " " + item + (player.getInventory().add(new ItemStack(item, count)) ? "" : ": inventory full"));
                }
                case "hold" -> {
                    Item item = item(w[1]);
                    int slot = -1;
                    for (int i = 0; i < Inventory.SIZE && slot < 0 && item != null; i++) if (player.getInventory().getItem(i).is(item)) slot = i;
                    if (slot >= 0) player.getInventory().setSelectedSlot(slot);
                    if (item != null) say(slot >= 0 ? "holding " + player.getMainHandItem() : "no " + item + " in the inventory");
                }
                case "key" -> key(rest);
                case "click" -> say("click " + w[1] + " " + w[2] + (mc.click(Double.parseDouble(w[1]), Double.parseDouble(w[2])) ? "" : ": nothing there"));
                case "type" -> mc.type(rest);
                case "config" -> { // the mod list's Config button: the mod's factory builds its screen in front of the open one
                    FMLJavaModLoadingContext ctx = mods.get(rest);
                    Optional<ConfigScreenHandler.ConfigScreenFactory> factory = ctx == null ? Optional.empty()
                            : ctx.getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class);
                    factory.ifPresent(f -> mc.gui.setScreen(f.screenFunction().apply(mc, mc.gui.screen())));
                    say("config " + rest + (factory.isPresent() ? "" : ": no config screen"));
                }
                case "creative" -> { // the creative inventory: each tab and the items it lists
                    for (Identifier id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet())
                        say("tab " + id + " \"" + BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id).getDisplayName().getString() + "\": "
                                + BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id).displayItems());
                }
                case "join" -> { // another player joins the integrated server (as over LAN), so multiplayer rules apply
                    BlockPos spawn = server.overworld().getRespawnData().pos();
                    ServerPlayer other = new ServerPlayer(server, server.overworld(),
                            UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8)), w[1], 0);
                    other.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
                    server.getPlayerList().placeNewPlayer(other);
                    say(w[1] + " joined");
                }
                case "close" -> {
                    Screen screen = mc.gui.screen();
                    if (screen != null) screen.onClose();
                }
                case "wait" -> tick(Integer.parseInt(w[1]));
                case "screenshot" -> screenshot(rest);
                case "quit" -> stop();
                default -> say("unknown input: " + line);
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            say("bad input: " + line + " (" + e.getMessage() + ")");
        }
        return running;
    }

    /** A line typed into chat: a command goes to the client's commands first, then to the server as the player. */
    private void chat(String text) {
        if (!text.startsWith("/")) {
            server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getScoreboardName() + "> " + text), false);
            return;
        }
        String command = text.substring(1);
        if (clientCommands.getRoot().getChild(command.split(" ", 2)[0]) == null) {
            mc.player.connection.sendCommand(command);
            return;
        }
        try {
            clientCommands.execute(command, new CommandSourceStack(server, player.level(), player,
                    new Vec3(player.getX(), player.getY(), player.getZ()), 4, player.getScoreboardName(), mc.player::sendSystemMessage));
        } catch (CommandSyntaxException e) {
            mc.player.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }

    /** A key: a key code (SDL scancode), a letter or a named key goes where the game sends it; otherwise a key mapping by name. */
    private void key(String name) {
        List<String> named = List.of("enter", "escape", "backspace", "tab", "space");
        int[] codes = {KeyEvent.ENTER, KeyEvent.ESCAPE, KeyEvent.BACKSPACE, KeyEvent.TAB, KeyEvent.SPACE};
        int code = name.matches("\\d+") ? Integer.parseInt(name) : named.contains(name) ? codes[named.indexOf(name)]
                : name.matches("[A-Za-z]") ? 4 + Character.toUpperCase(name.charAt(0)) - 'A' : -1;
        boolean taken = code >= 0 ? mc.keyPress(code, 0) : KeyMapping.click(name);
        say("key " + name + (taken ? "" : ": nothing bound"));
    }

    private void screenshot(String file) {
        if (!Path.of(file).isAbsolute()) {
            mc.screenshot(file);
            return;
        }
        mc.renderFrame();
        try {
            Files.createDirectories(Path.of(file).toAbsolutePath().getParent());
            ImageIO.write(mc.gameRenderer.mainRenderTarget().image(), "png", Path.of(file).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        say("Saved screenshot as " + file);
    }

    /** What the container the player has open holds (its own slots, not the player's inventory). */
    private String menuContents() {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null) return "";
        List<String> items = new ArrayList<>();
        for (var slot : menu.slots) if (!(slot.container instanceof Inventory) && slot.hasItem()) items.add(slot.getItem().toString());
        return " (open " + BuiltInRegistries.MENU.getKey(menu.getType()) + ": " + items + ")";
    }

    private static String shortPos(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    private static BlockPos pos(String[] w) {
        return new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }

    private Item item(String id) {
        Identifier key = Identifier.tryParse(id);
        if (key != null && BuiltInRegistries.ITEM.containsKey(key)) return BuiltInRegistries.ITEM.getValue(key);
        say("no item " + id);
        return null;
    }

    private static void say(String text) {
        System.out.println("[client] " + text);
    }

    /** Stops: the client logs out first; then ServerStoppingEvent, and the saved data is written to run/world. */
    public void stop() {
        if (!running) return;
        running = false;
        if (mc != null) {
            ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Channel.connect(null);
            mc.player = null;
            mc.level = null;
        } else {
            System.out.println("Stopping the server");
        }
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
        if (player != null) server.getPlayerList().remove(player);
        server.saveAllChunks();
        System.out.println("[host] stopped; saved to " + FMLPaths.GAMEDIR.get().resolve("world"));
    }

    /** The starts' loop: standard input is read on its own thread; each line runs on this (the game) thread between ticks,
     *  a client line followed by one tick (one input per frame); end of input stops. */
    public void runConsole() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                System.err.println("[host] console: " + e);
            }
            lines.add(mc == null ? "stop" : "quit");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        paced = !Boolean.getBoolean("neroevents.host.unpaced"); // tests run the starts at full speed
        while (running) {
            String line = lines.poll();
            if (line != null) {
                try {
                    run(line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (mc == null) continue;
            }
            tick(1);
        }
    }
}
