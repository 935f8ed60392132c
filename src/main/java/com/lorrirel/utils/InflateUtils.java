/*
 * Inflates a layout resource through the context's LayoutInflater and casts the root view to the
 * ViewGroup type the caller asks for.
 */
package com.lorrirel.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Shortcuts for frequent inflation commands
 */
public class InflateUtils {

    @SuppressWarnings("unchecked")
    public static <T extends ViewGroup> T inflateLayout(int layoutId, Context context, ViewGroup root) {
        // With a non-null root, the inflated view is attached to it and root is returned.
        return (T) ((LayoutInflater) 
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, root);
    }

    public static <T extends ViewGroup> T inflateLayout(int layoutId, Context context) {
        return inflateLayout(layoutId, context, null);
    }
}
