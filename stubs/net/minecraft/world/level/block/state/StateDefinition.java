// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition (the host is not served here): a block's properties and its canonical states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final Block owner;

    private StateDefinition(Block owner, List<Property<?>> properties) { this.owner = owner; this.properties = List.copyOf(properties); }

    /** The state with each property at its first value. */
    public BlockState any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().get(0));
        return state(values);
    }

    /** The one shared state for these values, so states compare by identity as in the game. */
    BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(owner, new LinkedHashMap<>(values), this));
    }

    public static final class Builder<O, S> {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) { properties.addAll(List.of(props)); return this; }

        public StateDefinition<O, S> create() { return new StateDefinition<>(owner, properties); }
    }
}
