/*
 * Holds shared static sizes, preload distance and cache capacities for the viewer.
 */
package com.library.viewer.util;

public class Constants
{
    public static float PART_SIZE = 256f;
    public static int PRELOAD_OFFSET = 20;

    public static int CACHE_SIZE = 120;
    public static int THUMBNAILS_CACHE_SIZE = 4;
}
