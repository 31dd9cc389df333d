package com.renralio.nettools.utils;

import java.util.Random;

public class RandomUtils {

    private static final Random random = new Random();

    /**
     * A random number from min to max, both included.
     */
    public static int getNum(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
