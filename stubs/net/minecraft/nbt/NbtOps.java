// Stand-in for Minecraft's net.minecraft.nbt.NbtOps (the host is not served here): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    public Tag createInt(int value) {
        return new IntTag(value);
    }

    public Tag createLong(long value) {
        return new LongTag(value);
    }

    public Tag createDouble(double value) {
        return new DoubleTag(value);
    }

    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    public Tag createString(String value) {
        return new StringTag(value);
    }

    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        tag.tags.putAll(values);
        return tag;
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag l) {
            return DataResult.success(List.copyOf(l));
        }
        if (input instanceof IntArrayTag a) {
            return DataResult.success(Arrays.stream(a.value()).mapToObj(v -> (Tag) new IntTag(v)).toList());
        }
        if (input instanceof LongArrayTag a) {
            return DataResult.success(Arrays.stream(a.value()).mapToObj(v -> (Tag) new LongTag(v)).toList());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag c ? DataResult.success(new LinkedHashMap<>(c.tags)) : DataResult.error(() -> "Not a map: " + input);
    }

    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out == (Object) this) {
            return (U) input;
        }
        if (input instanceof CompoundTag c) {
            Map<String, U> map = new LinkedHashMap<>();
            c.tags.forEach((k, v) -> map.put(k, convertTo(out, v)));
            return out.createMap(map);
        }
        if (input instanceof StringTag s) {
            return out.createString(s.value());
        }
        if (input instanceof LongTag l) {
            return out.createLong(l.value());
        }
        if (input instanceof DoubleTag d) {
            return out.createDouble(d.value());
        }
        // A ByteTag reaches this branch and becomes an int in the target format, where the game's
        // NbtOps passes it on as a byte.
        if (input instanceof NumericTag n) {
            return out.createInt(n.box().intValue());
        }
        List<U> list = new ArrayList<>();
        getList(input).result().orElseThrow().forEach(t -> list.add(convertTo(out, t)));
        return out.createList(list);
    }
}
