package za.co.weldedor.neroevents.reward;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.config.NeroEventsConfig;

/**
 * The reward pipeline's tunables, gathered from the loaded server config.
 */
public final class RewardConfig {

    /** The fallback supply beacon definition. */
    public static final Identifier DEFAULT_SUPPLY_BEACON_DEFINITION =
            Identifier.fromNamespaceAndPath("neroevents", "core/beacon_supply_drop");

    public int contributionSweepIntervalTicks = 100;
    public long rewardBudgetPerDay = 6000L;
    public double rewardXpValuePerPoint = 0.25;
    public long rewardItemDefaultValue = 10L;
    public int rewardReputationMaxDeltaPerEvent = 25;
    /** The most item stacks a player's crates will hold. */
    public int rewardCrateMaxStacksPerPlayer = 27;
    /** Whether a ledger of granted rewards is kept. */
    public boolean rewardLedgerEnabled = true;
    public int rewardLedgerMaxEntries = 5000;
    public long bossCreaturesRewardValuePerParticipant = 150L;
    /** The minimum contribution share for a boss contributor. */
    public double bossContributorMinShare = 0.05;
    /**
     * The supply beacon definition; falls back to the default when the
     * configured value does not parse.
     */
    public Identifier supplyBeaconDefinition = RewardConfig.DEFAULT_SUPPLY_BEACON_DEFINITION;
    /** Days reward ledger entries are retained. */
    public int privacyRewardLedgerRetentionDays = 7;
    /** Days a minted crate survives unclaimed; unclaimed crates forfeit. */
    public int privacyRewardCrateRetentionDays = 14;
    /** The ceiling on the two day limits above. */
    public int privacyRetentionHardCapDays = 90;
    /** Minutes between retention purge sweeps. */
    public int privacyPurgeIntervalMinutes = 60;
    /** Seconds a player must wait between self-service data exports. */
    public int privacyExportCooldownSeconds = 60;
    /** Compact retained event-history entries kept before the oldest roll off. */
    public int historyMaxEntries = 200;

    /**
     * Instances come only from defaults() or fromConfig(), so the field initialisers above are the
     * defaults.
     */
    private RewardConfig() {}

    /** Every default, without touching the config spec. */
    public static RewardConfig defaults() {
        return new RewardConfig();
    }

    /**
     * Copies each value as read; only the beacon definition has a fallback. Retention limits are
     * not clamped here but by ledgerDays() and crateDays().
     */
    public static RewardConfig fromConfig() {
        RewardConfig c = new RewardConfig();
        c.contributionSweepIntervalTicks = NeroEventsConfig.CONTRIBUTION_SWEEP_INTERVAL_TICKS.get();
        c.rewardBudgetPerDay = NeroEventsConfig.REWARD_BUDGET_PER_DAY.get();
        c.rewardXpValuePerPoint = NeroEventsConfig.REWARD_XP_VALUE_PER_POINT.get();
        c.rewardItemDefaultValue = NeroEventsConfig.REWARD_ITEM_DEFAULT_VALUE.get();
        c.rewardReputationMaxDeltaPerEvent =
                NeroEventsConfig.REWARD_REPUTATION_MAX_DELTA_PER_EVENT.get();
        c.rewardCrateMaxStacksPerPlayer = NeroEventsConfig.REWARD_CRATE_MAX_STACKS_PER_PLAYER.get();
        c.rewardLedgerEnabled = NeroEventsConfig.REWARD_LEDGER_ENABLED.get();
        c.rewardLedgerMaxEntries = NeroEventsConfig.REWARD_LEDGER_MAX_ENTRIES.get();
        c.bossCreaturesRewardValuePerParticipant =
                NeroEventsConfig.BOSS_CREATURES_REWARD_VALUE_PER_PARTICIPANT.get();
        c.bossContributorMinShare = NeroEventsConfig.BOSS_CONTRIBUTOR_MIN_SHARE.get();
        // Trimmed first so stray whitespace around an otherwise valid id does not fail the parse
        // and silently fall back to the default.
        Identifier beacon =
                Identifier.tryParse(NeroEventsConfig.SUPPLY_BEACON_DEFINITION.get().trim());
        c.supplyBeaconDefinition =
                beacon != null ? beacon : DEFAULT_SUPPLY_BEACON_DEFINITION;
        c.privacyRewardLedgerRetentionDays = NeroEventsConfig.PRIVACY_REWARD_LEDGER_RETENTION_DAYS.get();
        c.privacyRewardCrateRetentionDays = NeroEventsConfig.PRIVACY_REWARD_CRATE_RETENTION_DAYS.get();
        c.privacyRetentionHardCapDays = NeroEventsConfig.PRIVACY_RETENTION_HARD_CAP_DAYS.get();
        c.privacyPurgeIntervalMinutes = NeroEventsConfig.PRIVACY_PURGE_INTERVAL_MINUTES.get();
        c.privacyExportCooldownSeconds = NeroEventsConfig.PRIVACY_EXPORT_COOLDOWN_SECONDS.get();
        c.historyMaxEntries = NeroEventsConfig.HISTORY_MAX_ENTRIES.get();
        return c;
    }

    /** The {@link ValueTable} built from the XP and item value settings. */
    public ValueTable values() {
        return new ValueTable(rewardXpValuePerPoint, rewardItemDefaultValue);
    }

    /** The effective ledger retention, clamped to the hard cap. */
    public int ledgerDays() {
        return clamp(privacyRewardLedgerRetentionDays);
    }

    /** The effective crate retention, clamped to the hard cap. */
    public int crateDays() {
        return clamp(privacyRewardCrateRetentionDays);
    }

    /** True when a configured retention had to be clamped down to the hard cap. */
    public boolean retentionClamped() {
        // Compares against the effective cap, not the raw setting: ledger 120 with a configured
        // cap of 200 is clamped, since the cap is held to 90. A value below 1 raised to 1 does not
        // count.
        return privacyRewardLedgerRetentionDays > hardCap()
                || privacyRewardCrateRetentionDays > hardCap();
    }

    public int retentionHardCapDays() {
        return hardCap();
    }

    private int hardCap() {
        // The configured cap is held between 1 and 90 days.
        return Math.max(1, Math.min(90, privacyRetentionHardCapDays));
    }

    /**
     * Floors at 1 as well as capping: crate days 14 under a cap of 7 gives 7, and ledger days 0
     * gives 1.
     */
    private int clamp(int configured) {
        return Math.min(hardCap(), Math.max(1, configured));
    }
}
