// Stand-in for Minecraft's net.minecraft.commands.Commands (the host is not served here): the server's dispatcher and permission levels.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionCheck;

public class Commands {
    public static final PermissionCheck LEVEL_ALL = new PermissionCheck(0);
    public static final PermissionCheck LEVEL_MODERATORS = new PermissionCheck(1);
    public static final PermissionCheck LEVEL_GAMEMASTERS = new PermissionCheck(2);
    public static final PermissionCheck LEVEL_ADMINS = new PermissionCheck(3);
    public static final PermissionCheck LEVEL_OWNERS = new PermissionCheck(4);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static Predicate<CommandSourceStack> hasPermission(PermissionCheck check) {
        return source -> check.check(source.permissionLevel());
    }

    /** Runs one command line (a leading '/' is dropped); a parse error or a failure is reported to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
        }
    }
}
