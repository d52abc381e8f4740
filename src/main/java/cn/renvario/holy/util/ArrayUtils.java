/*
 * Three overloads (collection, object array, byte array) each answer true for null or size zero,
 * so callers need no separate null check.
 */
package cn.renvario.holy.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks: null counts as empty.
 */
public class ArrayUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isEmpty(byte[] a) {
        return a == null || a.length == 0;
    }
}
