// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (the host is not served here): a byte tag.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public Number box() {
        return value;
    }

    public ByteTag copy() {
        return this;
    }
}
