/*
 * Pairs a global function name with the JavaScriptContext that owns it, so callers can invoke it
 * repeatedly without repeating the name; every invoke overload forwards to the matching
 * invokeFunction of that context.
 */
package com.lorrirel.utils.javascript;

public class JavaScriptFunction {
    private final String name;
    private final JavaScriptContext context;

    public JavaScriptFunction(String name, JavaScriptContext context) {
        this.name = name;
        this.context = context;
    }

    public JavaScriptFunction(String name, String script) {
        // Builds a fresh context from the script, so this constructor is subject to the same
        // UI-thread check and the context is not shared with any other function.
        this(name, new JavaScriptContext(script));
    }

    public String getName() {
        return name;
    }

    public JavaScriptContext getContext() {
        return context;
    }

    public <R> R invoke(Object[] args, JavaScriptContext.ObjectFactory<R> factory) {
        return this.context.invokeFunction(this.name, args, factory);
    }

    public <R> R invoke(Object[] args, JavaScriptContext.JSONArrayFactory<R> factory) {
        return this.context.invokeFunction(this.name, args, factory);
    }

    public <R> R invoke(Object[] args, JavaScriptContext.JSONObjectFactory<R> factory) {
        return this.context.invokeFunction(this.name, args, factory);
    }

    public Object invoke(Object[] args) {
        return this.context.invokeFunction(this.name, args);
    }
}
