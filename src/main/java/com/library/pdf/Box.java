package com.library.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Image view of a PDF region or a high-resolution image. getBitmap gives the box's own bitmap at
 * print quality.
 */
public abstract class Box extends ImageView {
    private boolean skipEmpty;
    /**
     * Set when the shown bitmap is out of date and must be loaded again.
     */
    private boolean invalidate;

    public Box(Context context) {
        super(context);
    }

    public boolean isSkipEmpty() {
        return skipEmpty;
    }

    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }

    public boolean isInvalidate() {
        return invalidate;
    }

    public void setInvalidate(boolean invalidate) {
        this.invalidate = invalidate;
    }

    public abstract Bitmap getBitmap(int quality);
}
