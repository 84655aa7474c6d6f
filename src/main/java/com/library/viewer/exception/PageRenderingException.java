package com.library.viewer.exception;

/**
 * A page that failed to open or render, and why.
 */
public class PageRenderingException extends Exception {
    public PageRenderingException(int page, Throwable cause) {
        super("Cannot open page " + page, cause);
    }
}
