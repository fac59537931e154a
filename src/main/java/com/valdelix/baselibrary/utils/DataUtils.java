package com.valdelix.baselibrary.utils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Emptiness checks and the byte forms the device protocol carries. Lengths and values are 4 bytes,
 * most significant first.
 */
public class DataUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * The string's characters as the bytes sent in a request, e.g. "name=A" gives 6E 61 6D 65 3D 41.
     */
    public static byte[] stringToHex(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
