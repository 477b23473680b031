package za.co.weldedor.neroevents.war;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * The two-team model of a war: two pinned factions, with everyone else NEUTRAL.
 * A player's side is classified once from faction membership and then frozen
 * for the rest of the war.
 */
public final class WarSides {

    /** Which team a player is on for this war. NEUTRAL is everyone not on a war faction. */
    public enum Side {
        A, B, NEUTRAL;

        public Side opponent() {
            // NEUTRAL has no opponent and maps to itself.
            return this == A ? B : this == B ? A : NEUTRAL;
        }
    }

    private final Identifier factionA;
    private final Identifier factionB;
    /**
     * A concurrent map, so putIfAbsent can settle two threads classifying the same player at once.
     */
    private final Map<UUID, Side> frozen = new ConcurrentHashMap<>();

    public WarSides(Identifier factionA, Identifier factionB) {
        this.factionA = factionA;
        this.factionB = factionB;
    }

    public Identifier factionA() { return factionA; }
    public Identifier factionB() { return factionB; }

    /** The pinned faction for a side, empty for NEUTRAL. */
    public Optional<Identifier> faction(Side side) {
        return side == Side.A ? Optional.of(factionA) : side == Side.B ? Optional.of(factionB) : Optional.empty();
    }

    /**
     * The player's frozen side, classifying and freezing it on first sight.
     * A failing or null membership lookup classifies as NEUTRAL. If two threads
     * race, the first value stored wins and is returned to both.
     */
    public Side sideOf(UUID player, Function<UUID, Set<Identifier>> membership) {
        Side cached = frozen.get(player);
        if (cached != null) return cached;
        Set<Identifier> factions;
        try {
            factions = membership.apply(player);
        } catch (RuntimeException | LinkageError ignored) {
            // A failed lookup freezes the player as NEUTRAL for the rest of the war, even if a
            // later lookup would succeed, unless forget is called.
            factions = Set.of();
        }
        Side side = classify(factions == null ? Set.of() : factions);
        Side raced = frozen.putIfAbsent(player, side);
        return raced == null ? side : raced;
    }

    /** The frozen side, or empty for a player not yet classified. */
    public Optional<Side> frozenSide(UUID player) {
        return Optional.ofNullable(frozen.get(player));
    }

    /** Drops a player's frozen assignment. */
    public void forget(UUID player) {
        // After forget, the next sideOf call classifies the player again from current membership.
        if (player != null) frozen.remove(player);
    }

    /** True when the player holds a frozen side. */
    public boolean holds(UUID player) {
        return player != null && frozen.containsKey(player);
    }

    /** A or B when exactly one pinned faction is in the set, NEUTRAL otherwise. */
    private Side classify(Set<Identifier> factions) {
        boolean inA = factions.contains(factionA);
        boolean inB = factions.contains(factionB);
        // Membership in both pinned factions, or in neither, gives NEUTRAL. If factionA equals
        // factionB, every player is NEUTRAL.
        if (inA == inB) return Side.NEUTRAL;
        return inA ? Side.A : Side.B;
    }
}
