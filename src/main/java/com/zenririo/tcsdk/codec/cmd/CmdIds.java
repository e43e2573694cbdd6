package com.zenririo.tcsdk.codec.cmd;

/**
 * Command ids are 32 unsigned bits; the code holds them as signed ints.
 */
public class CmdIds {

    /** The unsigned value of a command id, e.g. -2097085949 gives 0x83010203. */
    public static long toLong(int cmdId) {
        // The long mask makes the sign bit plain bit 31 instead of extending it.
        return cmdId & 0xFFFFFFFFL;
    }
}
