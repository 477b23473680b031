// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet (the host is not served here): the feature set a menu type is enabled in.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    FeatureFlagSet() { }
}
