package com.common.util.function;

/**
 * A value made only when asked for, as ObjectUtils' lazy messages and defaults.
 */
public interface ValueSupplier<T> {
    T get();
}
