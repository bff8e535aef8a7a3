/*
 * Static helpers for equality, hashing, comparison and argument checks that tolerate null; the
 * private constructor stops instantiation. hashAll builds on hashCodeOf, and several methods build
 * on the requireNonNull overloads, so a null argument gives either a fixed result (false, 0, a
 * default) or a NullPointerException.
 */
package com.common.util;

import com.common.util.function.ValueSupplier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public final class ObjectUtils {

    private ObjectUtils(){}

    public static boolean equalsNullSafe(Object objectA, Object objectB) {
        return (objectA == objectB) ||
                (objectA != null && objectA.equals(objectB));
    }

    public static boolean deepEquals(Object a, Object b) {
        // Each value is wrapped in a one-element array so that Arrays.deepEquals compares arrays
        // by content, including primitive and nested arrays. For example, two separate int[]{1, 2}
        // are equal here but not under equals.
        return a == b ||
                a != null && b != null && Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }

    public static int hashCodeOf(Object o) {
        return o != null ? o.hashCode() : 0;
    }

    /**
     * This is the same 31-based fold as Arrays.hashCode: a null array gives 0, an empty one gives
     * 1, and a single null element gives 31 * 1 + 0 = 31.
     */
    public static int hashAll(Object... hashableObjects) {
        if (hashableObjects == null) {
            return 0;
        } else {
            int result = 1;
            for (Object o : hashableObjects) {
                result = 31 * result + hashCodeOf(o);
            }
            return result;
        }
    }

    public static <T> int compareWith(T comparable, T other,
                                      Comparator<? super T> comparator) {
        // The identity shortcut returns 0 for two nulls without calling the comparator, but a
        // single null is still passed to it.
        return comparable == other ? 0 : comparator.compare(comparable, other);
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static <T> T requireNonNull(T obj, ValueSupplier<String> messageSupplier) {
        if (obj == null) {
            throw new NullPointerException(messageSupplier.get());
        }
        return obj;
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    public static <T> T requireNonNullElse(T obj, T defaultObj) {
        // defaultObj is checked only when obj is null, so a non-null obj is returned even if the
        // default is null.
        return obj == null ? requireNonNull(defaultObj, "defaultObj") : obj;
    }

    public static boolean isNull(final Object obj) {
        return obj == null;
    }

    public static boolean nonNull(final Object obj) {
        return obj != null;
    }

    public static <T> T requireNonNullElseGet(final T obj, final ValueSupplier<? extends T> supplier) {
        if (obj != null) {
            return obj;
        } else {
            // This branch runs only when obj is null; a null supplier or a null supplied value
            // throws, and the message names which one.
            final T secondObj = requireNonNull(supplier, "supplier").get();
            return requireNonNull(secondObj, "supplier.get()");
        }
    }

    public static String toStringOrDefault(Object obj, String defaultString) {
        return obj != null ? obj.toString() : defaultString;
    }

    public static int compareInt(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    public static int compareLong(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    public static <T> Collection<T> requireAllNonNull(Collection<T> collection) {
        requireNonNull(collection);
        // The first null element throws with no message; an empty collection passes, and the same
        // instance is returned.
        for (T element : collection) {
            requireNonNull(element);
        }
        return collection;
    }
}
