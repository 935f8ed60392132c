// Stand-in for the support RenderScript library (android.support.v8.renderscript): no registry we
// can reach serves it, and RenderScript does not run on the JVM. The blur is done in Java instead.
package android.support.v8.renderscript;

/**
 * The type of one cell of an allocation. Only U8_4 (four 8-bit channels, as in an ARGB_8888
 * pixel) exists here.
 */
public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
