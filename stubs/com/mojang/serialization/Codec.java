// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (not served here): only the members this mod calls, working over any DynamicOps.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Unlike DataFixerUpper's Codec, there is no decode or encode with Pair results and prefixes;
 * parse and encodeStart are the whole contract, and any implementer supplies both.
 */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    Codec<Integer> INT = of((ops, in) -> ops.getNumberValue(in).map(Number::intValue), (ops, v) -> DataResult.success(ops.createInt(v)));
    Codec<Long> LONG = of((ops, in) -> ops.getNumberValue(in).map(Number::longValue), (ops, v) -> DataResult.success(ops.createLong(v)));
    Codec<Double> DOUBLE = of((ops, in) -> ops.getNumberValue(in).map(Number::doubleValue), (ops, v) -> DataResult.success(ops.createDouble(v)));
    Codec<Boolean> BOOL = of(DynamicOps::getBooleanValue, (ops, v) -> DataResult.success(ops.createBoolean(v)));
    Codec<String> STRING = of(DynamicOps::getStringValue, (ops, v) -> DataResult.success(ops.createString(v)));
    Codec<Dynamic<?>> PASSTHROUGH = of((ops, in) -> DataResult.success(new Dynamic<>(ops, in)),
            (ops, v) -> DataResult.success(v.convert(ops).getValue()));

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max
                ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    static Codec<Double> doubleRange(double min, double max) {
        Function<Double, DataResult<Double>> check = v -> v >= min && v <= max
                ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return DOUBLE.flatXmap(check, check);
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of((ops, in) -> ops.getMap(in).flatMap(map -> {
            Map<K, V> out = new LinkedHashMap<>();
            List<String> errors = new ArrayList<>();
            map.forEach((k, v) -> {
                DataResult<K> key = keyCodec.parse(ops, ops.createString(k));
                DataResult<V> value = valueCodec.parse(ops, v);
                key.error().ifPresent(e -> errors.add("key " + k + ": " + e.message()));
                value.error().ifPresent(e -> errors.add(k + ": " + e.message()));
                if (key.result().isPresent() && value.result().isPresent()) {
                    out.put(key.result().get(), value.result().get());
                }
            });
            // Entries that fail are dropped and the whole map becomes an error with no partial
            // result, while DataFixerUpper's error still carries the entries that decoded.
            return errors.isEmpty() ? DataResult.success(Collections.unmodifiableMap(out)) : DataResult.error(() -> String.join("; ", errors));
        }), (ops, map) -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<K, V> e : map.entrySet()) {
                DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                DataResult<Object> value = valueCodec.encodeStart(ops, e.getValue());
                if (key.error().isPresent()) {
                    return DataResult.error(key.error().get().messageSupplier());
                }
                if (value.error().isPresent()) {
                    return value;
                }
                out.put(key.result().get(), value.result().get());
            }
            return DataResult.success(ops.createMap(out));
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(this, name);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(this, name, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Encoding always writes the field, even when it equals the default; DataFixerUpper omits
        // a value equal to the default.
        return MapCodec.optionalField(this, name, false).map(o -> o.orElse(defaultValue), Optional::of);
    }

    /** Like {@link #optionalFieldOf(String, Object)}, but a value that does not decode also gives the default. */
    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(this, name, true).map(o -> o.orElse(defaultValue), Optional::of);
    }

    default Codec<List<A>> listOf() {
        return of((ops, in) -> ops.getList(in).flatMap(list -> {
            List<A> out = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                DataResult<A> r = parse(ops, list.get(i));
                int index = i;
                r.error().ifPresent(e -> errors.add("[" + index + "]: " + e.message()));
                r.result().ifPresent(out::add);
            }
            // As with the map codec, one bad element makes the list an error with no partial list
            // of the good ones.
            return errors.isEmpty() ? DataResult.success(List.copyOf(out)) : DataResult.error(() -> String.join("; ", errors));
        }), (ops, list) -> {
            List<Object> out = new ArrayList<>();
            for (A a : list) {
                DataResult<Object> r = encodeStart(ops, a);
                if (r.error().isPresent()) {
                    return r;
                }
                out.add(r.result().get());
            }
            return DataResult.success(ops.createList(out));
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of((ops, in) -> parse(ops, in).map(to), (ops, v) -> encodeStart(ops, from.apply(v)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return of((ops, in) -> parse(ops, in).flatMap(to), (ops, v) -> encodeStart(ops, from.apply(v)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        return of((ops, in) -> parse(ops, in).flatMap(to), (ops, v) -> from.apply(v).flatMap(a -> encodeStart(ops, a)));
    }

    /** Builds a codec from format-independent functions; the ops are seen with their values as plain objects. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <A> Codec<A> of(BiFunction<DynamicOps<Object>, Object, DataResult<A>> decode,
            BiFunction<DynamicOps<Object>, A, DataResult<Object>> encode) {
        return new Codec<>() {
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decode.apply((DynamicOps) ops, input);
            }

            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return (DataResult) encode.apply((DynamicOps) ops, value);
            }
        };
    }
}
