// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (the host is not served here): holds the three flat levels,
// the player list, the command dispatcher, the data pack on the classpath and the world folder; tickServer() runs one tick.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public abstract class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ResourceManager resourceManager = new ResourceManager("data");
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {};
    private final ReloadableServerRegistries.Holder reloadable = new ReloadableServerRegistries.Holder(resourceManager);
    private int tickCount;

    /** The world lives in worldDir (run/world for the starts); the overworld, nether and end are created here. */
    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        for (String dim : new String[] {"overworld", "the_nether", "the_end"}) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(dim));
            levels.put(key, new ServerLevel(this, key));
        }
        // The world clock survives a restart, as level.dat keeps it.
        Path dat = worldDir.resolve("level.dat");
        try {
            long time = Files.exists(dat) ? NbtIo.read(dat).getLongOr("Time", 0L) : 0L;
            for (ServerLevel level : levels.values()) level.setGameTime(time);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public abstract boolean isDedicatedServer();

    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public ServerLevel overworld() { return levels.values().iterator().next(); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Commands getCommands() { return commands; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public HolderLookup.Provider registryAccess() { return registries; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadable; }
    public int getTickCount() { return tickCount; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    /** The console: at the world spawn, full permission, replies printed to standard output. */
    public CommandSourceStack createCommandSourceStack() {
        BlockPos spawn = overworld().getRespawnData().pos();
        return new CommandSourceStack(this, overworld(), null, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), 4, "Server",
                message -> System.out.println(message.getString()));
    }

    /** One tick: queued tasks, then each level. */
    public void tickServer() {
        runAllTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Writes every level's saved data and the world clock (level.dat). */
    public void saveAllChunks() {
        for (ServerLevel level : levels.values()) level.getDataStorage().saveAndJoin();
        CompoundTag dat = new CompoundTag();
        dat.putLong("Time", overworld().getGameTime());
        try {
            Files.createDirectories(worldDir);
            NbtIo.write(dat, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
