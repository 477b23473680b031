// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult (not served here): a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Error<R> error;

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * Errors here carry no partial result or lifecycle, unlike DataFixerUpper's, so map and
     * flatMap on an error drop everything but the message.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message));
    }

    public Optional<R> result() {
        return error == null ? Optional.of(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        return error == null ? success(f.apply(value)) : error(error.messageSupplier());
    }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<? extends U>> f) {
        return error == null ? (DataResult<U>) f.apply(value) : error(error.messageSupplier());
    }

    @Override
    public String toString() {
        return error == null ? "DataResult[" + value + "]" : "DataResult[error: " + error.message() + "]";
    }

    public record Error<R>(Supplier<String> messageSupplier) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
