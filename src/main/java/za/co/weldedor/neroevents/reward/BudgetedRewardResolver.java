package za.co.weldedor.neroevents.reward;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.economy.EconomyOutcome;
import za.co.weldedor.neroevents.event.EventCategory;
import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.event.RewardSpec;
import za.co.weldedor.neroevents.event.reward.RewardResolver;
import za.co.weldedor.neroevents.history.EventHistoryState;
import za.co.weldedor.neroevents.participation.ParticipationService;
import za.co.weldedor.neroevents.privacy.PrivacyOptOuts;
import za.co.weldedor.neroevents.progression.Milestones;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Splits an event's rewards among the participants and pays them out, in the persisted
 * contribution rank order.
 *
 * <p>Budget order: apply {@code payOnExpiry}, then charge the external reward source for a
 * defeated boss, apply the proportional budget, then split per the {@code RewardSpec}.
 *
 * <p>Delivery order per recipient: pay currency, add XP, add crate stacks, adjust reputation.
 * Every failure is contained: the recipient loses only what could not be delivered and delivery
 * continues with the rest.
 */
public final class BudgetedRewardResolver implements RewardResolver {
    /** Fixed-point scale for the budget factor, in parts per million. */
    private static final long SCALE = 1_000_000L;

    private final Supplier<RewardConfig> config;
    private final RewardSinks sinks;
    private final Supplier<RewardLedgerState> ledger;
    private final RewardCrates crates;
    private final Supplier<EventHistoryState> history;
    private final Supplier<PrivacyOptOuts> optOuts;
    private final Supplier<Milestones> milestones;
    private final ParticipationService participation;
    private final LongSupplier wallClock;

    /** Receives a contained payout failure. */
    @FunctionalInterface
    public interface FailureSink {
        /** A payout step faulted; delivery continues with the rest of the outcome. */
        void capture(Throwable failure, String operation);
    }

    /** A translation key passed as a chat argument. */
    public record Translatable(String key) {}

    /**
     * By default failures go to telemetry under the "rewards" area, tagged with the operation
     * name.
     */
    private FailureSink failures = (failure, operation) -> NeroEventsTelemetry.captureHandledException(failure,
            "rewards", operation);

    public BudgetedRewardResolver(final Supplier<RewardConfig> config, final RewardSinks sinks,
            final Supplier<RewardLedgerState> ledger, final RewardCrates crates,
            final Supplier<EventHistoryState> history, final Supplier<PrivacyOptOuts> optOuts,
            final Supplier<Milestones> milestones, final ParticipationService participation,
            final LongSupplier wallClock) {
        this.config = config;
        this.sinks = sinks;
        this.ledger = ledger;
        this.crates = crates;
        this.history = history;
        this.optOuts = optOuts;
        this.milestones = milestones;
        this.participation = participation;
        this.wallClock = wallClock;
    }

    /** Routes contained payout failures to a different sink. */
    public void failures(final FailureSink sink) {
        // This replaces the sink for every later payout step, including the guard calls.
        this.failures = sink;
    }

    /** The crates this resolver fills. */
    public RewardCrates crates() { return crates; }

    @Override
    public long remainingDailyBudget(final long nowEpochMillis) {
        // The cap is read from the current config on each call, so a config change applies to the
        // current day at once.
        return history.get().budget(nowEpochMillis).remaining(config.get().rewardBudgetPerDay);
    }

    @Override
    public void forget(final UUID player) {
        // only the player's session crate state is dropped
        crates.forgetSession(player);
    }

    @Override
    public boolean holds(final UUID player) {
        return crates.holdsSession(player);
    }

    /** One recipient's accumulating grant, merged by kind. */
    private static final class Grant {
        final RewardShare share;
        // each currency line keeps its own source index for the idempotency key
        final List<long[]> currency = new ArrayList<>();
        long xp;
        final Map<Identifier, Integer> items = new LinkedHashMap<>();
        /** The value per item, captured at grant time. */
        final Map<Identifier, Long> itemValue = new LinkedHashMap<>();
        final List<RewardLine.Reputation> reputation = new ArrayList<>();

        Grant(final RewardShare share) {
            this.share = share;
        }

        boolean empty() {
            return currency.isEmpty() && xp <= 0 && items.isEmpty() && reputation.isEmpty();
        }
    }

    @Override
    public RewardOutcome resolve(final EventInstance instance) {
        final RewardConfig cfg = config.get();
        final EventDefinition def = instance.definition();
        final RewardSpec spec = def.rewards();
        final EventOutcome outcome = instance.outcome();
        final EventCategory category = def.category();
        // Rank order comes from the persisted contributions; shares, bonus ranks and the
        // idempotency keys all depend on it.
        final List<RewardShare> ranked = instance.contributions().ranked();
        final int credited = ranked.size();
        final long now = wallClock.getAsLong();

        // Expired events pay only when the spec opts in. Any other outcome is charged but pays
        // nothing.
        final boolean payable = outcome == EventOutcome.SUCCESS || outcome == EventOutcome.ENDED
                || (outcome == EventOutcome.EXPIRED && spec.payOnExpiry());

        // Raid and invasion milestones are recorded on success even when nothing ends up payable.
        if ((category == EventCategory.RAID || category == EventCategory.INVASION)
                && outcome == EventOutcome.SUCCESS) {
            for (final RewardShare share : ranked) {
                guard("milestones", () -> milestones.get().recordRaidRepelled(share.player()));
            }
        }

        // A defeated boss charges its external creature reward value against the daily budget.
        long charged = 0;
        if (category == EventCategory.BOSS && outcome == EventOutcome.SUCCESS) {
            if (credited == 0) {
                // Returns before any milestone or budget charge, so an escaped boss costs nothing.
                return RewardOutcome.escapedOutcome(); // a boss with no one credited: escaped
            }
            // Converts a fraction to parts per million. For example, 0.1 becomes 100_000.
            final long minPpm = Math.round(cfg.bossContributorMinShare * SCALE);
            // contributors at or above the minimum share count toward the milestone
            for (final RewardShare share : ranked) {
                if (share.sharePpm() >= minPpm) {
                    guard("milestones", () -> milestones.get().recordBossContributor(share.player()));
                }
            }
            guard("milestones", () -> milestones.get().fireBossDefeated(def.id()));
            // For example, 50 per participant × 4 credited is 200, charged before the pool is
            // sized. It therefore lowers the remaining budget for this same event.
            final long external = cfg.bossCreaturesRewardValuePerParticipant * credited;
            if (external > 0) {
                guard("history", () -> history.get().charge(now, external));
                charged = external;
            }
        }

        final List<RewardLine> main = new ArrayList<>();
        for (final RewardSpec.RewardLine line : spec.lines()) {
            main.add(RewardLine.of(line));
        }
        final List<RewardLine> bonus = new ArrayList<>();
        for (final RewardSpec.RewardLine line : spec.topBonus()) {
            bonus.add(RewardLine.of(line));
        }
        // The boss charge above still stands in the returned outcome even when nothing is paid.
        if (!payable || credited == 0 || (main.isEmpty() && bonus.isEmpty())) {
            return RewardOutcome.charged(credited, charged, false);
        }

        final ValueTable values = cfg.values();
        final long remaining = history.get().budget(now).remaining(cfg.rewardBudgetPerDay);
        final List<RewardLine> all = new ArrayList<>(main);
        all.addAll(bonus);
        final long total = values.total(all);
        // For example, budget 600, total 1000 and remaining 400 give a pool of 400.
        final long pool = Math.min(spec.budget(), Math.min(total, remaining));
        // With a cap of 0 the remaining budget is always 0, so rewarded events end here without a
        // broadcast.
        if (remaining == 0 && total > 0) {
            // the daily budget is spent for this UTC day
            if (cfg.rewardBudgetPerDay > 0) {
                guard("history", () -> sinks.broadcast(instance.view(instance.phaseSince()),
                        "announce.neroevents.budget_exhausted"));
            }
            return RewardOutcome.charged(credited, charged, true);
        }
        // For example, pool 400 and total 1000 give 400_000, so every line is scaled to 40%. A
        // zero total gives a factor of 0.
        final long factorPpm = total == 0 ? 0 : RewardSplit.mulDiv(pool, SCALE, total);

        final List<RewardShare> shares = RewardSplit.shares(ranked, spec.minShareFraction(),
                spec.split() == RewardSpec.Split.EQUAL);
        final Map<UUID, Grant> grants = new LinkedHashMap<>();
        for (final RewardShare share : shares) {
            grants.put(share.player(), new Grant(share));
        }

        int currencyLines = 0;
        for (int i = 0; i < main.size(); i++) {
            final RewardLine line = main.get(i);
            // Reputation lines are not scaled by the budget. Every floor-eligible share gets the
            // full line.
            if (line instanceof RewardLine.Reputation rep) {
                for (final RewardShare share : shares) {
                    if (share.floorEligible()) {
                        grants.get(share.player()).reputation.add(rep);
                    }
                }
                continue;
            }
            final long linePool = scaled(line, factorPpm);
            // amounts[j] belongs to shares.get(j); the two lists must stay aligned.
            final long[] amounts = RewardSplit.amounts(linePool, shares);
            if (line instanceof RewardLine.Currency) {
                currencyLines++;
            }
            for (int j = 0; j < shares.size(); j++) {
                // The main-line index i becomes part of the currency idempotency key.
                add(grants.get(shares.get(j).player()), line, amounts[j], i, values);
            }
        }
        for (int i = 0; i < bonus.size(); i++) {
            final RewardLine line = bonus.get(i);
            final int rank = line.rank();
            // Ranks are 1-based. A bonus for a rank beyond the recipient count is dropped, not
            // redistributed.
            if (rank < 1 || rank > shares.size()) {
                continue;
            }
            final Grant grant = grants.get(shares.get(rank - 1).player());
            if (line instanceof RewardLine.Reputation rep) {
                grant.reputation.add(rep);
                continue;
            }
            if (line instanceof RewardLine.Currency) {
                currencyLines++;
            }
            // a ranked bonus goes whole to the player at that rank, scaled by the budget factor
            add(grant, line, scaled(line, factorPpm), main.size() + i, values);
        }

        final boolean economy = sinks.economyActive();
        if (!economy && currencyLines > 0) {
            NeroEventsCommon.LOGGER.info(
                    "[NeroEvents] {} {}: {} currency line(s) skipped — NeroEconomy not installed",
                    def.id(), instance.shortId(), currencyLines);
        }

        final Delivery totals = new Delivery();
        final Map<UUID, RewardSummary> summaries = new LinkedHashMap<>();
        boolean reputationNoted = false;
        for (final Grant grant : grants.values()) {
            // An empty grant writes no ledger row, no session mark and no summary.
            if (grant.empty()) {
                continue;
            }
            if (!grant.reputation.isEmpty() && !sinks.reputationAvailable() && !reputationNoted) {
                // reputation lines are skipped and logged once rather than failing the whole event
                reputationNoted = true;
                NeroEventsCommon.LOGGER.debug("[NeroEvents] {} {}: reputation lines skipped: no real provider",
                        def.id(), instance.shortId());
            }
            final RewardSummary summary =
                    deliver(instance, def, grant, cfg, values, shares.size(), economy, now, totals);
            if (summary != null) {
                // recipients already paid return no summary
                summaries.put(grant.share.player(), summary);
            }
        }

        // The daily budget is charged once for the whole outcome, item value and XP included.
        final long paid = totals.value + values.xpValue(totals.xp);
        guard("history", () -> history.get().charge(now, paid));

        // The total charge includes the boss's external value charged earlier.
        final RewardOutcome result = new RewardOutcome(pool, factorPpm, summaries, charged + paid,
                totals.currency, totals.xp, totals.stacks, !economy && currencyLines > 0,
                totals.refused, totals.duplicates, false, false, credited);
        if (!summaries.isEmpty()) {
            final EventView view = instance.view(instance.phaseSince());
            // published after the budget charge; a failing subscriber is contained
            guard("listener", () -> RewardEvents.publish(new RewardEvents.RewardedBatch(view, summaries)));
        }
        return result;
    }

    /** The shared budget factor applied to one line's amount. */
    private static long scaled(final RewardLine line, final long factorPpm) {
        if (line instanceof RewardLine.Currency c) {
            return RewardSplit.mulDiv(c.amount(), factorPpm, SCALE);
        }
        if (line instanceof RewardLine.Xp x) {
            return RewardSplit.mulDiv(x.amount(), factorPpm, SCALE);
        }
        if (line instanceof RewardLine.Item i) {
            return RewardSplit.mulDiv(i.count(), factorPpm, SCALE);
        }
        // Reputation and any other line kind have no scalable amount.
        return 0;
    }

    /** Accumulates a line's share into the recipient's grant — same kinds merge. */
    private static void add(final Grant grant, final RewardLine line, final long amount, final int lineIndex,
            final ValueTable values) {
        // A line that scales or splits to zero adds nothing, and a grant with no other lines stays
        // empty.
        if (amount <= 0) {
            return;
        }
        if (line instanceof RewardLine.Currency) {
            grant.currency.add(new long[] { amount, lineIndex });
        } else if (line instanceof RewardLine.Xp) {
            grant.xp += amount;
        } else if (line instanceof RewardLine.Item i) {
            // Each line's count is clamped to int range before being merged into the item total.
            grant.items.merge(i.item(), (int) Math.min(Integer.MAX_VALUE, amount), Integer::sum);
            // The first line's value for an item is kept for all later lines of that item.
            grant.itemValue.putIfAbsent(i.item(), values.itemValue(i));
        } else if (line instanceof RewardLine.Reputation r) {
            grant.reputation.add(r);
        }
    }

    /** Mutable accumulator for one outcome's delivery totals. */
    private static final class Delivery {
        long value;
        long currency;
        long xp;
        int stacks;
        int refused;
        int duplicates;
    }

    /**
     * Delivers one recipient's grant. Returns the recipient's summary, or {@code null} when they
     * were already paid for this instance.
     */
    private RewardSummary deliver(final EventInstance instance, final EventDefinition def, final Grant grant,
            final RewardConfig cfg, final ValueTable values, final int participantCount,
            final boolean economy, final long now, final Delivery totals) {
        final UUID player = grant.share.player();
        final UUID instanceId = instance.id();
        // a missing opt-out provider means no one is opted out
        final PrivacyOptOuts outs = optOuts.get();
        // The opt-out provider is read once per recipient.
        final boolean optedOut = outs != null && outs.isOptedOut(player);
        final boolean ledgerMode = cfg.rewardLedgerEnabled && !optedOut;
        final RewardLedgerState rows = ledger.get();
        // The duplicate check runs before anything is recorded or paid, so a recipient is paid at
        // most once per instance.
        if ((rows != null && rows.hasPaid(player, instanceId))
                || participation.paidThisSession(instanceId, player)) {
            // already paid, by ledger row or within this session
            totals.duplicates++;
            return null;
        }
        // The planned row is recorded before delivery and amended afterwards with what was
        // actually delivered.
        final RewardSummary planned = new RewardSummary(0, 0, 0, 0, 0, false, grant.share.rank(),
                participantCount, grant.share.sharePpm());
        RewardLedgerEntry row = null;
        if (cfg.rewardLedgerEnabled && rows != null) {
            try {
                // The row starts with zero totals. If delivery stops part-way, the row shows no
                // payout rather than one that never happened.
                row = rows.record(new RewardLedgerEntry(
                        ledgerMode ? Optional.of(player) : Optional.empty(), instanceId, def.id(),
                        ledgerMode ? planned : planned.anonymised(), now), cfg.rewardLedgerMaxEntries);
            } catch (RuntimeException | LinkageError failure) {
                failures.capture(failure, "ledger");
            }
        }
        // In ledger mode the ledger row is the duplicate guard. Otherwise, including for opted-out
        // players, the session mark is.
        if (!ledgerMode) {
            // the session guard when the ledger does not record the player
            participation.markPaid(instanceId, player);
        }

        long currencyPaid = 0;
        boolean currencySkipped = false;
        for (final long[] line : grant.currency) {
            if (!economy) {
                currencySkipped = true;
                continue;
            }
            // idempotency key per reward line and rank
            final String key = "ev:" + instance.shortId() + ":" + line[1] + ":" + grant.share.rank();
            try {
                final EconomyOutcome result = sinks.payCurrency(player, line[0], key);
                if (result.ok()) {
                    currencyPaid += line[0];
                } else if (result.absent()) {
                    // no account on the economy side: treated as skipped
                    currencySkipped = true;
                } else {
                    // refused by the economy: counted and told to the player
                    totals.refused++;
                    sinks.tell(player, "reward.neroevents.currency_refused",
                            new Translatable(result.translationKey()));
                }
            } catch (RuntimeException | LinkageError failure) {
                // a faulted line pays nothing; the rest of delivery continues
                failures.capture(failure, "pay_currency");
            }
        }

        if (currencySkipped) {
            // The player is told at most once, however many currency lines were skipped.
            sinks.tell(player, "reward.neroevents.currency_skipped");
        }

        // XP the sink could not give goes to the crate instead.
        long xpGranted = 0;
        long crateXp = 0;
        if (grant.xp > 0) {
            try {
                // If the sink declines, the XP goes to the crate. If the call throws, the XP is
                // neither granted nor crated.
                if (sinks.giveXp(player, grant.xp)) {
                    xpGranted += grant.xp;
                } else {
                    crateXp = grant.xp;
                }
            } catch (RuntimeException | LinkageError failure) {
                failures.capture(failure, "give_xp");
            }
        }

        int stacks = 0;
        int itemCount = 0;
        long itemsValue = 0;
        if (!grant.items.isEmpty() || crateXp > 0) {
            // items and undelivered XP go to the crate
            final List<CrateEntry.Stack> incoming = new ArrayList<>();
            grant.items.forEach((item, count) -> incoming.add(new CrateEntry.Stack(item, count)));
            try {
                final RewardCrates.Admission admission = crates.add(player, instanceId, def.id(), incoming,
                        crateXp, now, optedOut, cfg.rewardCrateMaxStacksPerPlayer);
                // This runs only when crates.add returns. A failed add grants no crate XP.
                xpGranted += crateXp; // crate XP counts as granted once stored
                for (final CrateEntry.Stack stack : admission.stored()) {
                    stacks++;
                    itemCount += stack.count();
                    // Only stored stacks are valued. Items without a captured value fall back to
                    // the table default.
                    itemsValue += stack.count() * grant.itemValue.getOrDefault(stack.item(),
                            values.itemDefaultValue());
                }
                if (admission.forfeitedStacks() > 0) {
                    NeroEventsCommon.LOGGER.debug("[NeroEvents] {}: {} reward stack(s) forfeited at the crate cap",
                            instance.shortId(), admission.forfeitedStacks());
                    sinks.tell(player, "reward.neroevents.crate_full");
                }
                if (optedOut && crates.firstSessionNotice(player)) {
                    // opted-out players are told once that their crate is session-only
                    sinks.tell(player, "reward.neroevents.crate_session_only");
                }
            } catch (RuntimeException | LinkageError failure) {
                failures.capture(failure, "crate_add");
            }
        }

        int reputationLines = 0;
        for (final RewardLine.Reputation rep : grant.reputation) {
            // Without a provider no reputation line is applied for this recipient.
            if (!sinks.reputationAvailable()) {
                break;
            }
            // the per-event cap clamps the magnitude of each delta
            final int cap = Math.max(1, cfg.rewardReputationMaxDeltaPerEvent);
            final int delta = Integer.signum(rep.delta()) * Math.min(Math.abs(rep.delta()), cap);
            // A zero delta is skipped.
            if (delta == 0) {
                continue;
            }
            try {
                if (sinks.adjustReputation(player, rep.faction(), delta)) {
                    reputationLines++;
                }
            } catch (RuntimeException | LinkageError failure) {
                failures.capture(failure, "reputation");
            }
        }

        final RewardSummary actual = new RewardSummary(currencyPaid, xpGranted, stacks, itemCount,
                reputationLines, currencySkipped, grant.share.rank(), participantCount,
                grant.share.sharePpm());
        if (row != null && rows != null) {
            try {
                // records what was actually delivered, anonymised unless in ledger mode
                rows.amend(row, ledgerMode ? actual : actual.anonymised());
            } catch (RuntimeException | LinkageError failure) {
                failures.capture(failure, "ledger");
            }
        }

        // Totals gather only what was delivered; they feed the single budget charge.
        totals.value += currencyPaid + itemsValue;
        totals.currency += currencyPaid;
        totals.xp += xpGranted;
        totals.stacks += stacks;

        // The summary message goes only to online players, but the summary is still returned and
        // published.
        if (sinks.isOnline(player)) {
            sinks.tell(player, "reward.neroevents.summary", currencyPaid, xpGranted, stacks,
                    new Translatable(def.display().title()), grant.share.rank(), participantCount);
        }
        return actual;
    }

    /**
     * Contains a failing step so the caller continues. Errors other than these two kinds still
     * propagate.
     */
    private void guard(final String operation, final Runnable body) {
        try {
            body.run();
        } catch (RuntimeException | LinkageError failure) {
            failures.capture(failure, operation);
        }
    }
}
