// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent (the host is not served here): only the members this mod calls.
package net.minecraft.client.input;

/** One typed character. */
public record CharacterEvent(int codepoint, int modifiers) {
}
