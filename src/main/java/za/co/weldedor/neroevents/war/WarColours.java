package za.co.weldedor.neroevents.war;

import net.minecraft.resources.Identifier;

/**
 * A stable colour per faction, for war beacons: the same id always gives the same colour, on any
 * server and after a restart, so resumed beacons match the ones already placed. Server-safe.
 */
public final class WarColours {

    /** Twelve well-separated hues, RGB; none is the unbound beacon's 0xB388FF. */
    private static final int[] PALETTE = {
            0xE53935, 0x1E88E5, 0xFDD835, 0x43A047, 0xFB8C00, 0x00ACC1,
            0xD81B60, 0x7CB342, 0x5E35B1, 0xF4511E, 0x00897B, 0xC0CA33
    };

    private WarColours() {}

    /** The faction's colour, 0xRRGGBB. String hashing is specified by the language, so it never drifts. */
    public static int of(Identifier faction) {
        return PALETTE[Math.floorMod(faction.toString().hashCode(), PALETTE.length)];
    }
}
