// Stand-in for Minecraft's net.minecraft.world.level.Level (the host is not served here): a flat world of block states (stone and dirt
// up to y=64, air above unless set), block entities with their tickers, and a list of ticked entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /** The top of the ground layer: the surface (first free block) is y = 65. */
    private static final int GROUND_Y = 64;
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() { };

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    private long gameTime;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    /** Highest y ever set to a non-air block per column (x, z packed as a chunk pos), so height scans start there. */
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String path) { return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path)); }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    /** The host restores the world clock from level.dat at load. */
    public void setGameTime(long time) { gameTime = time; }
    public RandomSource getRandom() { return random; }
    public MinecraftServer getServer() { return null; }
    public HolderLookup.Provider registryAccess() { return REGISTRIES; }
    public int getMinY() { return -64; }
    public int getMaxY() { return 319; }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    private static BlockState ground(int y) {
        return (y > GROUND_Y ? Blocks.AIR : y > GROUND_Y - 4 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return Blocks.AIR.defaultBlockState();
        BlockState set = blocks.get(pos.asLong());
        return set != null ? set : ground(pos.getY());
    }

    /** Sets the state; a changed block drops its old block entity (after its pre-removal hook) and gets a new one if it carries one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long k = pos.asLong();
        BlockEntity oldBe = blockEntities.get(k);
        if (oldBe != null && old.getBlock() != state.getBlock()) {
            oldBe.preRemoveSideEffects(pos, old);
            oldBe.setRemoved();
            blockEntities.remove(k);
        }
        if (state == ground(pos.getY())) blocks.remove(k); else blocks.put(k, state);
        if (!state.isAir()) columnTop.merge(ChunkPos.pack(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(k);
            if (be == null) {
                be = eb.newBlockEntity(pos.immutable(), state);
                if (be != null) {
                    be.setLevel(this);
                    blockEntities.put(k, be);
                }
            } else {
                be.setBlockState(state);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /** The block entities in one chunk column, by position (LevelChunk's view). */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == chunk.x() && p.getZ() >> 4 == chunk.z()) out.put(p, be);
        }
        return out;
    }

    /** The first y above the highest block that stops movement or holds fluid. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(GROUND_Y, columnTop.getOrDefault(ChunkPos.pack(x, z), GROUND_Y));
        for (int y = top; y >= getMinY(); y--) {
            BlockState s = getBlockState(new BlockPos(x, y, z));
            if (s.blocksMotion() || !s.getFluidState().isEmpty()) return y + 1;
        }
        return getMinY();
    }

    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    /** Tells clients the block changed; the server level sends it, the base level has no one to tell. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { }
    /** Marks the area for re-rendering; only a client level draws. */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) { }
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public List<? extends Player> players() {
        return entities.stream().filter(e -> e instanceof Player && !e.isRemoved()).map(e -> (Player) e).toList();
    }

    /** One game tick: the clock, every block entity's ticker, then every entity; removed entities leave the list. */
    public void tick() {
        gameTime++;
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (!be.isRemoved()) tickBlockEntity(be, be.getBlockState());
        }
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be, BlockState state) {
        if (!(state.getBlock() instanceof EntityBlock eb)) return;
        BlockEntityTicker<T> ticker = eb.getTicker(this, state, (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }
}
