// Stand-in for Minecraft's net.minecraft.nbt.LongTag (the host is not served here): a long tag.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public Number box() {
        return value;
    }

    public LongTag copy() {
        return this;
    }
}
