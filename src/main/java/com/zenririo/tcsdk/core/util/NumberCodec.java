package com.zenririo.tcsdk.core.util;

/**
 * Reads signed Java numbers as the unsigned values they carry on the wire.
 */
public class NumberCodec {

    public static int decode(short value) {
        // For example, (short) -1 gives 65535.
        return value & 0xFFFF;
    }

    public static long decode(int value) {
        // For example, -1 gives 4294967295; the long mask stops sign extension.
        return value & 0xFFFFFFFFL;
    }
}
