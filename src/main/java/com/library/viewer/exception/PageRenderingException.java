package com.library.viewer.exception;

/**
 * A page that failed to open or render, and why.
 */
public class PageRenderingException extends Exception {
    private final int page;

    public PageRenderingException(int page, Throwable cause) {
        super(cause);
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
