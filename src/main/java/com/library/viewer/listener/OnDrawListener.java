package com.library.viewer.listener;

import android.graphics.Canvas;

/**
 * Called at the end of each draw, with the size the page is drawn at.
 */
public interface OnDrawListener {

    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
