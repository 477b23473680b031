package za.co.weldedor.neroevents.war;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * The world seam of the war runtime, so the war logic can be driven by a
 * stand-in without a Minecraft world.
 */
public interface WarWorld {

    // --- snapshot reads ------------------------------------------------------

    /** Known factions. */
    Set<Identifier> factionIds();

    /** A player's faction memberships. */
    Set<Identifier> membershipOf(UUID player);

    /** A faction's display name. */
    Optional<String> displayName(Identifier faction);

    /** Online players. */
    List<UUID> onlinePlayers();

    // --- terrain -------------------------------------------------------------

    /** Surface Y at x/z, or empty when unknown. */
    OptionalInt surfaceY(int x, int z);

    /** Whether a position is air. */
    boolean isAir(BlockPos pos);

    // --- beacon blocks -------------------------------------------------------

    /** Places a beacon structure; returns whether it was placed. */
    boolean placeBeacon(BlockPos pos, UUID instanceId, int index, int colourA, int colourB, int captureTicks, int captureRadius);

    /** True when the position still holds the instance's beacon. */
    boolean holdsBeacon(BlockPos pos, UUID instanceId);

    /** Removes the beacon at a position. */
    void removeBeacon(BlockPos pos);

    /** Players near a position. */
    List<UUID> playersNear(BlockPos pos, int radius);

    // --- client presence sync ------------------------------------------------

    /** Pushes a beacon's capture state to clients. */
    void syncBeacon(BlockPos pos, int owner, int progressTicks, boolean contested, int progressSide);

    /** Plays the capture cue at a beacon. */
    void playCaptured(BlockPos pos);

    // --- reputation + chat ---------------------------------------------------

    /** Awards a war victory to a player; returns the applied reputation. */
    int awardVictory(UUID player, Identifier faction, int reputationWin);

    /** Sends one chat line to one player. */
    void tell(UUID player, String message, Object... args);
}
