// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents (the host is not served here): what a component holds, rendered to plain text.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();

    record Literal(String text) implements ComponentContents {}
}
