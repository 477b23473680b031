// Stand-in for nerocreatures' side of the mod's compat/creatures/CreaturesBridge (not served here; found through META-INF/services):
// waves are budgeted reservations of plain mobs, bosses are named mobs with a fight that lasts while they live.
package za.co.weldedor.nerocreatures;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import za.co.weldedor.neroevents.compat.creatures.CreaturesBridge;

public final class NeroCreaturesBridge implements CreaturesBridge {
    /** Each boss: its display name and the mob it is built on. */
    static final Map<Identifier, Boss> BOSSES = Map.of(
            Identifier.fromNamespaceAndPath("nerocreatures", "cinder_tyrant"), new Boss("Cinder Tyrant", Identifier.withDefaultNamespace("blaze")),
            Identifier.fromNamespaceAndPath("nerocreatures", "void_ravager"), new Boss("Void Ravager", Identifier.withDefaultNamespace("ravager")));
    /** Fight id to the boss fighting it. */
    static final Map<UUID, Entity> FIGHTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Entity> BOSS_ENTITIES = new ConcurrentHashMap<>();
    private static final Map<UUID, Wave> WAVES = new ConcurrentHashMap<>();

    record Boss(String name, Identifier mob) {}

    private static final class Wave {
        final UUID id = UUID.randomUUID();
        final ServerLevel level;
        final int budget;
        final List<Entity> members = new CopyOnWriteArrayList<>();
        boolean closed;

        Wave(ServerLevel level, int budget) {
            this.level = level;
            this.budget = budget;
        }
    }

    @Override
    public Set<Identifier> bossIds() {
        return BOSSES.keySet();
    }

    @Override
    public Optional<SummonedBoss> summon(ServerLevel level, BlockPos pos, Identifier bossId) {
        Boss boss = BOSSES.get(bossId);
        Entity entity = boss == null ? null : spawn(level, boss.mob(), pos);
        if (entity == null) return Optional.empty();
        entity.setCustomName(Component.literal(boss.name()));
        UUID fight = UUID.randomUUID();
        FIGHTS.put(fight, entity);
        BOSS_ENTITIES.put(entity.getUUID(), entity);
        return Optional.of(new SummonedBoss(entity.getUUID(), fight));
    }

    @Override
    public boolean isFightActive(UUID fightId) {
        Entity boss = FIGHTS.get(fightId);
        return boss != null && boss.isAlive();
    }

    @Override
    public Optional<Boolean> isDefeated(ServerLevel level, UUID entityUuid) {
        Entity boss = BOSS_ENTITIES.getOrDefault(entityUuid, level.getEntity(entityUuid));
        if (boss instanceof LivingEntity living && living.isDeadOrDying()) return Optional.of(true);
        return boss == null || boss.isRemoved() ? Optional.empty() : Optional.of(false);
    }

    @Override
    public Object reserveWave(ServerLevel level, int budget) {
        Wave wave = new Wave(level, budget);
        WAVES.put(wave.id, wave);
        return wave;
    }

    @Override
    public UUID waveId(Object handle) {
        return ((Wave) handle).id;
    }

    @Override
    public int placed(Object handle) {
        return ((Wave) handle).members.size();
    }

    @Override
    public UUID spawnWithin(Object handle, Identifier entityType, BlockPos pos) {
        Wave wave = (Wave) handle;
        if (wave.closed || wave.members.size() >= wave.budget) return null;
        Entity entity = spawn(wave.level, entityType, pos);
        if (entity == null) return null;
        wave.members.add(entity);
        return entity.getUUID();
    }

    @Override
    public int closeWave(Object handle) {
        Wave wave = (Wave) handle;
        wave.closed = true;
        return wave.members.size();
    }

    @Override
    public int sweepWave(ServerLevel level, UUID waveId) {
        Wave wave = WAVES.remove(waveId);
        if (wave == null) return 0;
        int swept = 0;
        for (Entity e : wave.members) {
            if (e.isAlive()) {
                e.discard();
                swept++;
            }
        }
        return swept;
    }

    @Override
    public List<UUID> findWave(ServerLevel level, UUID waveId) {
        Wave wave = WAVES.get(waveId);
        return wave == null ? List.of() : wave.members.stream().filter(Entity::isAlive).map(Entity::getUUID).toList();
    }

    private static Entity spawn(ServerLevel level, Identifier type, BlockPos pos) {
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.containsKey(type) ? BuiltInRegistries.ENTITY_TYPE.getValue(type) : null;
        Entity entity = entityType == null ? null : entityType.create(level);
        if (entity == null) return null;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return level.addFreshEntity(entity) ? entity : null;
    }
}
