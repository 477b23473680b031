// Stand-in for Minecraft's net.minecraft.world.InteractionResult (the host is not served here): the outcomes this mod returns and compares.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
