// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute (the host is not served here): a named look-of-the-world value (sky colour, fog distance) with its default.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<T> {
    private final String name;
    private final T defaultValue;

    EnvironmentAttribute(String name, T defaultValue) { this.name = name; this.defaultValue = defaultValue; }

    public T defaultValue() { return defaultValue; }

    @Override public String toString() { return name; }
}
