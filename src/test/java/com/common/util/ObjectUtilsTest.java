/*
 * Checks ObjectUtils' null-tolerant helpers in one test: equality, deep array equality, hashing,
 * comparison, string fallback and the null checks. Several lambdas throw AssertionError, which
 * proves that the comparator or supplier is skipped when the result does not need it.
 */
package com.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectUtilsTest {

    @Test
    public void nullSafeCalls() {
        assertTrue(ObjectUtils.equalsNullSafe(null, null));
        assertFalse(ObjectUtils.equalsNullSafe(null, "a"));
        assertTrue(ObjectUtils.deepEquals(new int[][]{{1, 2}}, new int[][]{{1, 2}}));
        assertEquals(0, ObjectUtils.hashAll((Object[]) null));
        // Matches the Arrays.hashCode scheme: 31 * 1 + 'a' (97) = 128.
        assertEquals(128, ObjectUtils.hashAll("a"));
        // Two nulls compare as equal without calling the comparator.
        assertEquals(0, ObjectUtils.compareWith(null, null, (a, b) -> {
            throw new AssertionError("comparator called");
        }));
        assertEquals("d", ObjectUtils.toStringOrDefault(null, "d"));
        assertEquals("x", ObjectUtils.requireNonNullElse(null, "x"));
        assertEquals("y", ObjectUtils.requireNonNullElseGet(null, () -> "y"));
        assertEquals("kept", ObjectUtils.requireNonNullElseGet("kept", () -> {
            throw new AssertionError("supplier called");
        }));
        // The message supplier's text becomes the exception message.
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> ObjectUtils.requireNonNull(null, () -> "no value"));
        assertEquals("no value", e.getMessage());
        // A fallback supplier that itself yields null still ends in NullPointerException.
        assertThrows(NullPointerException.class,
                () -> ObjectUtils.requireNonNullElseGet(null, () -> null));
    }
}
