// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput (the host is not served here):
// collects what a widget would narrate.
package net.minecraft.client.gui.narration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class NarrationElementOutput {
    public final List<Component> said = new ArrayList<>();

    public void add(Component text) {
        said.add(text);
    }
}
