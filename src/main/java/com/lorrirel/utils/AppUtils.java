package com.lorrirel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Identity of this app install: its per-install id and its version.
 */
public class AppUtils {
    private static final String PREFERENCES_NAME = "AppUtils";
    private static final String UUID_KEY = "uuid";

    /**
     * Generated once and kept in the shared preferences, so it stays the same for this install.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(UUID_KEY, uuid).commit();
        }
        return uuid;
    }

    /**
     * The versionName, e.g. "2.0.9".
     */
    public static String getVersion(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * The versionCode, e.g. 153.
     */
    public static int getBuild(Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * Version name and code together, e.g. "2.0.9 (153)"; it changes with each release.
     */
    public static String getAppInfo(Context context) {
        return getVersion(context) + " (" + getBuild(context) + ")";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app always finds its own package.
            throw new IllegalStateException(e);
        }
    }
}
