// Stand-in for the support RenderScript library (android.support.v8.renderscript): no registry we
// can reach serves it, and RenderScript does not run on the JVM. The blur is done in Java instead.
package android.support.v8.renderscript;

import android.content.Context;

/**
 * A context for allocations and scripts. It holds nothing: everything runs in Java.
 */
public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing is held, so nothing is released. */
    public void destroy() {
    }
}
