// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (the host is not served here): the client's
// side of one dimension of the integrated server, in the same process. Blocks and block entities are read from the
// server's level (as if synced at once); entities are client copies, made from the server's saved form when they
// appear, kept in step (position, motion, synched data) every tick, and ticked client-side like the game does.
// Particles go to the particle engine, local sounds to the sound manager.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Level server;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<EntityType<?>> uncopied = new HashSet<>();
    private int skyFlashTime;

    /** The client's view of the given server level. */
    public ClientLevel(Level server) {
        super(server.dimension(), true);
        this.server = server;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return server.getBlockEntity(pos);
    }

    @Override
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        return server.blockEntitiesIn(chunk);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return server.getHeight(type, x, z);
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return false;
    }

    @Override
    public List<? extends Player> players() {
        return server.players();
    }

    @Override
    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound, source, volume, pitch, getRandom(), x, y, z));
    }

    public void setSkyFlashTime(int ticks) {
        skyFlashTime = ticks;
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    /** Where environment layers (sky, fog) are added for this level. */
    protected EnvironmentAttributeSystem.Builder addEnvironmentAttributeLayers(EnvironmentAttributeSystem.Builder builder) {
        return builder;
    }

    /** One client tick: entity copies follow the server's entities, then tick client-side. */
    public void tick(BooleanSupplier haveTime) {
        if (skyFlashTime > 0) skyFlashTime--;
        Map<UUID, Entity> seen = new LinkedHashMap<>();
        for (Entity source : server.getEntitiesOfClass(Entity.class, new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7),
                e -> !(e instanceof Player))) {
            Entity copy = entities.get(source.getUUID());
            if (copy == null && (copy = spawnCopy(source)) == null) continue;
            copy.xo = copy.getX();
            copy.yo = copy.getY();
            copy.zo = copy.getZ();
            copy.setPos(source.getX(), source.getY(), source.getZ());
            copy.setDeltaMovement(source.getDeltaMovement());
            copy.getEntityData().assignValues(source.getEntityData());
            seen.put(source.getUUID(), copy);
        }
        entities.values().forEach(e -> { if (!seen.containsKey(e.getUUID())) e.discard(); });
        entities.clear();
        entities.putAll(seen);
        for (Entity e : List.copyOf(entities.values())) e.tick();
    }

    /** A client copy made from the server entity's saved form; null (and skipped) when its type can't be copied. */
    private Entity spawnCopy(Entity source) {
        try {
            Entity copy = source.getType().create(this);
            if (copy == null) return null;
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
            source.saveWithoutId(saved);
            copy.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), saved.buildResult()));
            copy.setLevel(this);
            return copy;
        } catch (RuntimeException e) {
            if (uncopied.add(source.getType())) System.err.println("[client] no client copy of " + source.getType() + ": " + e);
            return null;
        }
    }
}
