package com.library.viewer.listener;

/**
 * Called on the UI thread when a document can't be loaded or a page can't be rendered.
 */
public interface OnErrorListener {

    void onError(Throwable t);
}
