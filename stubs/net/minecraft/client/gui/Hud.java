// Stand-in for Minecraft's net.minecraft.client.gui.Hud (the host is not served here): only the members this mod calls.
package net.minecraft.client.gui;

/** Whether the in-game HUD is shown (the hide-GUI toggle). */
public class Hud {
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }
}
