package com.lorrirel.utils;

import android.content.Context;
import android.util.TypedValue;

public class MeasureUtils {
    /**
     * Converts density-independent pixels to pixels for the context's display.
     */
    public static float getPixel(int dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
