// Stand-in for Forge's net.minecraftforge.client.ConfigScreenHandler (the host is not served here): the mod list's config button factory.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {
    private ConfigScreenHandler() {}

    /** Builds the config screen in front of {@code parent}. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {}
}
