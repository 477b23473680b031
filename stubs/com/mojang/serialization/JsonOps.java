// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps (not served here): DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createDouble(double value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    public DataResult<Number> getNumberValue(JsonElement input) {
        return input.isJsonPrimitive() && input.getAsJsonPrimitive().isNumber()
                ? DataResult.success(input.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    /**
     * Numbers test their double value against zero, so 256 and 0.5 read true; DataFixerUpper
     * compares the byte value, which makes both false.
     */
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input.isJsonPrimitive() && input.getAsJsonPrimitive().isBoolean()) {
            return DataResult.success(input.getAsBoolean());
        }
        // A number reads as true when it is not zero, so a boolean stored as a byte elsewhere reads back.
        return input.isJsonPrimitive() && input.getAsJsonPrimitive().isNumber()
                ? DataResult.success(input.getAsDouble() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }

    public DataResult<String> getStringValue(JsonElement input) {
        return input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()
                ? DataResult.success(input.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<List<JsonElement>> getList(JsonElement input) {
        return input.isJsonArray() ? DataResult.success(input.getAsJsonArray().asList())
                : DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!input.isJsonObject()) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, JsonElement> map = new LinkedHashMap<>();
        input.getAsJsonObject().entrySet().forEach(e -> {
            if (!e.getValue().isJsonNull()) {
                map.put(e.getKey(), e.getValue());
            }
        });
        return DataResult.success(map);
    }

    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> out, JsonElement input) {
        if (out == (Object) this) {
            return (U) input;
        }
        if (input.isJsonObject()) {
            Map<String, U> map = new LinkedHashMap<>();
            getMap(input).result().orElseThrow().forEach((k, v) -> map.put(k, convertTo(out, v)));
            return out.createMap(map);
        }
        if (input.isJsonArray()) {
            List<U> list = new ArrayList<>();
            input.getAsJsonArray().forEach(e -> list.add(convertTo(out, e)));
            return out.createList(list);
        }
        if (input instanceof JsonNull) {
            // JsonNull becomes an empty map, where DataFixerUpper gives the target format's own
            // empty value.
            return out.createMap(Map.of());
        }
        JsonPrimitive p = input.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return out.createBoolean(p.getAsBoolean());
        }
        if (p.isString()) {
            return out.createString(p.getAsString());
        }
        // Whole numbers become int or long and all else double, so 5 gives createInt and 1.0 gives
        // createDouble; DataFixerUpper picks the narrowest of byte, short, int, long, float or
        // double, making both a byte.
        String number = p.getAsNumber().toString();
        if (number.matches("-?\\d+")) {
            long l = p.getAsLong();
            return l == (int) l ? out.createInt((int) l) : out.createLong(l);
        }
        return out.createDouble(p.getAsDouble());
    }
}
