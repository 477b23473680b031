// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (the host is not served here): one flat dimension on the server
// (blocks and entities are kept by Level), with its players, chunk view, saved data and particle/sound delivery.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final Holder<DimensionType> dimensionType;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        String path = dimension.identifier().getPath();
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT)
                .resolve(path.equals("overworld") ? "data" : "dimensions/minecraft/" + path + "/data"), server.registryAccess());
        DimensionType type = new DimensionType();
        // The dimension type shares the dimension's id; its tags come from the data pack.
        this.dimensionType = new Holder<>() {
            @Override public DimensionType value() { return type; }
            @Override public boolean is(TagKey<DimensionType> tag) { return tag.contains(dimension.identifier()); }
        };
    }

    @Override public MinecraftServer getServer() { return server; }
    /** The players in this level; PlayerList adds and removes them. */
    @Override public List<ServerPlayer> players() { return players; }

    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionType; }
    public long getDefaultClockTime() { return getGameTime(); }

    /** World spawn: the overworld's origin, on the ground. */
    public LevelData.RespawnData getRespawnData() {
        return new LevelData.RespawnData(Level.OVERWORLD, new BlockPos(0, 65, 0));
    }

    /** Particles are seen by the level's players; the count of players reached is returned. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return players.size();
    }

    /** The sound goes to every player of this level within 16 blocks (times the volume when louder). */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (ServerPlayer p : players) {
            if (p != except && p.distanceToSqr(x, y, z) <= range * range)
                p.connection.send(new ClientboundSoundPacket(Holder.direct(sound), source, x, y, z, volume, pitch, getRandom().nextLong()));
        }
    }
}
