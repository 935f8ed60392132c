/*
 * Stores one username and password pair in a private SharedPreferences file named by the service.
 * The password is kept only under "encryptPassword", XOR-ed with a key derived from the identifier
 * and saved as hex, and getPassword reverses those steps. reload reads both values into the fields
 * and moves any "password" entry into the encoded form; the setters write through to preferences
 * and update the fields.
 */
package com.lorrirel.utils.keychain;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrirel.utils.CryptoUtils;
import com.lorrirel.utils.HashUtils;

import java.nio.charset.Charset;
import java.util.Locale;

public class SharedPreferencesCredential {
    private final SharedPreferences prefs;
    private final String key;

    private String username;
    private String encryptPassword;

    public SharedPreferencesCredential(Context context, String service, String identifier) {
        super();
        // The identifier only feeds key derivation; preference keys are fixed, so two identifiers
        // under the same service share the same entries.
        this.key = identifier;
        this.prefs = context.getSharedPreferences(service, Context.MODE_PRIVATE);
        reload();
    }

    public static SharedPreferencesCredential keychainCredentialWithIdentifier(Context context, String service, String identifier) {
        return new SharedPreferencesCredential(context, service, identifier);
    }

    public void reload() {
        this.username = this.prefs.getString("username", null);
        this.encryptPassword = this.prefs.getString("encryptPassword", null);
        String oldpass = this.prefs.getString("password", null);
        if (oldpass != null) {
            // The "password" entry is removed before setPassword rewrites it under
            // "encryptPassword", so the move happens once.
            this.prefs.edit().remove("password").apply();
            setPassword(oldpass);
        }
    }

    public void clear() {
        // Clears the whole preferences file for the service, not just this pair; apply writes
        // asynchronously while the fields are reset at once.
        this.prefs.edit().clear().apply();
        this.username = null;
        this.encryptPassword = null;
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("username", username);
        editor.apply();
        this.username = username;
    }

    /**
     * password must be non-null, since encryptString calls getBytes on it.
     */
    public void setPassword(String password) {
        String encryptPassword = encryptString(password);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("encryptPassword", encryptPassword);
        editor.apply();
        this.encryptPassword = encryptPassword;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        if (this.encryptPassword != null)
            return decryptString(this.encryptPassword);
        else
            return null;
    }

    private String encryptionKeyWithKey(String key) {
        final String rawKey = "tt-obscurityPower!!-";
        // Uppercasing with a fixed locale makes identifiers that differ only in case, such as
        // "abc" and "ABC", derive the same key.
        String uniqKey = rawKey + key.toUpperCase(Locale.ENGLISH);
        return HashUtils.hashSHA1WithEncoding(uniqKey, Charset.forName("UTF-8"));
    }

    private String encryptString(String str) {
        String encryptKey = encryptionKeyWithKey(this.key);
        byte[] encryptBuffer = CryptoUtils.xorWithKey(str.getBytes(Charset.forName("UTF-8")), encryptKey.getBytes());
        return HashUtils.byteArrayToHexString(encryptBuffer);
    }

    /**
     * Runs encryptString's steps in reverse order: hex to bytes, XOR with the same derived key,
     * then UTF-8 decoding.
     */
    private String decryptString(String hexIn) {
        String decryptKey = encryptionKeyWithKey(this.key);
        byte[] decryptBuffer = CryptoUtils.xorWithKey(HashUtils.hexStringToByteArray(hexIn), decryptKey.getBytes());
        String decryptStr = new String(decryptBuffer, Charset.forName("UTF-8"));
        return decryptStr;
    }
}
