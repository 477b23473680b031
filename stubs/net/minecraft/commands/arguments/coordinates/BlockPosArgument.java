// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument (the host is not served here):
// three block coordinates, each an int or ~ / ~N relative to the source's block.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        Coordinates c = context.getArgument(name, Coordinates.class);
        Vec3 at = context.getSource().getPosition();
        BlockPos origin = BlockPos.containing(at.x, at.y, at.z);
        return new BlockPos(c.x + (c.relX ? origin.getX() : 0), c.y + (c.relY ? origin.getY() : 0), c.z + (c.relZ ? origin.getZ() : 0));
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int[] v = new int[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start);
                reader.read();
            }
            int from = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.read();
            String token = reader.getString().substring(from, reader.getCursor());
            // Only ~ marks a relative coordinate and its offset must be an integer, unlike
            // Minecraft, which also takes ^ local coordinates and decimal offsets after ~.
            rel[i] = token.startsWith("~");
            String number = rel[i] ? token.substring(1) : token;
            try {
                v[i] = number.isEmpty() && rel[i] ? 0 : Integer.parseInt(number);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected integer", reader.getString(), from);
            }
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }

    /** The parsed coordinates, resolved against the source in getBlockPos. */
    public record Coordinates(int x, boolean relX, int y, boolean relY, int z, boolean relZ) {}
}
