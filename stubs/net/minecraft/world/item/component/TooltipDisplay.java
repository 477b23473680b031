// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay (the host is not served here): a type in the tooltip hook's signature.
package net.minecraft.world.item.component;

public final class TooltipDisplay {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();

    private TooltipDisplay() { }
}
