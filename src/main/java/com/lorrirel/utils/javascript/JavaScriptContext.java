/*
 * Wraps a Rhino scope in which scripts are evaluated and named global functions are called from
 * Java. The constructor enters a Rhino Context and builds the standard scope, optionally running a
 * setup script. invokeFunction converts Java arguments to script values, calls the function and
 * converts the result back to JSON types through JavaScriptUtils. Only construction checks the
 * thread, but the entered Context belongs to the UI thread, and finalize posts the matching
 * Context.exit back onto it.
 */
package com.lorrirel.utils.javascript;

import com.lorrirel.utils.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class JavaScriptContext {
    private final Context ctx;
    private final ScriptableObject scope;

    public JavaScriptContext() {
        this((String) null);
    }

    public JavaScriptContext(String script) {
        // Rhino binds each entered Context to the current thread, so all work must stay on the UI
        // thread where it was entered.
        if (!ThreadUtils.isUIThread()) {
            throw new IllegalStateException("JavaScriptContext can only be instantiated and used in main thread.");
        }

        this.ctx = Context.enter();
        // Level -1 makes Rhino interpret scripts instead of compiling them to bytecode.
        this.ctx.setOptimizationLevel(-1);
        this.scope = this.ctx.initStandardObjects();
        if (script != null) {
            evaluateScript(script);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Context.exit must run on the thread that called Context.enter, so it is posted to the UI
        // thread instead of running on the finalizer thread.
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Context.exit();
            }
        });
        super.finalize();
    }

    public Object evaluateScript(String script) {
        // The string is the source name shown in script errors, and 0 is the starting line number.
        return this.ctx.evaluateString(this.scope, script, "SznJavaScriptContext", 0, null);
    }

    private Function getScopeFunction(String name) {
        // Returns null both when the name is undefined and when it holds a non-function value.
        Object result = this.scope.get(name, this.scope);
        if (result instanceof Function) {
            return (Function) result;
        }
        return null;
    }

    public interface ObjectFactory<R> {
        R create(Object object);
    }
    public interface JSONObjectFactory<R> {
        R create(JSONObject object);
    }
    public interface JSONArrayFactory<R> {
        R create(JSONArray object);
    }

    public <R> R invokeFunction(String name,
                                Object[] args,
                                ObjectFactory<R> factory) {
        return factory.create(invokeFunction(name, args));
    }

    public <R> R invokeFunction(String name,
                                Object[] args,
                                JSONArrayFactory<R> factory) {
        return factory.create(JavaScriptUtils.asJSONArray(invokeFunction(name, args)));
    }

    public <R> R invokeFunction(String name,
                                Object[] args,
                                JSONObjectFactory<R> factory) {
        // asJSONObject accepts the JSONObject that invokeFunction already built for a script
        // object; any other result reaches the factory as null.
        return factory.create(JavaScriptUtils.asJSONObject(invokeFunction(name, args)));
    }

    /**
     * Returns null without touching args when the name is not a function. Otherwise args must be
     * non-null, and each element goes through asJavaScriptObject, which throws for unsupported
     * types, including null elements.
     */
    public Object invokeFunction(String name, Object[] args) {
        Function functionRef = getScopeFunction(name);
        if (functionRef != null) {
            Object[] convertedArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                convertedArgs[i] = JavaScriptUtils.asJavaScriptObject(args[i], this.ctx, this.scope);
            }

            return JavaScriptUtils.asObject(functionRef.call(this.ctx, this.scope, this.scope, convertedArgs));
        }
        return null;
    }

    /**
     * Only binds the name; the function lookup happens again on every invoke.
     */
    public JavaScriptFunction getFunction(String name) {
        return new JavaScriptFunction(name, this);
    }
}
