package com.fenvilia.util;

import java.util.Arrays;

/**
 * Byte array helpers for the replies read from the printer link.
 */
public final class BXLUtility {

    private BXLUtility() {
    }

    /** True when both arrays have the same length and bytes. */
    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** True when the first n bytes of both arrays are equal; false when either is shorter. */
    public static boolean equals(byte[] a, byte[] b, int n) {
        if (a.length < n || b.length < n) {
            return false;
        }
        return Arrays.equals(a, 0, n, b, 0, n);
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    /** The index in [from, to) where value stands, else -1. */
    public static int linearSearch(byte[] data, int from, int to, byte value) {
        for (int i = from; i < to; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** The index in [from, to) where the whole pattern starts, else -1. */
    public static int linearSearch(byte[] data, int from, int to, byte[] pattern) {
        for (int i = from; i + pattern.length <= to; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }
}
