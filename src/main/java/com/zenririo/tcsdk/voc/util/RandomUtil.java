package com.zenririo.tcsdk.voc.util;

import java.util.Random;

public class RandomUtil {

    private static final Random RANDOM = new Random();

    /** A random value from min (inclusive) to max (exclusive). */
    public static int between(int min, int max) {
        // max must be above min, or nextInt throws; between(5, 8) gives 5, 6 or 7.
        return min + RANDOM.nextInt(max - min);
    }
}
