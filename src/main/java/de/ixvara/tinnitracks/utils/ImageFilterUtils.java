/*
 * Blurs a bitmap in place with RenderScript's ScriptIntrinsicBlur, creating and destroying a
 * RenderScript context on each call and returning the same bitmap object it was given.
 */
package de.ixvara.tinnitracks.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class ImageFilterUtils {
    public static Bitmap scriptIntrinsicBlur(Context context, Bitmap image, float radius, int iterations) {
        RenderScript rs = null;
        try {
            rs = RenderScript.create(context);
            // Any iterations value of 1 or more runs exactly one blur pass; 0 or less leaves the
            // image untouched.
            if (1 <= iterations) {
                final Allocation input = Allocation.createFromBitmap(rs, image);
                final Allocation output = Allocation.createTyped(rs, input.getType());
                final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setRadius(radius);
                script.setInput(input);
                script.forEach(output);
                // Writes the blurred pixels over the input bitmap, which is why the caller gets
                // that same object back.
                output.copyTo(image);
                script.destroy();
                output.destroy();
                input.destroy();
            }
        } catch (RSRuntimeException e){
        } finally {
            // Also runs after an RSRuntimeException, which is swallowed, so the image is then
            // returned without this blur.
            if (rs != null) {
                rs.destroy();
            }
        }

        return image;
    }
}
