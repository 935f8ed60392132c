/*
 * Converts values between Rhino and Java in both directions. asObject, asJSONArray and
 * asJSONObject recurse through script objects and arrays, turning them into org.json objects and
 * arrays. asJavaScriptObject turns Java strings, numbers, booleans, arrays, collections and JSON
 * arrays into values a script function can take. JavaScriptContext applies asJavaScriptObject to
 * call arguments and asObject to call results.
 */
package com.lorrirel.utils.javascript;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class JavaScriptUtils {
    /** converts the object to something compatible with JSONArray or JSONObject and other. */
    public static Object asObject(Object argument) {
        if (argument instanceof NativeObject)
            return asJSONObject(argument);
        else if (argument instanceof NativeArray)
            return asJSONArray(argument);
        else
            return argument;
    }

    /**
     * Returns null for anything that is not a NativeArray, including an existing JSONArray;
     * elements are converted recursively, so nested script arrays become nested JSONArrays.
     */
    public static JSONArray asJSONArray(Object argument) {
        if (argument instanceof NativeArray) {
            NativeArray array = (NativeArray)argument;
            JSONArray jsonArray = new JSONArray();
            for (Object object : array)
                jsonArray.put(asObject(object));
            return jsonArray;
        }
        return null;
    }

    /**
     * An existing JSONObject is returned unchanged, and any other value that is not a NativeObject
     * yields null.
     */
    public static JSONObject asJSONObject(Object argument) {
        if (argument instanceof JSONObject)
            return (JSONObject) argument;
        else if (argument instanceof NativeObject) {
            NativeObject nativeObject = (NativeObject)argument;
            JSONObject jsonObject = new JSONObject();
            for (Object key : nativeObject.keySet()) {
                // Keys are stringified, so a numeric property 1 becomes the key "1".
                String stringKey = String.valueOf(key);
                Object nativeValue = nativeObject.get(key);
                Object value = asObject(nativeValue);
                try {
                    jsonObject.put(stringKey, value);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            return jsonObject;
        }
        return null;
    }

    /**
     * Strings, numbers and booleans pass through unwrapped. null and any type not listed, such as
     * JSONObject or Map, fall through to the last branch and throw.
     */
    public static Object asJavaScriptObject(Object argument, Context ctx, ScriptableObject scope) {
        if (argument instanceof String)
            return argument;
        else if (argument instanceof Number)
            return argument;
        else if (argument instanceof Boolean)
            return argument;
        else if (argument instanceof int[])
            return Context.javaToJS(argument, scope);
        else if (argument instanceof float[])
            return Context.javaToJS(argument, scope);
        else if (argument instanceof boolean[])
            return Context.javaToJS(argument, scope);
        else if (argument instanceof double[])
            return Context.javaToJS(argument, scope);
        else if (argument instanceof Object[]) {
            // Object arrays are copied element by element so nested values are converted before
            // wrapping.
            Object[] inputArray = (Object[])argument;
            Object[] outputArray = new Object[inputArray.length];
            for (int i = 0; i < outputArray.length; i++)
                outputArray[i] = asJavaScriptObject(inputArray[i], ctx, scope);
            return Context.javaToJS(outputArray, scope);
        } else if (argument instanceof Collection) {
            Collection collection = (Collection)argument;
            // The array length is fixed from size() before iterating, so the collection must not
            // grow during the copy.
            Object[] outputArray = new Object[collection.size()];
            Iterator iterator = collection.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                outputArray[i] = asJavaScriptObject(iterator.next(), ctx, scope);
                i++;
            }
            return Context.javaToJS(outputArray, scope);
        } else if (argument instanceof JSONArray) {
            JSONArray array = (JSONArray)argument;
            Object[] outputArray = new Object[array.length()];
            for (int i = 0; i < outputArray.length; i++) {
                try {
                    outputArray[i] = asJavaScriptObject(array.get(i), ctx, scope);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            return Context.javaToJS(outputArray, scope);
        } else {
            throw new RuntimeException("unsupported object type.... implement!!");
        }
    }
}
