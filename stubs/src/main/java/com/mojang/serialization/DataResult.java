// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: the result of encoding (always a success here).
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;

    private DataResult(R value) {
        this.value = value;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value);
    }

    public Optional<R> result() {
        return Optional.ofNullable(value);
    }
}
