// Stand-in for Minecraft's loot context parameter set (the host is not served here): the kind of roll (chest, entity, ...).
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSet {
    private final String name;

    LootContextParamSet(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
