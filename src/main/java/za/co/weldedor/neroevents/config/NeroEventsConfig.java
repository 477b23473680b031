package za.co.weldedor.neroevents.config;

import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.config.ConfigSchema;
import za.co.weldedor.nerolandcore.config.ConfigValue;

/**
 * Holds every NeroEvents setting as a static ConfigValue built on one schema. The class has no
 * state of its own, and each entry is read through its field. Several keys work together, as their
 * descriptions state. The larger of voteQuorumPlayers and voteQuorumFraction applies: with 10
 * players online at the defaults, 2 against 0.5 × 10 = 5, so 5 votes are needed.
 * voteMajorityFraction needs yes votes strictly above the share, so 2 yes out of 4 (exactly 0.5)
 * fails and 3 out of 4 passes. maxConcurrentEvents caps every population band's own cap, and each
 * per-kind limit (boss, invasion, raid) applies on top of the general one.
 * privacyRetentionHardCapDays and linkMaxRemindersPerPlayer default to the top of their own ranges
 * (90 and 16), so they can only be lowered. The two retention keys also top out at 90, so at the
 * default hard cap they are not cut short.
 */
public final class NeroEventsConfig {

    /**
     * This must stay the first static field. Static initializers run in textual order, and every
     * entry below calls a method on SCHEMA. Moved lower, SCHEMA would still be null when those
     * calls run, and class initialization would fail with a NullPointerException.
     */
    public static final ConfigSchema SCHEMA = ConfigSchema.create(
            "neroevents", "NeroEvents configuration.");

    /**
     * This is the only private entry; outside code reads it through isTelemetryEnabled(). It also
     * passes false as the third argument to bool, where every other boolean here passes true. Keep
     * that difference if this entry is copied or rewritten. Its description promises that the
     * default is on, that opting out takes effect on restart, and exactly which data is sent. Any
     * change to what the crash reporter collects has to keep this text accurate.
     */
    private static final ConfigValue<Boolean> TELEMETRY = SCHEMA.bool(
            "telemetryEnabled", true, false,
            "send anonymous, NeroEvents-only crash reports (Sentry, EU servers)"
                    + " - ON by default. Sends the stack trace, mod/MC/loader/OS/Java"
                    + " versions and your other installed mods' ids and versions;"
                    + " never your IP, username, UUID, world data or chat; file paths"
                    + " are scrubbed of your account name. Set false to opt out of all"
                    + " of it (takes effect on restart). See PRIVACY.md");

    /**
     * {@code true} (the default) lets the scheduler roll events on its own.
     * {@code false} disables automatic scheduling; manual starts still work.
     */
    public static final ConfigValue<Boolean> SCHEDULER_ENABLED = SCHEMA.bool(
            "schedulerEnabled", true, true,
            "roll events automatically; false stops automatic events but"
                    + " /neroevents start still works");

    /** How often the scheduler awakens to evaluate, in ticks (600 = 30 s). */
    public static final ConfigValue<Integer> SCHEDULER_INTERVAL_TICKS = SCHEMA.intRange(
            "schedulerIntervalTicks", 600, 100, 6000, true,
            "how often (ticks) the scheduler checks whether an event is due");

    /**
     * Average delay before an automatic event at population multiplier 1.0
     * (36000 ticks = 30 minutes); the population bands scale it.
     */
    public static final ConfigValue<Long> SCHEDULER_BASE_INTERVAL_TICKS = SCHEMA.longRange(
            "schedulerBaseIntervalTicks", 36000L, 1200L, 1728000L, true,
            "average ticks between automatic events at a population multiplier of"
                    + " 1.0 (36000 = 30 minutes)");

    /** Random spread around the calculated delay. */
    public static final ConfigValue<Double> SCHEDULER_JITTER_FRACTION = SCHEMA.doubleRange(
            "schedulerJitterFraction", 0.5, 0.0, 0.9, true,
            "random spread applied to the time until the next automatic event"
                    + " (0.5 = plus or minus 50%)");

    /** Time until rescheduling when the pool has no eligible event. */
    public static final ConfigValue<Integer> SCHEDULER_RETRY_TICKS = SCHEMA.intRange(
            "schedulerRetryTicks", 6000, 200, 72000, true,
            "ticks until the next try when no event was eligible");

    /** Minimum global gap between automatic starts; zero disables the rule. */
    public static final ConfigValue<Long> SCHEDULER_GLOBAL_COOLDOWN_TICKS = SCHEMA.longRange(
            "schedulerGlobalCooldownTicks", 6000L, 0L, 172800L, true,
            "minimum ticks between two automatic events");

    /**
     * Entries are name:intervalMultiplier:concurrentCap joined by ';'. Names are a-b or a+ and
     * must run contiguously from 0. The default string is also the fallback for an invalid table,
     * so it must itself stay valid. With the default base of 36000 ticks, 12 players fall in band
     * 10+: 0.6 × 36000 = 21600 ticks (18 minutes) with a cap of 3, still under maxConcurrentEvents
     * of 4. A jitter of 0.5 then spreads that delay between 10800 and 32400 ticks. One player on a
     * dedicated server gets 2.0 × 36000 = 72000 ticks (one hour). Alone on an integrated server
     * with singlePlayerPacing on, singlePlayerIntervalMultiplier replaces the band's 2.0.
     */
    public static final ConfigValue<String> SCHEDULER_BANDS = SCHEMA.string(
            "schedulerBands", "0-1:2.0:1;2-4:1.0:1;5-9:0.8:2;10+:0.6:3", true,
            "population bands as name:intervalMultiplier:concurrentCap separated"
                    + " by ';' (names a-b or a+, contiguous from 0); an invalid"
                    + " table falls back to the default");

    /** Most event definitions loaded from datapacks; extras are skipped with a warning. */
    public static final ConfigValue<Integer> SCHEDULER_DEFINITIONS_CAP = SCHEMA.intRange(
            "schedulerDefinitionsCap", 256, 16, 1024, true,
            "most event definitions loaded from datapacks; extras (by id) are skipped with a warning");

    /** A pass slower than this logs one debug line per server start. */
    public static final ConfigValue<Integer> SCHEDULER_PASS_WARN_MICROS = SCHEMA.intRange(
            "schedulerPassWarnMicros", 2000, 100, 100000, true,
            "a scheduler pass slower than this (microseconds) logs one debug line"
                    + " per server start");

    /**
     * The calm window: automatic events other than calm-exempt ones do not
     * start before this many hours of server uptime (world time). 0 disables
     * the window.
     */
    public static final ConfigValue<Integer> CALM_WINDOW_HOURS = SCHEMA.intRange(
            "calmWindowHours", 48, 0, 720, true,
            "hours of server uptime (world time) before automatic events other"
                    + " than calm-exempt ones start");

    /** Hard ceiling above every population band's own cap. */
    public static final ConfigValue<Integer> MAX_CONCURRENT_EVENTS = SCHEMA.intRange(
            "maxConcurrentEvents", 4, 1, 8, true,
            "hard ceiling on events running at once, above every population"
                    + " band's cap");

    /** Most world-boss events at once; one boss per dimension always applies. */
    public static final ConfigValue<Integer> MAX_CONCURRENT_BOSS_EVENTS = SCHEMA.intRange(
            "maxConcurrentBossEvents", 1, 0, 8, true,
            "most world-boss events at once (never more than one per dimension)");

    /** Most invasion events at once; the general concurrency cap applies as well. */
    public static final ConfigValue<Integer> MAX_CONCURRENT_INVASIONS = SCHEMA.intRange(
            "maxConcurrentInvasions", 1, 0, 8, true,
            "most invasion events at once");

    /** Most raid events at once; the general concurrency cap applies as well. */
    public static final ConfigValue<Integer> MAX_CONCURRENT_RAIDS = SCHEMA.intRange(
            "maxConcurrentRaids", 1, 0, 8, true,
            "most raid events at once");

    /**
     * Gates the singlePlayer* keys below. On (default), pacing adapts
     * whenever one player is alone on an integrated (non-dedicated) server;
     * off, single-player worlds pace exactly like dedicated ones.
     */
    public static final ConfigValue<Boolean> SINGLE_PLAYER_PACING = SCHEMA.bool(
            "singlePlayerPacing", true, true,
            "use the singlePlayer* keys below when one player is alone on an"
                    + " integrated (non-dedicated) server; false keeps dedicated-server pacing"
                    + " in single-player too");

    /**
     * Play time (world time) a single-player world needs before the first
     * automatic event is rolled; 0 means no wait.
     */
    public static final ConfigValue<Integer> SINGLE_PLAYER_FIRST_EVENT_MINUTES = SCHEMA.intRange(
            "singlePlayerFirstEventMinutes", 8, 0, 720, true,
            "minutes of play (world time) in a single-player world before the"
                    + " first automatic event is rolled; 0 = no wait");

    /**
     * Play time before automatic events other than calm-exempt definitions
     * start. Replaces {@code calmWindowHours} while single-player pacing
     * applies.
     */
    public static final ConfigValue<Integer> SINGLE_PLAYER_CALM_WINDOW_MINUTES = SCHEMA.intRange(
            "singlePlayerCalmWindowMinutes", 30, 0, 1440, true,
            "minutes of play (world time) in a single-player world before"
                    + " automatic events other than calm-exempt ones start; replaces"
                    + " calmWindowHours while alone");

    /**
     * Multiplies {@code schedulerBaseIntervalTicks} while single-player
     * pacing applies, in place of the population band's multiplier
     * (default 1.0 = about 30 minutes between events while alone).
     */
    public static final ConfigValue<Double> SINGLE_PLAYER_INTERVAL_MULTIPLIER = SCHEMA.doubleRange(
            "singlePlayerIntervalMultiplier", 1.0, 0.1, 10.0, true,
            "multiplies schedulerBaseIntervalTicks while alone in a single-player world,"
                    + " in place of the population band's multiplier (1.0 = about 30 minutes"
                    + " between events)");

    /** Multiplies every event definition's cooldown when it fires solo. */
    public static final ConfigValue<Double> SINGLE_PLAYER_COOLDOWN_MULTIPLIER = SCHEMA.doubleRange(
            "singlePlayerCooldownMultiplier", 0.5, 0.1, 1.0, true,
            "multiplies every event definition's cooldown when it fires while"
                    + " alone in a single-player world");

    /**
     * Who decides whether an automatic event actually starts once eligible.
     * {@code off} lets it happen; {@code vote} runs a vote among online
     * players during the countdown; {@code admin} leaves starts to
     * {@code /neroevents start}. A single-player world is always off.
     */
    public static final ConfigValue<String> CONSENT_MODE = SCHEMA.string(
            "consentMode", "off", true,
            "who decides whether an automatic event happens: off (it just happens),"
                    + " vote (online players vote during the countdown) or admin (only"
                    + " /neroevents start fires events); a single-player world is always off");

    /** Master switch for voting; false makes consentMode=vote behave like off. */
    public static final ConfigValue<Boolean> CONSENT_VOTING_ENABLED = SCHEMA.bool(
            "consentVotingEnabled", true, true,
            "master switch for voting; false makes consentMode=vote behave like off");

    /** The absolute quorum, in players (the larger of this and the fraction applies). */
    public static final ConfigValue<Integer> VOTE_QUORUM_PLAYERS = SCHEMA.intRange(
            "voteQuorumPlayers", 2, 1, 100, true,
            "minimum number of votes for a vote to count");

    /** The relative quorum, as a share of all online players. */
    public static final ConfigValue<Double> VOTE_QUORUM_FRACTION = SCHEMA.doubleRange(
            "voteQuorumFraction", 0.5, 0.0, 1.0, true,
            "minimum share of online players that must vote (the larger of this"
                    + " and voteQuorumPlayers applies)");

    /** Yes votes must exceed this share of all votes (yes plus no) to pass. */
    public static final ConfigValue<Double> VOTE_MAJORITY_FRACTION = SCHEMA.doubleRange(
            "voteMajorityFraction", 0.5, 0.5, 1.0, true,
            "an event goes ahead when yes votes are more than this share of votes"
                    + " cast (a tie fails)");

    /**
     * A vote interrupted by a restart is skipped instead of resumed when less
     * than this much countdown is left.
     */
    public static final ConfigValue<Integer> VOTE_MIN_TICKS = SCHEMA.intRange(
            "voteMinTicks", 600, 100, 6000, true,
            "after a restart, a vote with less countdown than this left is"
                    + " skipped instead of resumed");

    /** End a vote early once every voter has cast a vote. */
    public static final ConfigValue<Boolean> VOTE_EARLY_CLOSE_ENABLED = SCHEMA.bool(
            "voteEarlyCloseEnabled", true, true,
            "end voting as soon as every online player has voted (the event still"
                    + " starts when the countdown ends)");

    /**
     * Kill switch for everything that can change blocks. {@code false}
     * removes all such events from the definition pool and makes
     * {@code /neroevents start} refuse them.
     */
    public static final ConfigValue<Boolean> DESTRUCTIVE_EVENTS_ENABLED = SCHEMA.bool(
            "destructiveEventsEnabled", true, true,
            "allow events that can change blocks; false removes every destructive"
                    + " event from the pool and refuses /neroevents start for them."
                    + " Destructive events keep clear of Weldedor security and colony"
                    + " blocks and of claims from supported claim mods. They cannot"
                    + " recognise an unclaimed build made of ordinary blocks - use"
                    + " eventExclusionZones or leave block damage off");

    /** Kill switch for combat, raid, invasion, boss and war events. */
    public static final ConfigValue<Boolean> COMBAT_EVENTS_ENABLED = SCHEMA.bool(
            "combatEventsEnabled", true, true,
            "allow combat, raid, invasion, boss and war events");

    /**
     * Kill switch for economy events, alongside destructiveEventsEnabled and combatEventsEnabled.
     */
    public static final ConfigValue<Boolean> ECONOMY_EVENTS_ENABLED = SCHEMA.bool(
            "economyEventsEnabled", true, true,
            "allow economy events");

    /**
     * Global switch for app notifications about events; live event rows in
     * the app keep updating. Only matters when the NeroLink bridge is
     * installed.
     */
    public static final ConfigValue<Boolean> PUSH_NOTIFICATIONS_ENABLED = SCHEMA.bool(
            "pushNotificationsEnabled", true, true,
            "allow companion-app notifications about events; false sends none to"
                    + " anyone (live event rows in the app still update). Only matters"
                    + " when the NeroLink bridge is installed");

    /**
     * Accessor for PUSH_NOTIFICATIONS_ENABLED; the field itself is public as well. The setting
     * only matters when the NeroLink bridge is installed. With linkModuleEnabled false, no module
     * is registered and no notifications go out whatever this returns.
     */
    public static boolean isPushNotificationsEnabled() { return PUSH_NOTIFICATIONS_ENABLED.get(); }

    // ------------------------------------------------------------------
    // Companion bridge (optional; only meaningful when the NeroLink bridge
    // is installed)
    // ------------------------------------------------------------------

    /**
     * Master switch for the whole bridge module. Read once at startup:
     * {@code false} registers no module at all, so the companion app shows
     * nothing from this mod and no notification about events is sent.
     */
    public static final ConfigValue<Boolean> LINK_MODULE_ENABLED = SCHEMA.bool(
            "linkModuleEnabled", true, true,
            "offer NeroEvents to the NeroLink companion app (read at startup);"
                    + " false registers no module, so the app shows nothing from"
                    + " NeroEvents and no notification about events is sent");

    /**
     * A resolved event is announced in the app to its contributors who turned
     * on NeroEvents notifications. Carries no amounts, only that an event
     * ended and they earned something.
     */
    public static final ConfigValue<Boolean> LINK_PUSH_RESOLVED_TO_CONTRIBUTORS = SCHEMA.bool(
            "linkPushResolvedToContributors", true, true,
            "tell players who took part in an event, in the app, that it ended"
                    + " and they earned something (no amounts; only players who turned"
                    + " on NeroEvents notifications in the app)");

    /** Server-side kill switch for app-cast votes. */
    public static final ConfigValue<Boolean> LINK_ACTION_VOTE_ENABLED = SCHEMA.bool(
            "linkActionVoteEnabled", true, true,
            "let the app cast a player's own vote while they are online");

    /** Server-side kill switch for app-requested reward delivery. */
    public static final ConfigValue<Boolean> LINK_ACTION_CLAIM_ENABLED = SCHEMA.bool(
            "linkActionClaimEnabled", true, true,
            "let the app move a player's own reward crate into their inventory"
                    + " while they are online");

    /** Server-side kill switch for "notify me" reminders. */
    public static final ConfigValue<Boolean> LINK_ACTION_REMIND_ENABLED = SCHEMA.bool(
            "linkActionRemindEnabled", true, true,
            "let the app ask for a \"starts soon\" notification for an event that"
                    + " has not started yet");

    /** How long before an event starts a reminder fires. */
    public static final ConfigValue<Integer> LINK_REMIND_LEAD_TICKS = SCHEMA.intRange(
            "linkRemindLeadTicks", 2400, 200, 72000, true,
            "how long before an event starts its \"starts soon\" notification is"
                    + " sent (ticks; 2400 = 2 minutes)");

    /** Most reminders one player can hold at once. */
    public static final ConfigValue<Integer> LINK_MAX_REMINDERS_PER_PLAYER = SCHEMA.intRange(
            "linkMaxRemindersPerPlayer", 16, 1, 16, true,
            "most events one player can ask to be reminded about at a time");

    /** Default window of the app's public history list. */
    public static final ConfigValue<Integer> LINK_HISTORY_DEFAULT_LIMIT = SCHEMA.intRange(
            "linkHistoryDefaultLimit", 50, 1, 200, true,
            "past events the app's history list shows when it does not ask for a number");

    /** Comma-separated event definition ids that never fire automatically. */
    public static final ConfigValue<String> EVENTS_DISABLED = SCHEMA.string(
            "eventsDisabled", "", true,
            "comma-separated event definition ids that never fire automatically");

    /**
     * Areas no event may touch, as {@code name@dimension:x1,z1,x2,z2} entries
     * separated by semicolons.
     */
    public static final ConfigValue<String> EVENT_EXCLUSION_ZONES = SCHEMA.string(
            "eventExclusionZones", "", true,
            "areas events never touch, as name@dimension:x1,z1,x2,z2 separated by"
                    + " ';' (for example base@minecraft:overworld:-100,-100,100,100)");

    /**
     * Events keep this many blocks away from world spawn; the server's own
     * spawn protection applies when it is larger.
     */
    public static final ConfigValue<Integer> PROTECT_SPAWN_RADIUS_BLOCKS = SCHEMA.intRange(
            "protectSpawnRadiusBlocks", 64, 0, 512, true,
            "events keep this many blocks away from world spawn (the server's own"
                    + " spawn protection applies when it is larger)");

    /**
     * Comma-separated block entity namespaces that block destructive events
     * where an effect would reach them. A chunk that is not loaded blocks the
     * effect as well.
     */
    public static final ConfigValue<String> PROTECTED_BLOCK_NAMESPACES = SCHEMA.string(
            "protectedBlockNamespaces", "nerosecurity,nerocolonies", true,
            "comma-separated mod ids whose block entities keep destructive events"
                    + " away (loaded chunks only; an unloaded chunk in the way"
                    + " blocks the effect)");

    /** Extra margin around a writing effect for the protection scan. */
    public static final ConfigValue<Integer> PROTECTED_NAMESPACE_MARGIN_BLOCKS = SCHEMA.intRange(
            "protectedNamespaceMarginBlocks", 8, 0, 64, true,
            "extra blocks around an effect that are checked for protected block entities");

    // ------------------------------------------------------------------
    // Placement anchoring
    // ------------------------------------------------------------------

    /** Edge length of the density cells; large cells generalise positions. */
    public static final ConfigValue<Integer> ANCHOR_DENSITY_CELL_BLOCKS = SCHEMA.intRange(
            "anchorDensityCellBlocks", 256, 64, 1024, true,
            "size of the square areas used to place events where players are"
                    + " (counts only, never positions)");

    /** Random spots tried inside one chosen density cell. */
    public static final ConfigValue<Integer> ANCHOR_ATTEMPTS_PER_CELL = SCHEMA.intRange(
            "anchorAttemptsPerCell", 16, 1, 64, true,
            "random spots tried inside a chosen area before trying another area");

    /** Density cells tried before an event is skipped for lack of a place. */
    public static final ConfigValue<Integer> ANCHOR_MAX_CELL_ROLLS = SCHEMA.intRange(
            "anchorMaxCellRolls", 4, 1, 16, true,
            "areas tried before an event is skipped for lack of a place");

    /** Minimum distance between an anchor and any player. */
    public static final ConfigValue<Integer> ANCHOR_MIN_PLAYER_DISTANCE_BLOCKS = SCHEMA.intRange(
            "anchorMinPlayerDistanceBlocks", 24, 0, 128, true,
            "events never anchor within this many blocks of a player (0 = off);"
                    + " counts only, never positions");

    // ------------------------------------------------------------------
    // Instances and finalization
    // ------------------------------------------------------------------

    /** How long finished instances stay visible in status. */
    public static final ConfigValue<Integer> INSTANCE_RETAIN_TICKS = SCHEMA.intRange(
            "instanceRetainTicks", 1200, 0, 72000, true,
            "ticks a finished event stays visible in /neroevents status");

    /** How often running events persist their resumable state. */
    public static final ConfigValue<Integer> RESUMABLE_SAVE_INTERVAL_TICKS = SCHEMA.intRange(
            "resumableSaveIntervalTicks", 200, 20, 6000, true,
            "how often (ticks) running events save their resumable state");

    // ------------------------------------------------------------------
    // Contribution engine
    // ------------------------------------------------------------------

    /** Contribution gained per point of damage dealt to event mobs. */
    public static final ConfigValue<Double> CONTRIBUTION_WEIGHT_DAMAGE = SCHEMA.doubleRange(
            "contributionWeightDamage", 1.0, 0.0, 100.0, true,
            "contribution per point of damage (half a heart) dealt to an event's creatures");

    /** Contribution per opened event container (deduplicated per player). */
    public static final ConfigValue<Double> CONTRIBUTION_WEIGHT_LOOT = SCHEMA.doubleRange(
            "contributionWeightLoot", 25.0, 0.0, 1000.0, true,
            "contribution per event container, pocket or pod opened (each counts once per player)");

    /** Contribution per captured objective. */
    public static final ConfigValue<Double> CONTRIBUTION_WEIGHT_OBJECTIVE = SCHEMA.doubleRange(
            "contributionWeightObjective", 50.0, 0.0, 1000.0, true,
            "contribution per objective captured");

    /** Contribution per wave survived (only credited after another contribution). */
    public static final ConfigValue<Double> CONTRIBUTION_WEIGHT_SURVIVAL = SCHEMA.doubleRange(
            "contributionWeightSurvival", 10.0, 0.0, 1000.0, true,
            "contribution per wave survived inside the event area (only after taking part in another way)");

    /** Away from the area or offline this long, contribution starts to decay. */
    public static final ConfigValue<Integer> CONTRIBUTION_INACTIVITY_TICKS = SCHEMA.intRange(
            "contributionInactivityTicks", 6000, 200, 72000, true,
            "a player outside the event area or offline this long loses part of"
                    + " their contribution per further period of this length");

    /** Share of contribution that remains per decay period (0.5 = halving). */
    public static final ConfigValue<Double> CONTRIBUTION_DECAY_FACTOR = SCHEMA.doubleRange(
            "contributionDecayFactor", 0.5, 0.1, 0.95, true,
            "what is kept of an absent player's contribution per period"
                    + " (0.5 = half)");

    /** Below this weight a decayed contribution is forgotten entirely. */
    public static final ConfigValue<Double> CONTRIBUTION_MIN_WEIGHT = SCHEMA.doubleRange(
            "contributionMinWeight", 0.05, 0.001, 100.0, true,
            "a contribution that decays below this is forgotten");

    /**
     * The least accumulated contribution that counts as taking part - one
     * stray hit must not put someone into the reward split.
     */
    public static final ConfigValue<Double> CONTRIBUTION_CREDIT_FLOOR = SCHEMA.doubleRange(
            "contributionCreditFloor", 1.0, 0.0, 100.0, true,
            "the least contribution that counts as taking part (one stray hit does not)");

    /** How often absent players' contributions are checked for decay. */
    public static final ConfigValue<Integer> CONTRIBUTION_SWEEP_INTERVAL_TICKS = SCHEMA.intRange(
            "contributionSweepIntervalTicks", 100, 20, 1200, true,
            "how often (ticks) absent players' contributions are checked");

    // ------------------------------------------------------------------
    // Rewards
    // ------------------------------------------------------------------

    /**
     * The daily budget all events share (credits, XP and items in value
     * units). 0 means no event rewards at all.
     */
    public static final ConfigValue<Long> REWARD_BUDGET_PER_DAY = SCHEMA.longRange(
            "rewardBudgetPerDay", 6000L, 0L, 10000000L, true,
            "!!! 0 MEANS NO EVENT REWARDS AT ALL !!! the most value (credits,"
                    + " XP and items in value units) all events together pay out per day"
                    + " (UTC calendar day of the server clock)");

    /** One XP point in event budget units. */
    public static final ConfigValue<Double> REWARD_XP_VALUE_PER_POINT = SCHEMA.doubleRange(
            "rewardXpValuePerPoint", 0.25, 0.0, 10.0, true,
            "value units one experience point counts as against the budgets");

    /** Default budget value of a reward item without its own value annotation. */
    public static final ConfigValue<Long> REWARD_ITEM_DEFAULT_VALUE = SCHEMA.longRange(
            "rewardItemDefaultValue", 10L, 1L, 100000L, true,
            "value units one reward item counts as when its definition gives no value");

    /**
     * The share of an event's contribution a player needs before the minimum
     * reward share applies to them.
     */
    public static final ConfigValue<Double> REWARD_FLOOR_ELIGIBLE_RAW_SHARE = SCHEMA.doubleRange(
            "rewardFloorEligibleRawShare", 0.01, 0.0, 0.5, true,
            "the share of an event's contribution a player needs before the minimum"
                    + " reward share applies to them");

    /** Largest reputation change one event can give (NeroFactions). */
    public static final ConfigValue<Integer> REWARD_REPUTATION_MAX_DELTA_PER_EVENT = SCHEMA.intRange(
            "rewardReputationMaxDeltaPerEvent", 25, 1, 1000, true,
            "the largest reputation change one event can give (needs NeroFactions)");

    // ------------------------------------------------------------------
    // Reward crate
    // ------------------------------------------------------------------

    /** Unclaimed reward stacks a player may have waiting; extras are lost. */
    public static final ConfigValue<Integer> REWARD_CRATE_MAX_STACKS_PER_PLAYER = SCHEMA.intRange(
            "rewardCrateMaxStacksPerPlayer", 27, 1, 108, true,
            "most unclaimed reward stacks a player can have waiting; rewards beyond it are lost");

    // ------------------------------------------------------------------
    // Reward ledger
    // ------------------------------------------------------------------

    /**
     * Off keeps no reward history: paid-once protection then lasts only
     * until the next restart.
     */
    public static final ConfigValue<Boolean> REWARD_LEDGER_ENABLED = SCHEMA.bool(
            "rewardLedgerEnabled", true, true,
            "keep the short reward history per player (paid-once protection across"
                    + " restarts and /neroevents rewards); false keeps none and protects"
                    + " only until the next restart");
    /** Most reward-receipt entries the ledger keeps for the whole server. */
    public static final ConfigValue<Integer> REWARD_LEDGER_MAX_ENTRIES = SCHEMA.intRange(
            "rewardLedgerMaxEntries", 5000, 100, 100000, true,
            "most reward history rows kept for the whole server (oldest go first)");

    /** Value a world boss's own drops count as per participant against the daily budget. */
    public static final ConfigValue<Long> BOSS_CREATURES_REWARD_VALUE_PER_PARTICIPANT = SCHEMA.longRange(
            "bossCreaturesRewardValuePerParticipant", 150L, 0L, 100000L, true,
            "value units a world boss's own drops count as per participant against the daily budget");

    /** Share of a boss fight a player needs for the boss contributor record. */
    public static final ConfigValue<Double> BOSS_CONTRIBUTOR_MIN_SHARE = SCHEMA.doubleRange(
            "bossContributorMinShare", 0.05, 0.0, 0.5, true,
            "the share of a boss fight a player needs for the boss contributor record");

    // ------------------------------------------------------------------
    // Supply beacon
    // ------------------------------------------------------------------

    /** The event definition a Supply Beacon starts. */
    public static final ConfigValue<String> SUPPLY_BEACON_DEFINITION = SCHEMA.string(
            "supplyBeaconDefinition", "neroevents:core/beacon_supply_drop", true,
            "the event a Supply Beacon calls");

    // ------------------------------------------------------------------
    // Meteors and wrecks
    // ------------------------------------------------------------------

    /** Meteors may dig craters (only where nothing protects the ground). */
    public static final ConfigValue<Boolean> METEOR_BLOCK_DAMAGE = SCHEMA.bool(
            "meteorBlockDamage", true, true,
            "meteors dig craters (only where nothing protects the ground, and never"
                    + " with destructiveEventsEnabled false); false makes every impact a"
                    + " soft landing that leaves its loot pocket on the surface");

    /**
     * Any block entity within {@code craterBlockEntityMarginBlocks} of a
     * crater turns that impact into a soft landing.
     */
    public static final ConfigValue<Boolean> CRATER_AVOIDS_BLOCK_ENTITIES = SCHEMA.bool(
            "craterAvoidsBlockEntities", true, true,
            "any block entity (chest, machine, sign...) within"
                    + " craterBlockEntityMarginBlocks of a crater turns that impact into a"
                    + " soft landing");

    /** Safety margin around a crater for the block-entity scan. */
    public static final ConfigValue<Integer> CRATER_BLOCK_ENTITY_MARGIN_BLOCKS = SCHEMA.intRange(
            "craterBlockEntityMarginBlocks", 4, 0, 16, true,
            "blocks around a crater that are checked for block entities");

    /** Real days a crashed wreck lingers before it starts to decay. */
    public static final ConfigValue<Integer> WRECK_LINGER_DAYS = SCHEMA.intRange(
            "wreckLingerDays", 3, 0, 30, true,
            "real days a crashed wreck stays before it starts to decay; 0 = wrecks"
                    + " never decay");

    /**
     * Most wrecks remembered for decay. The oldest ones are forgotten first;
     * their blocks then stay where they are.
     */
    public static final ConfigValue<Integer> WRECK_RECORDS_MAX = SCHEMA.intRange(
            "wreckRecordsMax", 200, 20, 1000, true,
            "most wrecks remembered for decay; the oldest is forgotten first and"
                    + " its blocks then never decay");

    // ------------------------------------------------------------------
    // Storms (the soft drain pass)
    // ------------------------------------------------------------------

    /**
     * Share of an exposed energy storage a storm drains per pass (every 200
     * ticks) at intensity 3.
     */
    public static final ConfigValue<Double> STORM_DRAIN_FRACTION_PER_PASS = SCHEMA.doubleRange(
            "stormDrainFractionPerPass", 0.01, 0.0, 0.2, true,
            "share of an exposed energy storage a storm drains every 200 ticks at"
                    + " intensity 3 (on Fabric only Weldedor storages are drained)");

    /** Most energy drained from one storage per pass. */
    public static final ConfigValue<Long> STORM_DRAIN_MAX_PER_PASS = SCHEMA.longRange(
            "stormDrainMaxPerPass", 5000L, 0L, 1000000L, true,
            "most energy (NE) drained from one storage per pass");

    /** The floor: a storm never drains a storage below this share of its capacity. */
    public static final ConfigValue<Double> STORM_DRAIN_FLOOR_FRACTION = SCHEMA.doubleRange(
            "stormDrainFloorFraction", 0.2, 0.0, 0.9, true,
            "a storm never drains a storage below this share of its capacity");

    /** Chunk radius around each player scanned for exposed energy storages. */
    public static final ConfigValue<Integer> STORM_DRAIN_CHUNK_RADIUS = SCHEMA.intRange(
            "stormDrainChunkRadius", 3, 1, 8, true,
            "chunks around each player in which exposed storages are drained");

    /** Most storages drained per pass. */
    public static final ConfigValue<Integer> STORM_DRAIN_MAX_STORAGES_PER_PASS = SCHEMA.intRange(
            "stormDrainMaxStoragesPerPass", 64, 1, 512, true,
            "most storages drained per pass");

    /**
     * Storms may give status effects to exposed players; off disables them
     * server-wide, regardless of the definitions.
     */
    public static final ConfigValue<Boolean> STORM_EFFECTS_ENABLED = SCHEMA.bool(
            "stormEffectsEnabled", true, true,
            "storms give status effects to exposed players; false switches them off"
                    + " server-wide, whatever the event definitions say");

    // ------------------------------------------------------------------
    // Raids and wars
    // ------------------------------------------------------------------

    /** Reserved for raid sieges breaking blocks; raids break none. */
    public static final ConfigValue<Boolean> RAID_BLOCK_DAMAGE = SCHEMA.bool(
            "raidBlockDamage", false, true,
            "reserved: 0.5.0 NeroEvents never breaks blocks for a raid; keep false"
                    + " until a siege mechanic exists");

    /** Members each faction needs online before a faction war can start (NeroFactions). */
    public static final ConfigValue<Integer> WAR_MIN_MEMBERS_ONLINE = SCHEMA.intRange(
            "warMinMembersOnline", 2, 1, 50, true,
            "members each faction needs online before a faction war can start (needs NeroFactions)");

    // ------------------------------------------------------------------
    // Privacy - retention caps for player-keyed data.
    // ------------------------------------------------------------------

    /** Retention for reward ledger history entries. Operators may shorten. */
    public static final ConfigValue<Integer> PRIVACY_REWARD_LEDGER_RETENTION_DAYS = SCHEMA.intRange(
            "privacyRewardLedgerRetentionDays", 7, 1, 90, true,
            "days a player's reward history rows are kept (never longer than"
                    + " privacyRetentionHardCapDays)");

    /** Retention for unclaimed reward crate entries. */
    public static final ConfigValue<Integer> PRIVACY_REWARD_CRATE_RETENTION_DAYS = SCHEMA.intRange(
            "privacyRewardCrateRetentionDays", 14, 1, 90, true,
            "days unclaimed rewards wait in a player's reward crate before they"
                    + " are lost (never longer than privacyRetentionHardCapDays)");

    /**
     * The hard cap: nothing player-keyed is kept longer, whatever the two
     * keys above are set to.
     */
    public static final ConfigValue<Integer> PRIVACY_RETENTION_HARD_CAP_DAYS = SCHEMA.intRange(
            "privacyRetentionHardCapDays", 90, 1, 90, true,
            "!!! HARD CAP !!! nothing player-keyed is kept longer than this,"
                    + " whatever the keys above say; can only be lowered");

    /** How often expired rows are removed; also once per world load. */
    public static final ConfigValue<Integer> PRIVACY_PURGE_INTERVAL_MINUTES = SCHEMA.intRange(
            "privacyPurgeIntervalMinutes", 60, 5, 1440, true,
            "how often (minutes of server time) expired reward rows, crate entries"
                    + " and export files are removed (also on every world load)");

    /** Cooldown of data export requests per player. */
    public static final ConfigValue<Integer> PRIVACY_EXPORT_COOLDOWN_SECONDS = SCHEMA.intRange(
            "privacyExportCooldownSeconds", 60, 10, 86400, true,
            "seconds between two /neroevents privacy export requests by the same player");

    // ------------------------------------------------------------------
    // History
    // ------------------------------------------------------------------

    /** Most past event instances the event history keeps. */
    public static final ConfigValue<Integer> HISTORY_MAX_ENTRIES = SCHEMA.intRange(
            "historyMaxEntries", 200, 10, 2000, true,
            "how many past events the event history keeps (counts only, never players)");

    /**
     * Never instantiated; every member is static.
     */
    private NeroEventsConfig() {}

    /**
     * The only outside read of the private TELEMETRY entry. Its description says a change takes
     * effect on restart, so callers should not expect a mid-run flip to stop or start reporting.
     */
    public static boolean isTelemetryEnabled() { return TELEMETRY.get(); }

    /**
     * Calling this static method first triggers class initialization, so every entry above already
     * exists on SCHEMA by the time it is registered. A new setting must be a static field of this
     * class built from SCHEMA to be part of what gets registered.
     */
    public static void init() {
        ConfigManager.register(SCHEMA);
    }
}
