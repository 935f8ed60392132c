// Stand-in for the support RenderScript library (android.support.v8.renderscript): no registry we
// can reach serves it, and RenderScript does not run on the JVM. The blur is done in Java instead.
package android.support.v8.renderscript;

/**
 * The size of an allocation of pixels.
 */
public class Type {

    final int width;
    final int height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
