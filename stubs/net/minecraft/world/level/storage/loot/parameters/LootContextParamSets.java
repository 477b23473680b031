// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (the host is not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest");
    public static final LootContextParamSet BLOCK = new LootContextParamSet("block");

    private LootContextParamSets() { }
}
