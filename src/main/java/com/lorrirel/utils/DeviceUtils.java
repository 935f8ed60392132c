package com.lorrirel.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

/**
 * Convenience methods to query Android System Info.
 * Some methods require an Activity instance to work properly.
 */
public class DeviceUtils {
    /**
     * @return a multi-line summary of the OS and hardware information
     */
    public static String getDeviceInfoString() {
        // Built from the getters below. Passing null means a missing language would show as
        // "null".
        String info = "Device-Informations:";
        info += ("\n OS Language: " + getDeviceLanguage(null));
        info += ("\n OS Build: " + getBuildNumber());
        info += ("\n OS Version: " + getOSVersion());
        info += ("\n OS Kernel: " + getKernelVersion());
        info += ("\n OS Incrementation: " + getOSIncrementation());
        info += ("\n OS API Level: " + getAPILevel());
        info += ("\n HW Manucator (if): " + getHardwareManufacturerIfAny());
        info += ("\n HW Serial (if): " + getHardwareSerialNumberIfAny());
        info += ("\n HW Device: " + getDevice());
        info += ("\n HW Model: " + getModel());
        info += ("\n HW Product: " + getProduct());
        return info;
    }

    /**
     * Returns the device's default locale language in Android/Java Locale format lowercase
     *
     * @return the language string or nullReplacement
     */
    public static String getDeviceLanguage(String nullReplacement) {
        String language = Locale.getDefault().getLanguage();
        return language != null ? language : nullReplacement;
    }

    /**
     * Gets the Hardware Serial Number - if any.
     * Just returns what the Java API knows.
     *
     * @return the Hardware Serial
     */
    public static String getHardwareSerialNumberIfAny() {
        // On newer Android releases Build.SERIAL reports "unknown" to ordinary apps, which is why
        // the name says IfAny.
        return Build.SERIAL;
    }

    /**
     * @return the Hardware Manufacturer
     */
    public static String getHardwareManufacturerIfAny() {
        return Build.MANUFACTURER;
    }

    /**
     * @return the Hardware Brand
     */
    public static String getHardwareBrandIfAny() {
        return Build.BRAND;
    }

    /**
     * @return the Build fingerprint
     */
    public static String getBuildFingerprint() {
        return Build.FINGERPRINT;
    }

    /**
     * @return the Build ID
     */
    public static String getBuildNumber() {
        return Build.ID;
    }

    /**
     * @return the OS Incrementation
     */
    public static String getOSIncrementation() {
        return Build.VERSION.INCREMENTAL;
    }

    /**
     * @return the OS release version as String.
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return the Kernel Version as String.
     */
    public static String getKernelVersion() {
        // Read from the Java system property rather than from Build.
        return System.getProperty("os.version");
    }

    /**
     * @return Integer: The API Level
     */
    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Gets the Hardware Device - if any.
     *
     * @return the Hardware Device.
     */
    public static String getDevice() {
        return Build.DEVICE;
    }

    /**
     * Gets the Hardware Model - if any.
     *
     * @return the Hardware Model.
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Gets the Hardware Product - if any.
     *
     * @return the Hardware Product.
     */
    public static String getProduct() {
        return Build.PRODUCT;
    }


    /**
     * Finds out the orientation of the current Activity.
     *
     * @param context the Activity context to get the Orientation
     * @return either Configuration.ORIENTATION_LANDSCAPE or .ORIENTATION_PORTRAIT
     */
    public static int getOrientation(Context context) {
        // Values are the Configuration.ORIENTATION_* constants, taken from the configuration of
        // the given context's resources.
        return context.getResources().getConfiguration().orientation;
    }
    
    /**
     * Hides the Keyboard.
     */
    public static void hideKeyboard(Activity activity) {
        // hide virtual keyboard
        View v = activity.getCurrentFocus();
        // The window token comes from the focused view, so with nothing focused the call does
        // nothing.
        if (v != null) {
            Log.d("TAG", "KEYBOARD: HIDE");
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly on screen.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showKeyboard(Activity activity) {
        // show virtual keyboard
        View v = activity.getCurrentFocus();
        if (v != null) {
            Log.d("TAG", "KEYBOARD: SHOW");
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT is only a request, and the input method may decline it.
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}
