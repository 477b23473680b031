/*
 * Holds every engine tuning value as a plain public field, filled either with built-in numbers by
 * defaults() or from the server config by fromConfig(). Comma-separated config strings become sets
 * through parseWords, and parseIds then turns them into identifiers. Hour and minute settings are
 * turned into game ticks at 20 ticks per second by the helper methods. The single-player values
 * only take effect when singlePlayerPacing is on, a test made in calmWindowTicks(boolean) and
 * soloPacing.
 */
package za.co.weldedor.neroevents.event;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.config.NeroEventsConfig;

/**
 * Decoded view of the engine's config keys — one place that reads
 * {@code NeroEventsConfig} and one {@link #defaults() defaults} instance for
 * callers without a server config.
 */
public final class EngineSettings {
    public boolean schedulerEnabled;
    public int schedulerIntervalTicks;
    public long schedulerBaseIntervalTicks;
    public double schedulerJitterFraction;
    public int schedulerRetryTicks;
    public long schedulerGlobalCooldownTicks;
    /**
     * Kept as the raw string; no method here splits or checks it.
     */
    public String schedulerBands;
    public int schedulerDefinitionsCap;
    public int schedulerPassWarnMicros;
    /**
     * Read in hours and turned into ticks only by calmWindowTicks().
     */
    public int calmWindowHours;
    public int maxConcurrentEvents;
    public int maxConcurrentBossEvents;
    public int maxConcurrentInvasions;
    public int maxConcurrentRaids;
    public boolean singlePlayerPacing;
    public int singlePlayerFirstEventMinutes;
    public int singlePlayerCalmWindowMinutes;
    public double singlePlayerIntervalMultiplier;
    public double singlePlayerCooldownMultiplier;
    public ConsentMode consentMode;
    public boolean consentVotingEnabled;
    public int voteQuorumPlayers;
    public double voteQuorumFraction;
    public double voteMajorityFraction;
    public int voteMinTicks;
    public boolean voteEarlyCloseEnabled;
    public boolean destructiveEventsEnabled;
    public boolean combatEventsEnabled;
    public boolean economyEventsEnabled;
    /**
     * Built by parseIds, so entries that fail to parse as identifiers are missing rather than
     * rejected.
     */
    public Set<Identifier> eventsDisabled;
    /**
     * Raw text that is not parsed in this class.
     */
    public String eventExclusionZones;
    public int protectSpawnRadiusBlocks;
    /**
     * Lowercased, trimmed and de-duplicated by parseWords.
     */
    public Set<String> protectedBlockNamespaces;
    public int protectedNamespaceMarginBlocks;
    public int anchorDensityCellBlocks;
    public int anchorAttemptsPerCell;
    public int anchorMaxCellRolls;
    public int anchorMinPlayerDistanceBlocks;
    public int instanceRetainTicks;
    public int resumableSaveIntervalTicks;
    public boolean meteorBlockDamage;
    public boolean craterAvoidsBlockEntities;
    public int craterBlockEntityMarginBlocks;
    public boolean raidBlockDamage;
    public int wreckLingerDays;
    public int wreckRecordsMax;
    public double stormDrainFractionPerPass;
    public long stormDrainMaxPerPass;
    public double stormDrainFloorFraction;
    public int stormDrainChunkRadius;
    public int stormDrainMaxStoragesPerPass;
    public boolean stormEffectsEnabled;
    public int warMinMembersOnline;
    /**
     * True only when fromConfig() met a mode string that ConsentMode.parse could not read;
     * defaults() leaves it false.
     */
    public boolean consentModeInvalid;

    /**
     * Instances come only from the two factories; a field either factory skips keeps its Java
     * default (0, false or null).
     */
    private EngineSettings() {}

    /** Built-in defaults, scheduler on. */
    public static EngineSettings defaults() {
        EngineSettings s = new EngineSettings();
        s.schedulerEnabled = true;
        s.schedulerIntervalTicks = 600;
        // 36000 ticks is 30 minutes at 20 ticks per second.
        s.schedulerBaseIntervalTicks = 36000L;
        s.schedulerJitterFraction = 0.5D;
        s.schedulerRetryTicks = 6000;
        s.schedulerGlobalCooldownTicks = 6000L;
        s.schedulerBands = "0-1:2.0:1;2-4:1.0:1;5-9:0.8:2;10+:0.6:3";
        s.schedulerDefinitionsCap = EventDefinitions.DEFAULT_CAP;
        s.schedulerPassWarnMicros = 2000;
        // calmWindowTicks() turns 48 hours into 48 × 72000 = 3,456,000 ticks.
        s.calmWindowHours = 48;
        s.maxConcurrentEvents = 4;
        s.maxConcurrentBossEvents = 1;
        s.maxConcurrentInvasions = 1;
        s.maxConcurrentRaids = 1;
        s.singlePlayerPacing = true;
        s.singlePlayerFirstEventMinutes = 8;
        s.singlePlayerCalmWindowMinutes = 30;
        s.singlePlayerIntervalMultiplier = 1.0D;
        s.singlePlayerCooldownMultiplier = 0.5D;
        s.consentMode = ConsentMode.OFF;
        s.consentVotingEnabled = true;
        s.voteQuorumPlayers = 2;
        s.voteQuorumFraction = 0.5D;
        s.voteMajorityFraction = 0.5D;
        s.voteMinTicks = 600;
        s.voteEarlyCloseEnabled = true;
        s.destructiveEventsEnabled = true;
        s.combatEventsEnabled = true;
        s.economyEventsEnabled = true;
        // An immutable empty set rather than null, so readers can iterate it without a null check.
        s.eventsDisabled = Set.of();
        s.eventExclusionZones = "";
        s.protectSpawnRadiusBlocks = 64;
        s.protectedBlockNamespaces = Set.of("nerosecurity", "nerocolonies");
        s.protectedNamespaceMarginBlocks = 8;
        s.anchorDensityCellBlocks = 256;
        s.anchorAttemptsPerCell = 16;
        s.anchorMaxCellRolls = 4;
        s.anchorMinPlayerDistanceBlocks = 24;
        s.instanceRetainTicks = 1200;
        s.resumableSaveIntervalTicks = 200;
        s.meteorBlockDamage = true;
        s.craterAvoidsBlockEntities = true;
        s.craterBlockEntityMarginBlocks = 4;
        s.raidBlockDamage = false;
        s.wreckLingerDays = 3;
        s.wreckRecordsMax = 200;
        s.stormDrainFractionPerPass = 0.01D;
        s.stormDrainMaxPerPass = 5000L;
        s.stormDrainFloorFraction = 0.2D;
        s.stormDrainChunkRadius = 3;
        s.stormDrainMaxStoragesPerPass = 64;
        s.stormEffectsEnabled = true;
        s.warMinMembersOnline = 2;
        return s;
    }

    /**
     * Each key is read once through get(), so the instance is a snapshot and does not follow later
     * config changes until this is called again.
     */
    public static EngineSettings fromConfig() {
        EngineSettings s = new EngineSettings();
        s.schedulerEnabled = NeroEventsConfig.SCHEDULER_ENABLED.get();
        s.schedulerIntervalTicks = NeroEventsConfig.SCHEDULER_INTERVAL_TICKS.get();
        s.schedulerBaseIntervalTicks = NeroEventsConfig.SCHEDULER_BASE_INTERVAL_TICKS.get();
        s.schedulerJitterFraction = NeroEventsConfig.SCHEDULER_JITTER_FRACTION.get();
        s.schedulerRetryTicks = NeroEventsConfig.SCHEDULER_RETRY_TICKS.get();
        s.schedulerGlobalCooldownTicks = NeroEventsConfig.SCHEDULER_GLOBAL_COOLDOWN_TICKS.get();
        s.schedulerBands = NeroEventsConfig.SCHEDULER_BANDS.get();
        s.schedulerDefinitionsCap = NeroEventsConfig.SCHEDULER_DEFINITIONS_CAP.get();
        s.schedulerPassWarnMicros = NeroEventsConfig.SCHEDULER_PASS_WARN_MICROS.get();
        s.calmWindowHours = NeroEventsConfig.CALM_WINDOW_HOURS.get();
        s.maxConcurrentEvents = NeroEventsConfig.MAX_CONCURRENT_EVENTS.get();
        s.maxConcurrentBossEvents = NeroEventsConfig.MAX_CONCURRENT_BOSS_EVENTS.get();
        s.maxConcurrentInvasions = NeroEventsConfig.MAX_CONCURRENT_INVASIONS.get();
        s.maxConcurrentRaids = NeroEventsConfig.MAX_CONCURRENT_RAIDS.get();
        s.singlePlayerPacing = NeroEventsConfig.SINGLE_PLAYER_PACING.get();
        s.singlePlayerFirstEventMinutes = NeroEventsConfig.SINGLE_PLAYER_FIRST_EVENT_MINUTES.get();
        s.singlePlayerCalmWindowMinutes = NeroEventsConfig.SINGLE_PLAYER_CALM_WINDOW_MINUTES.get();
        s.singlePlayerIntervalMultiplier = NeroEventsConfig.SINGLE_PLAYER_INTERVAL_MULTIPLIER.get();
        s.singlePlayerCooldownMultiplier = NeroEventsConfig.SINGLE_PLAYER_COOLDOWN_MULTIPLIER.get();
        // parse returns null for text it does not recognise, which the next two lines handle.
        ConsentMode mode = ConsentMode.parse(NeroEventsConfig.CONSENT_MODE.get());
        s.consentModeInvalid = mode == null;
        // Unknown mode strings fall back to OFF and are flagged as invalid.
        s.consentMode = mode == null ? ConsentMode.OFF : mode;
        s.consentVotingEnabled = NeroEventsConfig.CONSENT_VOTING_ENABLED.get();
        s.voteQuorumPlayers = NeroEventsConfig.VOTE_QUORUM_PLAYERS.get();
        s.voteQuorumFraction = NeroEventsConfig.VOTE_QUORUM_FRACTION.get();
        s.voteMajorityFraction = NeroEventsConfig.VOTE_MAJORITY_FRACTION.get();
        s.voteMinTicks = NeroEventsConfig.VOTE_MIN_TICKS.get();
        s.voteEarlyCloseEnabled = NeroEventsConfig.VOTE_EARLY_CLOSE_ENABLED.get();
        s.destructiveEventsEnabled = NeroEventsConfig.DESTRUCTIVE_EVENTS_ENABLED.get();
        s.combatEventsEnabled = NeroEventsConfig.COMBAT_EVENTS_ENABLED.get();
        s.economyEventsEnabled = NeroEventsConfig.ECONOMY_EVENTS_ENABLED.get();
        // A malformed id in the list is skipped instead of failing the whole load.
        s.eventsDisabled = parseIds(NeroEventsConfig.EVENTS_DISABLED.get());
        s.eventExclusionZones = NeroEventsConfig.EVENT_EXCLUSION_ZONES.get();
        s.protectSpawnRadiusBlocks = NeroEventsConfig.PROTECT_SPAWN_RADIUS_BLOCKS.get();
        s.protectedBlockNamespaces = parseWords(NeroEventsConfig.PROTECTED_BLOCK_NAMESPACES.get());
        s.protectedNamespaceMarginBlocks = NeroEventsConfig.PROTECTED_NAMESPACE_MARGIN_BLOCKS.get();
        s.anchorDensityCellBlocks = NeroEventsConfig.ANCHOR_DENSITY_CELL_BLOCKS.get();
        s.anchorAttemptsPerCell = NeroEventsConfig.ANCHOR_ATTEMPTS_PER_CELL.get();
        s.anchorMaxCellRolls = NeroEventsConfig.ANCHOR_MAX_CELL_ROLLS.get();
        s.anchorMinPlayerDistanceBlocks = NeroEventsConfig.ANCHOR_MIN_PLAYER_DISTANCE_BLOCKS.get();
        s.instanceRetainTicks = NeroEventsConfig.INSTANCE_RETAIN_TICKS.get();
        s.resumableSaveIntervalTicks = NeroEventsConfig.RESUMABLE_SAVE_INTERVAL_TICKS.get();
        s.meteorBlockDamage = NeroEventsConfig.METEOR_BLOCK_DAMAGE.get();
        s.craterAvoidsBlockEntities = NeroEventsConfig.CRATER_AVOIDS_BLOCK_ENTITIES.get();
        s.craterBlockEntityMarginBlocks = NeroEventsConfig.CRATER_BLOCK_ENTITY_MARGIN_BLOCKS.get();
        s.raidBlockDamage = NeroEventsConfig.RAID_BLOCK_DAMAGE.get();
        s.wreckLingerDays = NeroEventsConfig.WRECK_LINGER_DAYS.get();
        s.wreckRecordsMax = NeroEventsConfig.WRECK_RECORDS_MAX.get();
        s.stormDrainFractionPerPass = NeroEventsConfig.STORM_DRAIN_FRACTION_PER_PASS.get();
        s.stormDrainMaxPerPass = NeroEventsConfig.STORM_DRAIN_MAX_PER_PASS.get();
        s.stormDrainFloorFraction = NeroEventsConfig.STORM_DRAIN_FLOOR_FRACTION.get();
        s.stormDrainChunkRadius = NeroEventsConfig.STORM_DRAIN_CHUNK_RADIUS.get();
        s.stormDrainMaxStoragesPerPass = NeroEventsConfig.STORM_DRAIN_MAX_STORAGES_PER_PASS.get();
        s.stormEffectsEnabled = NeroEventsConfig.STORM_EFFECTS_ENABLED.get();
        s.warMinMembersOnline = NeroEventsConfig.WAR_MIN_MEMBERS_ONLINE.get();
        return s;
    }

    /** Best-effort id-list parse: malformed entries are dropped. */
    public static Set<Identifier> parseIds(String raw) {
        Set<Identifier> out = new LinkedHashSet<>();
        for (String word : parseWords(raw)) {
            // tryParse gives null for text that is not a valid identifier, and that entry is
            // skipped; words are already trimmed and lowercased, so " Foo:Bar " is parsed as
            // "foo:bar".
            Identifier id = Identifier.tryParse(word);
            if (id != null) {
                out.add(id);
            }
        }
        // The LinkedHashSet merges duplicates, and Set.copyOf returns an unmodifiable result.
        return Set.copyOf(out);
    }

    /** Lowercased, trimmed, de-duplicated comma list. */
    public static Set<String> parseWords(String raw) {
        Set<String> out = new LinkedHashSet<>();
        // A null input yields an empty set instead of throwing.
        if (raw != null) {
            // For example " a:b, ,A:B " splits into three parts: the blank part is dropped, and
            // "A:B" lowercases to a duplicate of "a:b", so the result is {"a:b"}.
            for (String part : raw.split(",")) {
                // Locale.ROOT keeps the lowercasing the same whatever the server's default locale.
                String word = part.trim().toLowerCase(Locale.ROOT);
                if (!word.isEmpty()) {
                    out.add(word);
                }
            }
        }
        return Set.copyOf(out);
    }

    public long calmWindowTicks() {
        // Hours × 20 ticks × 3600 seconds; the 20L literal makes the product long so large hour
        // values do not overflow int; 48 gives 3,456,000.
        return this.calmWindowHours * 20L * 60L * 60L;
    }

    public long singlePlayerFirstEventTicks() {
        // Minutes × 20 × 60; the default of 8 minutes gives 9,600 ticks.
        return this.singlePlayerFirstEventMinutes * 20L * 60L;
    }

    public long singlePlayerCalmWindowTicks() {
        // The default of 30 minutes gives 36,000 ticks.
        return this.singlePlayerCalmWindowMinutes * 20L * 60L;
    }

    public long calmWindowTicks(boolean singlePlayer) {
        // The solo window is used only when the world is single-player and pacing is on; with
        // defaults that is 36,000 ticks instead of 3,456,000.
        return singlePlayer && this.singlePlayerPacing ? singlePlayerCalmWindowTicks() : calmWindowTicks();
    }

    public boolean soloPacing(boolean singlePlayer) {
        // The same condition that calmWindowTicks(boolean) uses to pick the solo window.
        return singlePlayer && this.singlePlayerPacing;
    }
}
