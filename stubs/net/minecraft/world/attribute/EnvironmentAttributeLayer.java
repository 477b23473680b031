// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeLayer (the host is not served here): a step that changes an attribute's value.
package net.minecraft.world.attribute;

public interface EnvironmentAttributeLayer<T> {
    /** A layer that sees the value so far and the game tick. */
    @FunctionalInterface
    interface TimeBased<T> extends EnvironmentAttributeLayer<T> {
        T applyTimeBased(T value, int tick);
    }
}
