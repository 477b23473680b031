// Stand-in for Minecraft's net.minecraft.core.HolderLookup (the host is not served here): only the members this mod calls.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
