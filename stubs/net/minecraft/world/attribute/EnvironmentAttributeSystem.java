// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem (the host is not served here): each attribute's default run through its layers in the order added.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer.TimeBased<?>>> layers;

    private EnvironmentAttributeSystem(Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer.TimeBased<?>>> layers) { this.layers = layers; }

    public static Builder builder() { return new Builder(); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, int tick) {
        T value = attribute.defaultValue();
        for (EnvironmentAttributeLayer.TimeBased<?> layer : layers.getOrDefault(attribute, List.of()))
            value = ((EnvironmentAttributeLayer.TimeBased<T>) layer).applyTimeBased(value, tick);
        return value;
    }

    public static final class Builder {
        private final Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer.TimeBased<?>>> layers = new LinkedHashMap<>();

        public <T> Builder addTimeBasedLayer(EnvironmentAttribute<T> attribute, EnvironmentAttributeLayer.TimeBased<T> layer) {
            layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(layer);
            return this;
        }

        public EnvironmentAttributeSystem build() { return new EnvironmentAttributeSystem(layers); }
    }
}
