package com.library.viewer.util;

public class MathUtils {

    private MathUtils() {
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }
}
