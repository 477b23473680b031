// Stand-in for Minecraft's net.minecraft.nbt.Tag (the host is not served here): one value of the NBT tree.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
