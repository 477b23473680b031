// Stand-in for Minecraft's net.minecraft.ChatFormatting (the host is not served here): only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    GRAY
}
