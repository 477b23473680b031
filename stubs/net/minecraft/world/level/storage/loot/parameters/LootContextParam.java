// Stand-in for Minecraft's loot context parameter key (the host is not served here): a named, typed value handed to a loot roll.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParam<T> {
    private final String name;

    LootContextParam(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
