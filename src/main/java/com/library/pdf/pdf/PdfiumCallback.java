/*
 * Empty hooks, so subclasses override only the events they need.
 */
package com.library.pdf.pdf;

public abstract class PdfiumCallback {
    public void onFinish(){}
    public void onError(){}
    public void onLayerDrawn(){}
}
