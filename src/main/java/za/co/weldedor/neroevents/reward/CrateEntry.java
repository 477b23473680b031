package za.co.weldedor.neroevents.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * One payout banked in a player's crate.
 *
 * <p>Items are {@code item id → count} rather than {@code ItemStack}. {@link #items} preserves
 * the order it was given in.
 */
public record CrateEntry(
        UUID instanceId,
        Identifier definitionId,
        List<CrateEntry.Stack> items,
        long xp,
        long at
) {
    /** The largest count of a single stack. */
    public static final int MAX_STACK = 64;

    /** One banked stack: which item, how many. */
    public record Stack(Identifier item, int count) {
        public static final Codec<Stack> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Identifier.CODEC.fieldOf("item").forGetter(Stack::item),
                Codec.INT.fieldOf("count").forGetter(Stack::count)
        ).apply(inst, Stack::new));
    }

    /**
     * Items and xp may be absent and decode as empty and 0. Instance, definition and at are
     * required.
     */
    public static final Codec<CrateEntry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUIDUtil.CODEC.fieldOf("instance").forGetter(CrateEntry::instanceId),
            Identifier.CODEC.fieldOf("definition").forGetter(CrateEntry::definitionId),
            Stack.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(CrateEntry::items),
            Codec.LONG.optionalFieldOf("xp", 0L).forGetter(CrateEntry::xp),
            Codec.LONG.fieldOf("at").forGetter(CrateEntry::at)
    ).apply(inst, CrateEntry::new));

    public CrateEntry {
        // List.copyOf makes the stored list immutable and rejects a null list or null elements.
        items = List.copyOf(items);
    }

    public boolean empty() {
        // An entry with non-positive xp and no stacks counts as empty.
        return items.isEmpty() && xp <= 0;
    }

    /** Total items banked across all stacks. */
    public int itemCount() {
        // The sum is over every stack, whatever its count, and is returned as an int.
        return items.stream().mapToInt(Stack::count).sum();
    }
}
