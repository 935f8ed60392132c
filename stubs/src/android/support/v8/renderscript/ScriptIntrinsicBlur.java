// Stand-in for the support RenderScript library (android.support.v8.renderscript): no registry we
// can reach serves it, and RenderScript does not run on the JVM. The blur is done in Java instead.
package android.support.v8.renderscript;

/**
 * Blurs the input allocation into the output one: a box blur of the given radius, run
 * horizontally and then vertically, three times (close to a gaussian blur). Edges repeat the
 * outermost pixels.
 */
public class ScriptIntrinsicBlur {

    private static final int PASSES = 3;

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void destroy() {
        input = null;
    }

    public void forEach(Allocation output) {
        if (input == null || input.type.width != output.type.width || input.type.height != output.type.height) {
            throw new RSRuntimeException("Input and output allocations do not match");
        }
        int width = output.type.width;
        int height = output.type.height;
        int r = Math.max(0, Math.round(radius));
        int[] pixels = input.pixels.clone();
        int[] scratch = new int[pixels.length];
        for (int pass = 0; r > 0 && pass < PASSES; pass++) {
            for (int y = 0; y < height; y++) {
                boxBlur(pixels, scratch, y * width, 1, width, r);
            }
            for (int x = 0; x < width; x++) {
                boxBlur(scratch, pixels, x, width, height, r);
            }
        }
        System.arraycopy(pixels, 0, output.pixels, 0, pixels.length);
    }

    /**
     * Blurs one row or column of count pixels, starting at start with the given step, from src
     * into dst, keeping a running sum of each channel over the window [i - r, i + r].
     */
    private static void boxBlur(int[] src, int[] dst, int start, int step, int count, int r) {
        int window = 2 * r + 1;
        long a = 0;
        long red = 0;
        long green = 0;
        long blue = 0;
        for (int i = -r; i <= r; i++) {
            int p = src[start + clamp(i, count) * step];
            a += p >>> 24;
            red += (p >> 16) & 0xFF;
            green += (p >> 8) & 0xFF;
            blue += p & 0xFF;
        }
        for (int i = 0; i < count; i++) {
            dst[start + i * step] = (int) (a / window) << 24 | (int) (red / window) << 16
                    | (int) (green / window) << 8 | (int) (blue / window);
            int out = src[start + clamp(i - r, count) * step];
            int in = src[start + clamp(i + r + 1, count) * step];
            a += (in >>> 24) - (out >>> 24);
            red += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
            green += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
            blue += (in & 0xFF) - (out & 0xFF);
        }
    }

    private static int clamp(int index, int count) {
        return Math.min(Math.max(index, 0), count - 1);
    }
}
