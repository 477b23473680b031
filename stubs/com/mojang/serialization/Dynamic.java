// Stand-in for DataFixerUpper's com.mojang.serialization.Dynamic (not served here): a value with the ops that read it.
package com.mojang.serialization;

public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> out) {
        return new Dynamic<>(out, out == (Object) ops ? (R) value : ops.convertTo(out, value));
    }
}
