/*
 * Holds the engine's persistent counters and records in a single object stored on the overworld,
 * loaded and saved through CODEC. Getters hand out copies made with List.copyOf or Map.copyOf, so
 * callers cannot change the stored collections directly. Every mutator that changes something
 * calls setDirty, which marks the data to be written on the next save. Callers obtain the shared
 * instance through get and change it only through the setters.
 */
package za.co.weldedor.neroevents.event.persist;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroevents.protect.ExclusionZones;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * The engine's overworld SavedData: event instances, per-definition cooldowns,
 * re-weights and resolved counts, a global resolved total, the last fire time,
 * the next cadence roll, and the exclusion zones.
 *
 * Every field is optional in the codec, so a missing field falls back to its
 * default instead of failing the load.
 */
public final class EventEngineState extends SavedData {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "engine");
    /**
     * Always written on save; on load the read value reaches the apply lambda as schema but is not
     * stored or checked.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * The group order must match the parameter order of the apply lambda; cooldown_until and
     * resolved_count are both Identifier-to-Long maps, so swapping them compiles and silently
     * crosses the data.
     */
    public static final Codec<EventEngineState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema", SCHEMA_VERSION).forGetter(state -> SCHEMA_VERSION),
            InstanceRecord.CODEC.listOf().optionalFieldOf("instances", List.of())
                    .forGetter(state -> state.instances),
            Codec.unboundedMap(Identifier.CODEC, Codec.LONG).optionalFieldOf("cooldown_until", Map.of())
                    .forGetter(state -> state.cooldownUntil),
            Codec.unboundedMap(Identifier.CODEC, Codec.INT).optionalFieldOf("reweights", Map.of())
                    .forGetter(state -> state.reweights),
            Codec.unboundedMap(Identifier.CODEC, Codec.LONG).optionalFieldOf("resolved_count", Map.of())
                    .forGetter(state -> state.resolvedCount),
            Codec.LONG.optionalFieldOf("total_resolved", 0L).forGetter(state -> state.totalResolved),
            Codec.LONG.optionalFieldOf("last_fired_at", Long.MIN_VALUE)
                    .forGetter(state -> state.lastFiredAt),
            Codec.LONG.optionalFieldOf("next_roll_at", 0L).forGetter(state -> state.nextRollAt),
            ExclusionZones.ExclusionZone.CODEC.listOf().optionalFieldOf("zones", List.of())
                    .forGetter(state -> state.zones)
    ).apply(instance, (schema, instances, cooldowns, reweights, resolved, total,
                       lastFired, nextRoll, zones) -> {
        // Decoded values are copied into a fresh state's own mutable collections, because defaults
        // such as List.of() and Map.of() cannot be modified later.
        EventEngineState state = new EventEngineState();
        state.instances.addAll(instances);
        state.cooldownUntil.putAll(cooldowns);
        state.reweights.putAll(reweights);
        state.resolvedCount.putAll(resolved);
        state.totalResolved = total;
        state.lastFiredAt = lastFired;
        state.nextRollAt = nextRoll;
        state.zones.addAll(zones);
        return state;
    }));

    /**
     * Binds ID, the empty constructor for a new world and CODEC for loading.
     */
    public static final SavedDataType<EventEngineState> TYPE =
            SavedDataCompat.type(ID, EventEngineState::new, CODEC);

    /**
     * Kept in insertion order and replaced as a whole by setInstances.
     */
    private final List<InstanceRecord> instances = new ArrayList<>();
    /**
     * Game time until which each definition is on cooldown.
     */
    private final Map<Identifier, Long> cooldownUntil = new HashMap<>();
    private final Map<Identifier, Integer> reweights = new HashMap<>();
    private final Map<Identifier, Long> resolvedCount = new HashMap<>();
    private long totalResolved;
    /**
     * Long.MIN_VALUE stands for never fired and matches the codec default, so a save without the
     * field loads the same as a fresh state.
     */
    private long lastFiredAt = Long.MIN_VALUE;
    private long nextRollAt;
    private final List<ExclusionZones.ExclusionZone> zones = new ArrayList<>();

    /**
     * The instance returned here is the one to mutate; changes reach disk only through setDirty.
     */
    public static EventEngineState get(MinecraftServer server) {
        // The engine state is stored on the overworld.
        return SavedDataRecovery.get(server.overworld(), TYPE, EventEngineState::new, ID.toString());
    }

    // ----- instances -------------------------------------------------------

    public List<InstanceRecord> instances() {
        return List.copyOf(instances);
    }

    /**
     * The argument's elements are copied in, so later changes to that list do not reach the state.
     */
    public void setInstances(List<InstanceRecord> records) {
        instances.clear();
        instances.addAll(records);
        setDirty();
    }

    // ----- cooldowns -------------------------------------------------------

    public Map<Identifier, Long> cooldowns() {
        return Map.copyOf(cooldownUntil);
    }

    /**
     * An unknown definition yields Long.MIN_VALUE, which is earlier than any game time, so it
     * never reads as still cooling down.
     */
    public long cooldownUntil(Identifier definitionId) {
        return cooldownUntil.getOrDefault(definitionId, Long.MIN_VALUE);
    }

    public void setCooldownUntil(Identifier definitionId, long gameTime) {
        cooldownUntil.put(definitionId, gameTime);
        setDirty();
    }

    // ----- re-weights ------------------------------------------------------

    public Map<Identifier, Integer> reweights() {
        return Map.copyOf(reweights);
    }

    /**
     * An empty Optional means no override, which keeps it distinct from an explicit weight of 0.
     */
    public Optional<Integer> reweight(Identifier definitionId) {
        return Optional.ofNullable(reweights.get(definitionId));
    }

    public void setReweight(Identifier definitionId, int weight) {
        reweights.put(definitionId, weight);
        setDirty();
    }

    /**
     * Returns whether an entry existed, and marks the data dirty only on an actual removal.
     */
    public boolean clearReweight(Identifier definitionId) {
        boolean removed = reweights.remove(definitionId) != null;
        if (removed) {
            setDirty();
        }
        return removed;
    }

    // ----- resolved counts + global total ----------------------------------

    public long resolvedCount(Identifier definitionId) {
        return resolvedCount.getOrDefault(definitionId, 0L);
    }

    public long totalResolved() {
        return totalResolved;
    }

    /**
     * merge starts a definition at 1 on its first resolution; the returned value is the new global
     * total, for example 3 after two earlier resolutions.
     */
    public long recordResolved(Identifier definitionId) {
        resolvedCount.merge(definitionId, 1L, Long::sum);
        totalResolved++;
        setDirty();
        return totalResolved;
    }

    // ----- cadence ----------------------------------------------------------

    public long lastFiredAt() {
        return lastFiredAt;
    }

    public void setLastFiredAt(long gameTime) {
        this.lastFiredAt = gameTime;
        setDirty();
    }

    public long nextRollAt() {
        return nextRollAt;
    }

    public void setNextRollAt(long gameTime) {
        this.nextRollAt = gameTime;
        setDirty();
    }

    // ----- exclusion zones -------------------------------------------------

    public List<ExclusionZones.ExclusionZone> zones() {
        return List.copyOf(zones);
    }

    /**
     * A linear scan that returns the first match; addZone keeps names unique.
     */
    public Optional<ExclusionZones.ExclusionZone> zone(String name) {
        return zones.stream().filter(existing -> existing.name().equals(name)).findFirst();
    }

    /**
     * A duplicate name is refused with false, and the list and dirty flag stay unchanged.
     */
    public boolean addZone(ExclusionZones.ExclusionZone zone) {
        if (zone(zone.name()).isPresent()) {
            return false;
        }
        zones.add(zone);
        setDirty();
        return true;
    }

    /**
     * removeIf would drop every zone with the name, though addZone allows at most one.
     */
    public boolean removeZone(String name) {
        boolean removed = zones.removeIf(existing -> existing.name().equals(name));
        if (removed) {
            setDirty();
        }
        return removed;
    }
}
