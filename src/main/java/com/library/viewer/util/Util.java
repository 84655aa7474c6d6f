/*
 * Static helpers that convert dp values to pixels and build a copy of a bitmap with a rectangle
 * erased to transparent, retrying the copy under memory pressure.
 */
package com.library.viewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;

public class Util
{
    public static int getDP(Context context, int dp)
    {
        // applyDimension returns a float; the int cast truncates it, so 1.5 px becomes 1.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Returns a copy of back with the area toClear made transparent.
     * On OutOfMemoryError it retries once after a GC and gives up with null on the second failure.
     */
    public static Bitmap mergeBitmaps(Bitmap back, Rect toClear, int iteration)
    {
        // Callers start at 0; the first attempt plus one retry reach 2, which yields null.
        if (iteration == 2) return null;

        // A null bitmap, a null rect or an empty rect returns back itself, not a copy.
        if (back != null && toClear != null && toClear.width()>0 && toClear.height()>0)
        {
            try
            {
                Bitmap front = Bitmap.createBitmap(toClear.width(), toClear.height(), Bitmap.Config.ARGB_8888);
                if (front == null) return back;

                Bitmap result = Bitmap.createBitmap(back.getWidth(), back.getHeight(), back.getConfig());
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(back, 0f, 0f, null);
                Paint paint = new Paint();
                // Under CLEAR only front's coverage matters; every destination pixel it covers
                // becomes transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // Example: toClear (10,20,60,40) erases a 50x20 block whose top-left corner is at
                // (10,20).
                canvas.drawBitmap(front, toClear.left, toClear.top, paint);
                return result;
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                System.gc();
                return mergeBitmaps(back, toClear, (iteration + 1));
            }
        }
        return back;
    }
}
