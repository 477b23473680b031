// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (the host is not served here): a tag holding one number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
