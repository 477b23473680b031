// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent (the host is not served here): only the members this mod calls.
package net.minecraft.client.input;

/** A mouse button event at a GUI position; button 0 is the left button. */
public record MouseButtonEvent(double x, double y, int button) {
}
