// Stand-in for Minecraft's net.minecraft.nbt.IntTag (the host is not served here): a int tag.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public Number box() {
        return value;
    }

    public IntTag copy() {
        return this;
    }
}
