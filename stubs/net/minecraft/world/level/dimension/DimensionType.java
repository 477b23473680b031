// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (the host is not served here): a dimension's kind, only ever held and tag-checked.
package net.minecraft.world.level.dimension;

public final class DimensionType {
}
