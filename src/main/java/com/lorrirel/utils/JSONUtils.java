/*
 * Moves data between org.json and Java values. It offers getters that return null for missing
 * keys, Joda DateTime readers for milliseconds, seconds and formatted strings, a builder from Map
 * to JSONObject, and readers that drop // comment lines from a stream before parsing. The unpack
 * methods walk a JSONArray or JSONObject, pass each usable entry to a factory and keep only
 * non-null results, so the returned list or map can be shorter than the input; the identity
 * factories make them return the raw values. The map methods go the other way and turn arrays or
 * lists into a JSONArray through a MapFunc.
 */
package com.lorrirel.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenient methods for manipulating objects in the JSON domain.
 * 
 */
public class JSONUtils {

    /** Replaces a null string with {@link JSONObject#NULL}. */
    public static Object getValueOrNullObject(String rawValue) {
        return rawValue == null ? JSONObject.NULL : rawValue;
    }

    /** Replaces the value -1 with {@link JSONObject#NULL}. */
    public static Object getValueOrNullObject(int rawValue) {
        // Because -1 is the marker, a real value of -1 is also sent as JSON null.
        return rawValue == -1 ? JSONObject.NULL : rawValue;
    }

    public static DateTime getDateTimeFromMillis(JSONObject responseItem, String attributeName) throws JSONException {
       // getLong throws JSONException when the key is missing or not numeric. The number is taken
       // as milliseconds, and the DateTime uses the default time zone.
       long time = responseItem.getLong(attributeName);
       return new DateTime(time);
    }

    public static List<JSONObject> listOfJSONObjects(JSONArray response) {
        // Entries that are not objects are dropped and objects are returned as they are, e.g.
        // [{"a":1}, 2] gives a one-element list.
        return JSONUtils.unpackArrayOfJSONObjects(response, OBJECT_IDENTITY);
    }

    public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so both give null;
        // other values are turned into text, e.g. 5 gives "5".
        return (json != null) && !json.isNull(key) ? json.optString(key, null) : null;
    }

    public static Integer optInteger(JSONObject json, String key) {
        // optInt coerces, so a numeric string like "7" gives 7 while a non-numeric value gives 0,
        // not null. The long, boolean and double getters below follow the same pattern, with 0,
        // false and NaN as their fallbacks.
        return (json != null) && !json.isNull(key) ? json.optInt(key) : null;
    }

    public static Long optLong(JSONObject json, String key) {
        return (json != null) && !json.isNull(key) ? json.optLong(key) : null;
    }

    public static Boolean optBoolean(JSONObject json, String key) {
        return (json != null) && !json.isNull(key) ? json.optBoolean(key) : null;
    }

    public static URL optURL(JSONObject json, String key) {
        // A missing key, a JSON null and malformed URL text all give null; the malformed case also
        // prints a stack trace.
        if (json != null && !json.isNull(key)) {
            String optString = optString(json, key);
            if (optString != null) {
                try {
                    return new URL(optString);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static DateTime optDateTimeFromMillis(JSONObject json, String key) {
        if (json != null && !json.isNull(key)) {
            try {
                // A non-numeric value makes getLong throw; the exception is caught and the method
                // returns null.
                long millis = json.getLong(key);
                return new DateTime(millis);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static DateTime optDateTimeFromTimeIntervallSince1970(JSONObject json, String key) {
        if (json != null && !json.isNull(key)) {
            try {
                long seconds = json.getLong(key);
                // The value is in seconds, so it is scaled to milliseconds: 1500 becomes 1500000.
                return new DateTime(seconds * 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static DateTime optDateTimeFromStringWithFormat(JSONObject json, String key, DateTimeFormatter dateFormatter) {
        if (json != null && !json.isNull(key)) {
            try {
                String dateString = json.getString(key);
                // Only JSONException is caught; text the formatter cannot parse makes
                // DateTime.parse throw an IllegalArgumentException to the caller.
                return DateTime.parse(dateString, dateFormatter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Double optDouble(JSONObject json, String key) {
        return (json != null) && !json.isNull(key) ? json.optDouble(key) : null;
    }

    /** create a JSON object from the map values. Nested objects such as JSON arrays must be of type {@link JSONArray}. */
    public static JSONObject createJSONObjectFrom(Map<String, Object> map) {
        
        JSONObject json = new JSONObject();
        Set<Entry<String, Object>> set = map.entrySet();
        for (Entry<String, Object> entry : set) {
            String key = entry.getKey();
            Object value = entry.getValue();
            
            try {
                // put with a null value stores no key. A value that put rejects, such as a
                // non-finite double, is skipped with a printed stack trace while the other entries
                // are still added.
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /** create a JSON string from the map values. Nested objects such as JSON arrays must be of type {@link JSONArray}. */
    public static String createJSONStringFrom(Map<String, Object> map) {
        return createJSONObjectFrom(map).toString();
    }

    /** Reads a file that might contain comment lines starting with "//", skips those and returns
     * a string containing all other lines (including possible emtpy lines between comments).
     * The file must be encoded in "UTF-8"
     * @return The contents of the file without comment lines */
    public static String readCommentedFile(InputStream inputStream) {

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            try {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed only for this test, so an indented "// note" line is
                    // dropped, but a line with text before // is kept whole.
                    if (!line.trim().startsWith("//")) {
                        builder.append(line);
                        // readLine strips line endings, so each kept line is followed by a
                        // newline, including the last line.
                        builder.append("\n");
                    }
                }
                return builder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Once the reader exists, it and the stream under it are closed whether reading
                // succeeds or fails. If closing fails, the outer catch prints the error and the
                // method returns null even after a successful read.
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Reads a file that might contain comment lines starting with "//" and returns a JSONArray object
     * with the remaining content. The file must contain a valid JSONArray, and must be encoded in "UTF-8".
     * @return A JSONArray object with the content of the file */
    public static JSONArray readJSONArray(InputStream inputStream) throws JSONException {
        String jsonString = JSONUtils.readCommentedFile(inputStream);
        // The parser sees only the text left after comment lines are removed; malformed content
        // throws JSONException.
        JSONArray json = new JSONArray(jsonString);
        return json;
    }

    /** Reads a file that might contain comment lines starting with "//" and returns a JSONObject object
     * with the remaining content. The file must contain a valid JSONObject, and must be encoded in "UTF-8".
     * @return A JSONObject object with the content of the file
     */
    public static JSONObject readJSONObject(InputStream inputStream) throws JSONException {
        String jsonString = JSONUtils.readCommentedFile(inputStream);
        JSONObject json = new JSONObject(jsonString);
        return json;
    }
    
    /**
     * Create a JSON array
     */
    public static <T> JSONArray map (T[] elements, MapFunc<T> mapper, boolean includeNulls) {
        JSONArray json = new JSONArray();
        for (T element : elements) {
            Object mapped = mapper.map(element);
            if (includeNulls || mapped != null) {
                // Order follows the input. With includeNulls false, mapping [a, b, c] where b maps
                // to null yields two entries.
                json.put(mapped);
            }
        }
        return json;
    }

    /** Create a JSON array. The elements at which the mapper returns null are included. */
    public static <T> JSONArray map (T[] elements, MapFunc<T> mapper) {
        // Delegates with includeNulls true, so every element gets an entry.
        return map(elements, mapper, true);
    }
    
    /**
     * Create a JSON array
     */
    public static <T> JSONArray map (List<T> elements, MapFunc<T> mapper, boolean includeNulls) {
        // Same as the array version, for lists.
        JSONArray json = new JSONArray();
        for (T element : elements) {
            Object mapped = mapper.map(element);
            if (includeNulls || mapped != null) {
                json.put(mapped);
            }
        }
        return json;
    }

    /** Create a JSON array. The elements at which the mapper returns null are included. */
    public static <T> JSONArray map (List<T> elements, MapFunc<T> mapper) {
        // Delegates with includeNulls true, so every element gets an entry.
        return map(elements, mapper, true);
    }

    ///////////////////////////////////////////////////////////////////////
    // Common factories
    ///////////////////////////////////////////////////////////////////////

    public static final FromJSONObjectFactory<JSONObject> OBJECT_IDENTITY = new FromJSONObjectFactory<JSONObject>() {
        // Identity factories pass their input through unchanged, so unpacking with them yields the
        // raw JSON values.
        @Override
        public JSONObject create(JSONObject object) {
            return object;
        }
    };

    public static final FromStringFactory<String> STRING_IDENTITY = new FromStringFactory<String>() {
        @Override
        public String create(String str) {
            return str;
        }
    };
    
    public static final FromDoubleFactory<Double> DOUBLE_IDENTITY = new FromDoubleFactory<Double>() {
        @Override
        public Double create(Double number) {
            return number;
        }
    };
    
    public static final FromIntegerFactory<Integer> INTEGER_IDENTITY = new FromIntegerFactory<Integer>() {
        @Override
        public Integer create(Integer number) {
            return number;
        }
    };

    public static final ListFactory<Integer> LIST_OF_INTEGERS_FACTORY = new ListFactory<Integer>() {
        @Override
        public List<Integer> create(JSONArray array) {
            // optInt keeps one result per entry and uses 0 for non-numbers: [1, "x", 3] gives [1,
            // 0, 3].
            int count = array.length();
            List<Integer> result = new ArrayList<Integer>(count);
            for (int i = 0; i < count; i++) {
                result.add(array.optInt(i));
            }
            return result;
        }
    };


    ///////////////////////////////////////////////////////////////////////
    // General array unpacking functions.
    // The JSON array or object is passed together with a factory.
    // Null values wich can not be instantiated with a given factory  are ignored.
    ///////////////////////////////////////////////////////////////////////
    
    public static <T> List<T> unpackArrayOfJSONObjects(JSONArray jsonArray, FromJSONObjectFactory<T> factory) {
        // A null array gives an empty list. Non-object entries, and entries the factory maps to
        // null, are skipped, so list positions need not match array indices.
        int count = jsonArray == null ? 0 : jsonArray.length();
        ArrayList<T> result = new ArrayList<T>(count);
        for (int i = 0; i < count; i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            T item = factory.create(json);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T> List<T> unpackArrayOfJSONObjectsWithKey(String key, JSONArray jsonArray, FromJSONObjectFactory<T> factory) {
        int count = jsonArray == null ? 0 : jsonArray.length();
        ArrayList<T> result = new ArrayList<T>(count);
        for (int i = 0; i < count; i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            // The factory gets the object nested under key. For example, key "user" on
            // [{"user":{...}}, {}] yields one item built from the inner object, and entries
            // without that key are skipped.
            json = json.optJSONObject(key);
            if (json == null) {
                continue;
            }
            T item = factory.create(json);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T> List<T> unpackArrayOfStrings(JSONArray jsonArray, FromStringFactory<T> factory) {
        int count = jsonArray == null ? 0 : jsonArray.length();
        ArrayList<T> result = new ArrayList<T>(count);
        for (int i = 0; i < count; i++) {
            // optString turns numbers and booleans into text, so ["a", 2] passes "a" and "2" to
            // the factory.
            String value = jsonArray.optString(i, null);
            if (value == null) {
                continue;
            }
            T item = factory.create(value);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
    
    public static <T> List<T> unpackArrayOfDouble(JSONArray jsonArray, FromDoubleFactory<T> factory) {
        int count = jsonArray == null ? 0 : jsonArray.length();
        ArrayList<T> result = new ArrayList<T>(count);
        for (int i=0; i < count; i++) {
            // optDouble yields NaN for entries that are not numbers, so those entries reach the
            // factory as NaN.
            Double value = jsonArray.optDouble(i);
            if (value == null) {
                continue;
            }
            T item = factory.create(value);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T> List<T> unpackArrayOfInteger(JSONArray jsonArray, FromIntegerFactory<T> factory) {
        int count = jsonArray == null ? 0 : jsonArray.length();
        ArrayList<T> result = new ArrayList<T>(count);
        for (int i=0; i < count; i++) {
            // optInt yields 0 for entries that are not numbers, so those entries reach the factory
            // as 0.
            Integer value = jsonArray.optInt(i);
            if (value == null) {
                continue;
            }
            T item = factory.create(value);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public static List<String> listOfStrings(JSONArray jsonArray) {
        return unpackArrayOfStrings(jsonArray, STRING_IDENTITY);
    }
    
    public static List<Double> listOfDouble(JSONArray jsonArray) {
        return unpackArrayOfDouble(jsonArray, DOUBLE_IDENTITY);
    }
    
    public static List<Integer> listOfInteger(JSONArray jsonArray) {
        return unpackArrayOfInteger(jsonArray, INTEGER_IDENTITY);
    }

    public static <T> Map<String, T> unpackMapOfJSONObjects(JSONObject response, FromJSONObjectFactory<T> factory) {
        int count = response == null ? 0 : response.length();
        // The result is a HashMap, so the order of the keys is not kept.
        HashMap<String, T> result = new HashMap<String, T>(count);
        if (response != null) {
            Iterator<String> iterator = response.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Keys whose values are not objects, or whose objects the factory maps to null,
                // are left out of the map.
                JSONObject element = response.optJSONObject(key);
                if (element != null) {
                    T item = factory.create(element);
                    if (item != null) {
                        result.put(key, item);
                    }
                }
            }
        }
        return result;
    }

    public static <T> Map<String, T> unpackMapOfStrings(JSONObject response, FromStringFactory<T> factory) {
        int count = response == null ? 0 : response.length();
        HashMap<String, T> result = new HashMap<String, T>(count);
        if (response != null) {
            Iterator<String> iterator = response.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Keys come from keys(), so each one is present; non-string values reach the
                // factory as text, e.g. 5 as "5".
                String value = response.optString(key);
                if (value != null) {
                    T item = factory.create(value);
                    if (item != null) {
                        result.put(key, item);
                    }
                }
            }
        }
        return result;
    }

    public static <T> Map<String, List<T>> unpackMapOfJSONArrays(JSONObject response, ListFactory<T> factory) {
        int count = response == null ? 0 : response.length();
        HashMap<String, List<T>> result = new HashMap<String, List<T>>(count);
        if (response != null) {
            Iterator<String> iterator = response.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Only array values reach the list factory; other values, and null results, are
                // left out.
                JSONArray json = response.optJSONArray(key);
                if (json != null) {
                    List<T> item = factory.create(json);
                    if (item != null) {
                        result.put(key, item);
                    }
                }
            }
        }
        return result;
    }


    public static void iterateArrayOfJSONObjects(JSONArray jsonArray, IterateFunc<JSONObject> iterateFunc) {
        int count = jsonArray == null ? 0 : jsonArray.length();
        for (int i = 0; i < count; i++) {
            // Only object entries reach the callback, in index order; a null or empty array means
            // no calls.
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            iterateFunc.on(json);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Factory types 
    ///////////////////////////////////////////////////////////////////////

    public static interface FromJSONObjectFactory<T> {
        /**
         * Returning null from create leaves that element out of the unpack results.
         */
        public T create(JSONObject element);
    }

    public static interface FromStringFactory<T> {
        public T create(String element);
    }
    
    public static interface FromDoubleFactory<T> {
        public T create(Double element);
    }
    
    public static interface FromIntegerFactory<T> {
        public T create(Integer element);
    }
    
    /**
     * Builds a whole list from one array, as unpackMapOfJSONArrays does for each key.
     */
    public static interface ListFactory<T> {
        public List<T> create(JSONArray array);
    }
    
    /**
     * Callback for iterateArrayOfJSONObjects, called once per object entry.
     */
    public static interface IterateFunc<T> {
        public void on(T element);
    }
    
    public interface MapFunc<T> {
        /** map a list element to a JSON element. If the function returns `null` and nulls are not
         * included, the element is excluded from the resulting array. */
        public Object map(T element);
    }
}
