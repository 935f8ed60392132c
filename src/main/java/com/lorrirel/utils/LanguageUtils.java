/*
 * Loads string resources and fills %%key%% placeholders from a Map or a JSONObject of
 * replacements. The resource overloads load the text and then delegate to the string overloads.
 */
package com.lorrirel.utils;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LanguageUtils {
    
    public static String getLocalizedString(Context context, int resourceID)
    {
        String res = null;
        // A null context gives null, which then passes through replacement unchanged.
        if(context != null)
            res = context.getString(resourceID);
        
        return res;
    }
    
    public static String getLocalizedString(Context context, int resourceID, JSONObject replacements)
    {
        String string = getLocalizedString(context, resourceID);
        return getLocalizedString(string, replacements);
    }
    
    public static String getLocalizedString(Context context, int resourceID, Map<String, String> replacements)
    {
        String string = getLocalizedString(context, resourceID);
        return getLocalizedString(string, replacements);
    }

    public static String getLocalizedString(String string, JSONObject replacements)
    {
        // JSON values become strings first, with non-string values turned into text.
        Map<String, String> mapOfStrings = JSONUtils.unpackMapOfStrings(replacements, JSONUtils.STRING_IDENTITY);
        return getLocalizedString(string, mapOfStrings);
    }

    public static String getLocalizedString(String string, Map<String, String> replacements)
    {
        Iterator<Map.Entry<String, String>> i = replacements.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> entry = i.next();
            String placeholder = entry.getKey();
            String value = entry.getValue();

            if (string != null && placeholder != null && value != null) {
                // placeholders look like %%key%% and are matched case-insensitively
                String finalPlaceholder = "%%(?i)" + Pattern.quote(placeholder) + "%%";
                // quoteReplacement makes $ and backslash in the value literal. For example, key
                // "name" with value "Ann" turns "Hi %%NAME%%" into "Hi Ann".
                string = string.replaceAll(finalPlaceholder, Matcher.quoteReplacement(value));
            }

            // Every entry is removed after use, so the caller's map is empty afterwards and must
            // be modifiable.
            i.remove();
        }

        return string;
    }
}
