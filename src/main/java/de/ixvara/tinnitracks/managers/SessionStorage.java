/*
 * Persists strings under keys in one JSONObject, which is written whole to a FileCache entry after
 * every change. Each value is XOR-ed with the bytes of a SHA-1 string derived from its own key and
 * stored as hex. Reading reverses the same steps, so a value only reads back correctly under the
 * key it was stored with. JSON objects go through the string methods as their text form.
 */
package de.ixvara.tinnitracks.managers;

import android.util.Log;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.CryptoUtils;
import com.lorrirel.utils.HashUtils;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStorage {
	private final FileCache mFileCache;
	private JSONObject mLookup;
	private final String FILE_CACHE_KEY = "SessionStorage";
	public final static String TAG = "SessionStorage";

	public SessionStorage(FileCache fileCache) {
		mFileCache = fileCache;
		// A missing entry, or one that reads back as null, leaves mLookup null, so a fresh empty
		// object is created and written at once.
		if (mFileCache.entryWithKey(FILE_CACHE_KEY) != null) mLookup = mFileCache.readJSONObjectFromEntry(FILE_CACHE_KEY);
		if (mLookup == null) {
			mLookup = new JSONObject();
			writeToCache();
		}
	}

	private void writeToCache() {
		mFileCache.writeJSONObjectToEntry(mLookup, FILE_CACHE_KEY);
	}

	public void storeString(String storeAs, String string) {
		// Storing null deletes the key instead of storing anything.
		if (string != null) {
			String encryptedString = encryptString(string, storeAs);
			try {
				mLookup.put(storeAs, encryptedString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			writeToCache();
		}
		else {
			removeObjectForKey(storeAs);
		}
	}

	public String readString(String key) {
		String decryptedString = null;
		String encryptedString = null;
		try {
			// A missing key makes getString throw; the exception is logged and null is returned.
			encryptedString = mLookup.getString(key);
		} catch (JSONException e) {
			Log.i(TAG, e.getMessage());
		}
		if (encryptedString != null) {
			decryptedString = decryptString(encryptedString, key);
		}
		return decryptedString;
	}

	public JSONObject readJSONObject(String key) {
		String jsonString = readString(key);
		// Unparseable text yields null, the same as a missing key.
		if (jsonString != null) {
			try {
				return new JSONObject(jsonString);
			} catch (JSONException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public void storeJSONObject(String key, JSONObject obj) {
		String jsonString = null;
		if (obj != null) {
			jsonString = obj.toString();
		}
		storeString(key, jsonString);
	}

	public void removeObjectForKey(String storeAs) {
		// Removing a missing key changes nothing, but the cache is still rewritten.
		mLookup.remove(storeAs);
		writeToCache();
	}

	// encryption utils

	private String encryptionKeyWithKey(String key) {
		// The key is uppercased first, so keys differing only in case derive the same XOR key
		// while staying separate JSON entries; a null key throws here.
		return HashUtils.hashSHA1WithEncoding("tt-obscurityPower!!-" + key.toUpperCase(Locale.ENGLISH), Charset.forName("utf-8"));
	}

	private String encryptString(String string, String key) {
		String xorKey = encryptionKeyWithKey(key);
		byte[] source = string.getBytes(Charset.forName("UTF-8"));

		String encrypted = HashUtils.byteArrayToHexString(CryptoUtils.xorWithKey(source, xorKey.getBytes()));

		return encrypted;
	}

	private String decryptString(String string, String key) {
		String xorKey = encryptionKeyWithKey(key);

		byte data[] = HashUtils.hexStringToByteArray(string);
		// XOR with the same key bytes undoes encryptString, and the bytes are decoded as UTF-8, as
		// they were encoded.
		byte mixed[] = CryptoUtils.xorWithKey(data, xorKey.getBytes());
		return new String(mixed, Charset.forName("utf-8"));
	}
}
