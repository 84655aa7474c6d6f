package com.library.viewer.listener;

/**
 * Called on the UI thread once a document is loaded.
 */
public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
