// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags (the host is not served here): only the members this mod calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet();

    private FeatureFlags() { }
}
