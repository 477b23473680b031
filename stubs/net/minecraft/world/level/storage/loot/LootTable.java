// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable (the host is not served here): a data-pack loot table in its
// plain form: pools with a roll count (a number or {min, max}) and weighted item entries, each with a count (a "count" field or a set_count function).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private record Range(int min, int max) {
        int roll(Random r) { return max <= min ? min : min + r.nextInt(max - min + 1); }
    }
    /** An entry; a null item is an "empty" entry that rolls nothing. */
    private record Entry(Item item, int weight, Range count) { }
    private record Pool(Range rolls, List<Entry> entries) { }

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) { this.pools = pools; }

    /** Reads a table from its JSON file; entries naming unknown items are left out. */
    public static LootTable read(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        List<Pool> pools = new ArrayList<>();
        if (root.has("pools")) {
            for (JsonElement p : root.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                    String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
                    if (type.endsWith("empty")) {
                        entries.add(new Entry(null, weight, new Range(0, 0)));
                        continue;
                    }
                    Identifier id = Identifier.tryParse(entry.get("name").getAsString());
                    Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                    if (item == null) continue;
                    Range count = entry.has("count") ? range(entry.get("count")) : new Range(1, 1);
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            JsonObject fn = f.getAsJsonObject();
                            if (fn.get("function").getAsString().endsWith("set_count")) count = range(fn.get("count"));
                        }
                    }
                    entries.add(new Entry(item, weight, count));
                }
                pools.add(new Pool(pool.has("rolls") ? range(pool.get("rolls")) : new Range(1, 1), entries));
            }
        }
        return new LootTable(pools);
    }

    private static Range range(JsonElement e) {
        if (e.isJsonPrimitive()) return new Range(e.getAsInt(), e.getAsInt());
        JsonObject o = e.getAsJsonObject();
        return new Range((int) Math.floor(o.get("min").getAsDouble()), (int) Math.floor(o.get("max").getAsDouble()));
    }

    /** Rolls every pool with a generator seeded by {@code seed}, so a seed always gives the same stacks. */
    public List<ItemStack> getRandomItems(LootParams params, long seed) {
        Random random = new Random(seed);
        List<ItemStack> out = new ArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries.stream().mapToInt(Entry::weight).sum();
            for (int n = pool.rolls.roll(random); n > 0 && total > 0; n--) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries) {
                    if ((pick -= entry.weight) < 0) {
                        int count = entry.count.roll(random);
                        if (entry.item != null && count > 0) out.add(new ItemStack(entry.item, count));
                        break;
                    }
                }
            }
        }
        return out;
    }
}
