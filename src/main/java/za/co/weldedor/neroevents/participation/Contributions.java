package za.co.weldedor.neroevents.participation;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.ContributionTable;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.event.PayloadContext;
import za.co.weldedor.neroevents.event.ServerPayloadContext;
import za.co.weldedor.neroevents.progression.Milestones;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * The real-action call points for an instance's {@link ContributionTable}: damage, loot,
 * objective, survival and supply claims.
 *
 * <p>Each method folds in the guards common to every kind — an {@code ACTIVE} instance and a
 * non-spectator player actually online — before any weight moves.
 */
public final class Contributions {
    private Contributions() {}

    /** The instance must exist and be ACTIVE — the credit guard shared by every call point. */
    private static boolean active(PayloadContext ctx) {
        // A null context fails every call point, so each one returns 0 or false instead of
        // throwing.
        return ctx != null && ctx.instance().phase() == EventPhase.ACTIVE;
    }

    /** The live server behind a server payload context, else {@code null}. */
    @Nullable
    private static MinecraftServer server(PayloadContext ctx) {
        // Non-server contexts give null, and attributable(null, ...) is false, so nothing is
        // credited outside a ServerPayloadContext.
        return ctx instanceof ServerPayloadContext s ? s.server() : null;
    }

    // ---------------------------------------------------------------------------------------
    // Per-kind call points
    // ---------------------------------------------------------------------------------------

    /**
     * Damage: credits {@code amount} to the source's entity when it is an attributable player.
     *
     * @return the weight gained; {@code 0} when nothing credited
     */
    public static double creditDamage(PayloadContext ctx, DamageSource source, float amount) {
        // !(amount > 0f) rejects NaN as well as zero and negatives.
        if (!active(ctx) || source == null || !(amount > 0f)) {
            return 0.0;
        }
        Entity attacker = source.getEntity();
        if (!attributable(server(ctx), attacker)) {
            return 0.0;
        }
        UUID id = attacker.getUUID();
        // The gain is measured as the before/after difference in thousandths. So it is 0 when the
        // table ignores the credit, and it already includes the kind weight: 4.0 damage at weight
        // 1.0 returns 4.0.
        long before = ctx.contributions().weightMilli(id);
        ctx.contributions().credit(id, ContributionTable.Kind.DAMAGE, amount);
        return (ctx.contributions().weightMilli(id) - before) / 1000.0;
    }

    /**
     * Loot: keyed once on the claimer per {@code onceKey}, so re-claims of the same key add
     * nothing.
     */
    public static boolean creditLoot(PayloadContext ctx, ServerPlayer player, String onceKey) {
        if (!active(ctx) || !attributable(server(ctx), player)) {
            return false;
        }
        return ctx.contributions().creditOnce(
            player.getUUID(), ContributionTable.Kind.LOOT, onceKey, 1.0);
    }

    /** Objective: one capture tick's share of the capture bar, in (0, 1], for the player. */
    public static void creditObjective(PayloadContext ctx, ServerPlayer player, double captureFraction) {
        // !(x > 0.0) also rejects NaN. Fractions above 1 are dropped, not clamped.
        if (!active(ctx) || !(captureFraction > 0.0) || captureFraction > 1.0
            || !attributable(server(ctx), player)) {
            return;
        }
        ctx.contributions().credit(player.getUUID(), ContributionTable.Kind.OBJECTIVE, captureFraction);
    }

    /**
     * Survival: one credit per wave, keyed {@code "wave:" + waveIndex}, so a player earns
     * survival at most once per wave.
     */
    public static boolean creditSurvival(PayloadContext ctx, ServerPlayer player, int waveIndex) {
        if (!active(ctx) || !attributable(server(ctx), player)) {
            return false;
        }
        return ctx.contributions().creditOnce(
            player.getUUID(), ContributionTable.Kind.SURVIVAL, "wave:" + waveIndex, 1.0);
    }

    /**
     * Supply claim: credited once per pod as LOOT with flat amount 1, then recorded as a
     * supply-claimed milestone. A milestone fault is reported to telemetry and never fails
     * the claim.
     */
    public static boolean creditSupplyClaim(PayloadContext ctx, ServerPlayer player, UUID podUuid) {
        if (!active(ctx) || !attributable(server(ctx), player)) {
            return false;
        }
        return creditSupplyClaim(ctx, player.getUUID(), podUuid,
            Milestones.forServer(server(ctx)));
    }

    /** {@link #creditSupplyClaim(PayloadContext, ServerPlayer, UUID)} without the player
     *  guard, with the milestones injected. */
    public static boolean creditSupplyClaim(PayloadContext ctx, UUID player, UUID podUuid,
                                            Milestones milestones) {
        // This overload skips the attributable check, so the caller must already have vetted the
        // player.
        if (!active(ctx) || player == null || podUuid == null) {
            return false;
        }
        // The "pod:" key lets each player claim a given pod once, and the milestone is recorded
        // only on the claim that actually credited.
        if (!ctx.contributions().creditOnce(
                player, ContributionTable.Kind.LOOT, "pod:" + podUuid, 1.0)) {
            return false;
        }
        try {
            milestones.recordSupplyClaimed(player);
        } catch (RuntimeException | LinkageError failure) {
            NeroEventsTelemetry.captureHandledException(failure, "participation", "supply_claimed");
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Guards
    // ---------------------------------------------------------------------------------------

    /**
     * True when {@code entity} is an ONLINE, non-spectator player registered in the server's
     * player list.
     */
    public static boolean attributable(@Nullable MinecraftServer server, @Nullable Entity entity) {
        // The identity comparison rejects a ServerPlayer reference that is no longer the object
        // held in the player list for that UUID.
        return server != null && entity instanceof ServerPlayer player
            && server.getPlayerList().getPlayer(player.getUUID()) == player
            && !player.isSpectator();
    }
}
