/*
 * Maps a numeric permission level to one of the game's permission checks and returns it as a
 * predicate for gating commands.
 */
package za.co.weldedor.neroevents.compat.mc;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.permissions.PermissionCheck;

/** Builds permission-level predicates for commands. */
public final class PermissionCompat {
    private PermissionCompat() {}

    public static Predicate<CommandSourceStack> level(int level) {
        PermissionCheck check = switch (level) {
            case 0 -> Commands.LEVEL_ALL;
            case 1 -> Commands.LEVEL_MODERATORS;
            case 2 -> Commands.LEVEL_GAMEMASTERS;
            case 3 -> Commands.LEVEL_ADMINS;
            // Any level outside 0 to 3 lands here, so level(-1) and level(7) both require owner
            // permission.
            default -> Commands.LEVEL_OWNERS;
        };
        return Commands.hasPermission(check);
    }
}
