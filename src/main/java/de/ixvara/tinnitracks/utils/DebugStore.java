/*
 * Keeps a few debug values in one JSON object held in memory and persisted through FileCache under
 * a single entry. Each value is stored as a string scrambled with a key derived from its own name.
 * setString and getString are the only path into the object, and every write rewrites the whole
 * entry. The public methods record when each storage identifier was last used and hold a flag that
 * says whether to send storage information.
 */
package de.ixvara.tinnitracks.utils;

import android.util.Log;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.CryptoUtils;
import com.lorrirel.utils.HashUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugStore {
    public static final String TAG = "DebugStore";

    private final FileCache mFileCache;
    private JSONObject mLookup;
    /**
     * Name of the FileCache entry; clear() repeats this literal, so both must change together.
     */
    private final String FILE_CACHE_KEY = "DebugStoreDefault";

    public DebugStore(FileCache fileCache){
        mFileCache = fileCache;

        // An existing entry is read back. If there is no entry or the read yields null, an empty
        // object is created and written at once, so the entry exists from then on.
        if (mFileCache.entryWithKey(FILE_CACHE_KEY) != null){
            mLookup = mFileCache.readJSONObjectFromEntry(FILE_CACHE_KEY);
        }
        if (mLookup == null){
            mLookup = new JSONObject();
            writeToCache();
        }

        init();
    }

    private void init() {

    }

    /**
     * Merges the identifier into a JSON map of identifier to epoch milliseconds, kept as one
     * stored string, so calling again with the same identifier overwrites its time instead of
     * adding a duplicate.
     */
    public void rememberUsedStorage(String storageIdentifier) {
        JSONObject lookup = null;
        try {
            String jsonString = getString("rememberUsedStorage");
            if (jsonString != null){
                lookup = new JSONObject(jsonString);
            }
            if (lookup == null){
                lookup = new JSONObject();
            }

            lookup.put(storageIdentifier, DateTime.now().getMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setString("rememberUsedStorage", "" + lookup);
    }

    public Map<String, DateTime> getLastUsedStorageList() {
        Map<String, DateTime> list = new HashMap<>();
        try {
            String jsonString = getString("rememberUsedStorage");
            if (jsonString != null){
                JSONObject lookup = new JSONObject(jsonString);
                JSONArray names = lookup.names();
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    // Each value was written as epoch milliseconds by rememberUsedStorage and
                    // becomes a DateTime again here.
                    list.put(key, new DateTime(lookup.get(key)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void setShouldSendStorageInformation(boolean shouldSend){
        setString("shouldSendStorageInformation", shouldSend + "");
    }

    public boolean shouldSendStorageInformation(){
        String str = getString("shouldSendStorageInformation");
        if (str != null){
            return Boolean.valueOf(str);
        }
        // An unset flag means sending is allowed.
        return true;
    }

    private void writeToCache(){
        mFileCache.writeJSONObjectToEntry(mLookup, FILE_CACHE_KEY);
    }

    private void setString(String key, String string){
        if (string != null){
            String encryptedString = encryptString(string, key);
            try {
                mLookup.put(key, encryptedString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            writeToCache();
        } else {
            removeStringForKey(key);
        }
    }

    /**
     * org.json's getString throws when the key is absent; that case is logged and ends as a null
     * return.
     */
    private String getString(String key){
        String stringData = null;
        try {
            stringData = mLookup.getString(key);
        } catch (JSONException e) {
            Log.i(TAG, e.getMessage());
        }
        if (stringData != null){
            return decryptString(stringData, key);
        }
        return null;
    }

    private void removeStringForKey(String key) {
        mLookup.remove(key);
        writeToCache();
    }

    /**
     * Upper-casing with a fixed locale makes the result independent of the device language, and
     * keys that differ only in case get the same derived key; renaming a key loses access to its
     * stored value.
     */
    private String encryptionKeyWithKey(String key){
        String keyPrefix = "tt-obscurityPower!!-";

        String upperCaseKey = key.toUpperCase(Locale.ENGLISH);

        String keyString = HashUtils.hashSHA1WithEncoding(keyPrefix + upperCaseKey, Charset.forName("utf-8"));
        return keyString;
    }

    private String encryptString(String plainString, String key){
        String xorKey = encryptionKeyWithKey(key);
        byte[] finalXorWithKey = CryptoUtils.xorWithKey(plainString.getBytes(Charset.forName("UTF-8")), xorKey.getBytes());
        String cypherString = HashUtils.byteArrayToHexString(finalXorWithKey);

        return cypherString;
    }

    /**
     * Reverses encryptString: hex to bytes, the same XOR with the same derived key, then UTF-8
     * decoding.
     */
    private String decryptString(String cypherString, String key){
        String xorKey = encryptionKeyWithKey(key);
        byte cipherBytes[] = HashUtils.hexStringToByteArray(cypherString);
        byte finalXorWithKey[] = CryptoUtils.xorWithKey(cipherBytes, xorKey.getBytes());
        String plainString = new String(finalXorWithKey, Charset.forName("utf-8"));

        return plainString;
    }

    /**
     * Drops the in-memory values and the file entry; nothing is written again until the next
     * setter call.
     */
    public void clear(){
        if (mFileCache != null){
            mLookup = new JSONObject();

            mFileCache.removeEntryWithKey("DebugStoreDefault");
        }
    }
}
