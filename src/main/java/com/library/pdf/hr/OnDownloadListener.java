package com.library.pdf.hr;

/**
 * Outcome of HrManager's loads of a box.
 */
public interface OnDownloadListener {
    void onDownloaded(HrBox view);

    void onError(HrBox view, Throwable t);

    void onLoadEnd(HrBox view);
}
