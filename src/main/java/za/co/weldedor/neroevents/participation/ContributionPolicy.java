package za.co.weldedor.neroevents.participation;

import java.util.function.Supplier;

import za.co.weldedor.neroevents.config.NeroEventsConfig;
import za.co.weldedor.neroevents.event.ContributionTable;
import za.co.weldedor.neroevents.event.EventDefinition;

/**
 * The contribution rules: per-{@link ContributionTable.Kind} weights, the inactivity
 * decay policy, and the payout floor.
 */
public record ContributionPolicy(
    double damageWeight, double lootWeight, double objectiveWeight, double survivalWeight,
    int inactivityTicks, double decayFactor, double minWeight, double creditFloor, boolean decay,
    double floorEligibleRawShare) {

    /** The code fallback — used only when no config is bound via {@link #useConfig()}. */
    public static final ContributionPolicy DEFAULT =
        new ContributionPolicy(1.0, 25.0, 50.0, 10.0, 6000, 0.5, 0.05, 1.0, true, 0.01);

    /** the base: config-backed once bound, code-default when none is bound. */
    private static volatile Supplier<ContributionPolicy> base = () -> DEFAULT;

    /** Route {@link #fromConfig} to the {@link NeroEventsConfig}-backed base. Anything reading
     * contribution math without a bound config keeps the code defaults. */
    public static void useConfig() {
        // The field is volatile, so other threads see the swap. readConfig runs on every
        // fromConfig call, so config edits apply to the next policy built rather than being
        // cached.
        base = ContributionPolicy::readConfig;
    }

    /** The base policy, with decay turned off when the event definition's rewards disable it. */
    public static ContributionPolicy fromConfig(EventDefinition def) {
        ContributionPolicy p = base.get();
        // Decay can only be switched off here, never on. A base with decay false stays off, and a
        // null definition keeps the base setting.
        boolean decay = p.decay && (def == null || def.rewards().decay());
        // When nothing changes, the same instance is returned rather than a copy.
        return decay == p.decay ? p : p.withDecay(decay);
    }

    /**
     * Decay is always true here. The per-event opt-out is applied later by fromConfig.
     */
    static ContributionPolicy readConfig() {
        return new ContributionPolicy(
            NeroEventsConfig.CONTRIBUTION_WEIGHT_DAMAGE.get(),
            NeroEventsConfig.CONTRIBUTION_WEIGHT_LOOT.get(),
            NeroEventsConfig.CONTRIBUTION_WEIGHT_OBJECTIVE.get(),
            NeroEventsConfig.CONTRIBUTION_WEIGHT_SURVIVAL.get(),
            NeroEventsConfig.CONTRIBUTION_INACTIVITY_TICKS.get(),
            NeroEventsConfig.CONTRIBUTION_DECAY_FACTOR.get(),
            NeroEventsConfig.CONTRIBUTION_MIN_WEIGHT.get(),
            NeroEventsConfig.CONTRIBUTION_CREDIT_FLOOR.get(),
            true,
            NeroEventsConfig.REWARD_FLOOR_ELIGIBLE_RAW_SHARE.get());
    }

    public ContributionPolicy withDecay(boolean on) {
        return new ContributionPolicy(damageWeight, lootWeight, objectiveWeight, survivalWeight,
            inactivityTicks, decayFactor, minWeight, creditFloor, on, floorEligibleRawShare);
    }

    /** The weight a credit of {@code kind} contributes (amount × the kind's weight). */
    public double weightOf(ContributionTable.Kind kind, double amount) {
        // The switch covers every Kind, so adding a Kind without a weight fails to compile. A null
        // kind throws.
        double weight = switch (kind) {
            case DAMAGE -> damageWeight;
            case LOOT -> lootWeight;
            case OBJECTIVE -> objectiveWeight;
            case SURVIVAL -> survivalWeight;
        };
        // With DEFAULT, weightOf(LOOT, 1.0) = 25.0 and weightOf(DAMAGE, 8.5) = 8.5.
        return amount * weight;
    }
}
