package com.lorrirel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorrirel.utils.math.Alignment;
import com.lorrirel.utils.math.MathUtils;
import com.lorrirel.utils.math.Point;
import com.lorrirel.utils.math.Rect;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.utils.math.Size;
import com.lorrirel.utils.math.SizeSpec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * util class for various image related operations
 */
public class ImageUtils {

    /**Supported image formats
     */
    public enum Format {
        JPEG("jpg"),
        PNG("png");

        public final String extension;

        Format(String extension) {
            this.extension = extension;
        }
    }


    /** saves a bitmap as an image to a given file location.
     * @param image The image
     * @param target The file to write the image to. If the target already exists, it will be replaced.
     * @param format Image file format to write
     * @param compression Image compression in the range [0.0, 1.0]. For 0.0 the image will be compressed as much as possible. For 1.0 the image will be compressed essentially not at all (depending on the image format). Compression is only available for {@link Format#JPEG} files.
     * @return whether the write has succeeded.
     */
    public static boolean writeToFile(Bitmap image, File target, Format format, double compression) {
        FileOutputStream out = createFileOutputStream(target);
        if (out != null) {
            
            // Turns the [0.0, 1.0] value into a clamped quality percentage: 0.856 gives 85, 1.5
            // gives 100, -0.2 gives 0. PNG is lossless and ignores it.
            int compressionPercentage = Math.min(100, Math.max(0, (int) (compression * 100)));
            // Starts as JPEG so the variable is assigned even if the switch matches no case.
            Bitmap.CompressFormat type = Bitmap.CompressFormat.JPEG;
            switch (format) {
                case JPEG:
                    type = Bitmap.CompressFormat.JPEG;
                    break;
                case PNG:
                    type = Bitmap.CompressFormat.PNG;
                    break;
            }

            try {
                boolean success = image.compress(type, compressionPercentage, out);
                // The finally block closes the stream on every path; errors while closing are
                // ignored.
                out.flush();
                return success;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    out.close();
                } catch (Exception x) {}
            }
        }
        // Reached when the stream could not be opened or compressing threw.
        return false;
    }
    
    private static FileOutputStream createFileOutputStream(File target)
    {
        // Creates missing parent directories, then deletes any existing file so the target is
        // replaced rather than appended to.
        target.getAbsoluteFile().getParentFile().mkdirs();

        if (target.exists()) {
            target.delete();
        }
        try {
            return new FileOutputStream(target);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;        
    }


    /** creates a new bitmap by scaling the provided image
     * @param spec scaling specification
     * @return the scaled image
     */
    public static Bitmap imageByScaling(Bitmap source, SizeSpec spec) {
        if (spec == null) {
            return source;
        }
        return imageByScaling(source, spec.size, spec.scaleMode, spec.alignment);
    }
    
    public static Bitmap imageByScaling(Bitmap source, Size size, ScaleMode mode, Alignment alignment)
    {
        // Computes where the scaled source lands inside the requested size, rounded to whole
        // pixels.
        Rect targetRect = MathUtils.rectScaled(new Size(source.getWidth(), source.getHeight()), size, mode, alignment);
        targetRect = MathUtils.rectRound(targetRect);

        Size resultSize = size;
        // Other modes keep the requested size as the output size and draw the image at the
        // computed rect.
        if (mode == ScaleMode.ASPECT_FIT) {
            // for aspect fit the result takes the scaled size and the image is drawn at the origin
            resultSize = targetRect.size;
            targetRect = new Rect(Point.ZERO, targetRect.size);
        }

        Bitmap.Config config = source.getConfig();
        if (config == null) { // a bitmap without a known config cannot be copied
            return null;
        }
        // Sizes are truncated to int; the copy keeps the source's pixel config.
        Bitmap bmp = Bitmap.createBitmap((int) resultSize.width, (int) resultSize.height, config);
        
        Canvas c = new Canvas(bmp);
        // A null source rect draws the whole source stretched into the target rect; a null paint
        // draws without filtering.
        c.drawBitmap(source, null, new android.graphics.Rect((int) targetRect.origin.x, (int) targetRect.origin.y,
                (int) (targetRect.origin.x + targetRect.size.width),
                (int) (targetRect.origin.y + targetRect.size.height)), null);
        return bmp;
    }

    /** Returns the drawing cache of the view, enabling the cache first if necessary.
     */
    public static Bitmap viewToBitmap(View view) {
        // The drawing cache stays enabled afterwards; the returned bitmap belongs to the view's
        // cache and may be null.
        if (!view.isDrawingCacheEnabled()) {
            view.setDrawingCacheEnabled(true);
        }
        return view.getDrawingCache(true);
    }
}
