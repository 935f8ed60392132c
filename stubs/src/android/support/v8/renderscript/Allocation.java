// Stand-in for the support RenderScript library (android.support.v8.renderscript): no registry we
// can reach serves it, and RenderScript does not run on the JVM. The blur is done in Java instead.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * A block of ARGB pixels.
 */
public class Allocation {

    final Type type;
    final int[] pixels;

    private Allocation(Type type, int[] pixels) {
        this.type = type;
        this.pixels = pixels;
    }

    /** Copies the bitmap's pixels. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Type type = new Type(bitmap.getWidth(), bitmap.getHeight());
        int[] pixels = new int[type.width * type.height];
        bitmap.getPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
        return new Allocation(type, pixels);
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type, new int[type.width * type.height]);
    }

    public Type getType() {
        return type;
    }

    /** The pixels are left to the garbage collector. */
    public void destroy() {
    }

    /** Writes the pixels into the bitmap, which must be mutable and of the same size. */
    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != type.width || bitmap.getHeight() != type.height) {
            throw new RSRuntimeException("Bitmap size does not match the allocation");
        }
        bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
    }
}
