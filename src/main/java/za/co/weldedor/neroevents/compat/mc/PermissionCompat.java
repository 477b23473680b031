package za.co.weldedor.neroevents.compat.mc;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;

/** Builds permission-level predicates for commands. */
public final class PermissionCompat {
    private PermissionCompat() {}

    /**
     * The level is captured; each command source is checked per predicate test.
     */
    public static Predicate<CommandSourceStack> level(int level) {
        return source -> source.hasPermission(level);
    }
}
