// Stand-in for Minecraft's net.minecraft.nbt.StringTag (the host is not served here): a string tag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public StringTag copy() {
        return this;
    }
}
