/*
 * ImageView that decodes a file into a bitmap and shows it.
 */
package com.library.pdf.png;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows a PNG file.
 */
public class PngView extends ImageView {
    public PngView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decodes on the calling thread; when decoding fails, BitmapFactory returns null and the view
     * shows nothing.
     */
    public void setPath(File image) {
        setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
    }
}
