/*
 * Parses branding for the menu and the player: text, image and icon URLs, and two colours.
 * parseColor turns the colour strings into Android ARGB ints and falls back to 0 when the key
 * yields no string. An instance from create() has null for every URL and text and 0 for both
 * colours.
 */
package de.ixvara.tinnitracks.models.remote;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrirel.utils.JSONUtils;

import java.net.URL;

import org.json.JSONObject;

public class APIUserBranding {
    @NonNull
    public static final JSONUtils.FromJSONObjectFactory<APIUserBranding> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUserBranding>() {
        @Override
        public APIUserBranding create(@Nullable JSONObject json) {
            if (null != json) {
                return new APIUserBranding(json);
            }
            return null;
        }
    };

    /**
     * As an ARGB int, 0 is fully transparent black. It is both the field default and the fallback
     * when no colour is sent.
     */
    private int mMenuImageBGColor = 0;
    private String mMenuImageTitle;
    private URL mMenuImageUrl;
    private URL menuBottomUrl;
    private String menuBottomText;
    private URL mPlayerIconDarkUrl;
    private URL mPlayerIconLightUrl;
    private URL mPlayerIcon;
    private URL mPlayerIconBig;
    private int mPlayerIconBorderColor = 0;

    private APIUserBranding() {
    }

    private APIUserBranding(@NonNull JSONObject json) {
        // For example, "#FF0000" becomes 0xFFFF0000. A string that Color.parseColor cannot read
        // makes it throw IllegalArgumentException, which leaves this constructor and the factory.
        mMenuImageBGColor = parseColor(JSONUtils.optString(json, "menuImageBGColor"), 0);
        mMenuImageTitle = JSONUtils.optString(json, "menuImageTitle");
        mMenuImageUrl = JSONUtils.optURL(json, "menuImageUrl");
        menuBottomUrl = JSONUtils.optURL(json, "menuBottomUrl");
        menuBottomText = JSONUtils.optString(json, "menuBottomText");
        mPlayerIconDarkUrl = JSONUtils.optURL(json, "playerIconDarkUrl");
        mPlayerIconLightUrl = JSONUtils.optURL(json, "playerIconLightUrl");
        // Four separate icon URLs are kept: a dark and a light variant plus "playerIcon" and
        // "playerIconBig". Each is null on its own when its key yields no URL.
        mPlayerIcon = JSONUtils.optURL(json, "playerIcon");
        mPlayerIconBig = JSONUtils.optURL(json, "playerIconBig");
        mPlayerIconBorderColor = parseColor(JSONUtils.optString(json, "playerIconBorderColor"), 0);
    }

    @Nullable
    public static APIUserBranding create(@Nullable final JSONObject json) {
        return FACTORY.create(json);
    }

    @Nullable
    public static APIUserBranding create() {
        return new APIUserBranding();
    }

    public int getMenuImageBGColor() {
        return mMenuImageBGColor;
    }

    @Nullable
    public String getMenuImageTitle() {
        return mMenuImageTitle;
    }

    @Nullable
    public URL getMenuImageUrl() {
        return mMenuImageUrl;
    }

    @Nullable
    public URL getPlayerIconDarkUrl() {
        return mPlayerIconDarkUrl;
    }

    @Nullable
    public URL getPlayerIconLightUrl() {
        return mPlayerIconLightUrl;
    }

    @Nullable
    public URL getPlayerIcon() {
        return mPlayerIcon;
    }

    @Nullable
    public URL getPlayerIconBig() {
        return mPlayerIconBig;
    }

    public int getPlayerIconBorderColor() {
        return mPlayerIconBorderColor;
    }

    /**
     * Only a null string gets defaultColor; an empty or malformed string is passed on to
     * Color.parseColor.
     */
    private static int parseColor(@Nullable final String color, int defaultColor) {
        if (null != color) {
            return Color.parseColor(color);
        }
        return defaultColor;
    }

    @Nullable
    public URL getMenuBottomUrl() {
        return menuBottomUrl;
    }

    @Nullable
    public String getMenuBottomText() {
        return menuBottomText;
    }
}
