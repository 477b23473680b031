// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes (the host is not served here): the attributes this mod grades; colours are packed ARGB, distances in blocks.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>("sky_color", 0xFF78A7FF);
    public static final EnvironmentAttribute<Integer> FOG_COLOR = new EnvironmentAttribute<>("fog_color", 0xFFC0D8FF);
    public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = new EnvironmentAttribute<>("fog_start_distance", 0f);
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = new EnvironmentAttribute<>("fog_end_distance", 192f);
    public static final EnvironmentAttribute<Float> SKY_FOG_END_DISTANCE = new EnvironmentAttribute<>("sky_fog_end_distance", 192f);
    public static final EnvironmentAttribute<Float> CLOUD_FOG_END_DISTANCE = new EnvironmentAttribute<>("cloud_fog_end_distance", 256f);

    private EnvironmentAttributes() { }
}
