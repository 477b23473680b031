// Stand-in for Minecraft's net.minecraft.world.item.Items (the host is not served here): the vanilla items this mod and its data name, registered under minecraft:.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Registers a fixed set of vanilla items under the minecraft namespace and answers whether an item
 * is in a tag.
 */
public final class Items {
    private static final Map<Identifier, Set<Item>> TAGS = new HashMap<>();

    public static final Item AIR = item("air", 64);
    public static final Item BARRIER = item("barrier", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item COPPER_INGOT = item("copper_ingot", 64);
    public static final Item REDSTONE = item("redstone", 64);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item IRON_NUGGET = item("iron_nugget", 64);
    public static final Item RAW_IRON = item("raw_iron", 64);
    public static final Item GOLD_INGOT = item("gold_ingot", 64);
    public static final Item GOLD_NUGGET = item("gold_nugget", 64);
    public static final Item BREAD = item("bread", 64);
    public static final Item TORCH = item("torch", 64);
    public static final Item ARROW = item("arrow", 64);
    public static final Item IRON_AXE = item("iron_axe", 1);
    public static final Item IRON_PICKAXE = item("iron_pickaxe", 1);

    static {
        // Each tool tag holds one item here, where the game fills these tags from data packs.
        TAGS.put(Identifier.withDefaultNamespace("axes"), Set.of(IRON_AXE));
        TAGS.put(Identifier.withDefaultNamespace("pickaxes"), Set.of(IRON_PICKAXE));
    }

    private Items() { }

    private static Item item(String name, int stack) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key.identifier(), new Item(new Item.Properties().setId(key).stacksTo(stack)));
    }

    /** Built-in tool tags, then the data pack's item tags. */
    static boolean inTag(Item item, TagKey<Item> tag) {
        return TAGS.getOrDefault(tag.location(), Set.of()).contains(item) || tag.contains(BuiltInRegistries.ITEM.getKey(item));
    }
}
