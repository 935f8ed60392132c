// Stand-in for the support RenderScript library (android.support.v8.renderscript): no registry we
// can reach serves it, and RenderScript does not run on the JVM. The blur is done in Java instead.
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String message) {
        super(message);
    }
}
