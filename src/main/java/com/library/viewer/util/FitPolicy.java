package com.library.viewer.util;

/**
 * How a page is fitted to the view: by its width, its height, or whole within the view.
 */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
