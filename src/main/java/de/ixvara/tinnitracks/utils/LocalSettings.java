/*
 * Holds per-installation settings in one JSON object that is loaded from, and written back to, a
 * single FileCache entry. Each setter turns its value into text, scrambles it with a key derived
 * from the setting's name and rewrites the whole entry. Each getter unscrambles and parses the
 * text, falling back to a fixed default when the setting is absent. Passing null to the string
 * helper removes the setting instead, which is how the DateTime and File setters clear their
 * values. The constructor loads the object before init reads the first-usage flag.
 */
package de.ixvara.tinnitracks.utils;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.CryptoUtils;
import com.lorrirel.utils.HashUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class caches local settings for the current installation.
 */
public class LocalSettings {
    public static final String TAG = "LocalSettings";

    private final FileCache mFileCache;
    private JSONObject mLookup;
    /**
     * Entry name; clear() repeats this literal, so both must change together.
     */
    private final String FILE_CACHE_KEY = "LocalSettingsDefault";

    /**
     * Snapshot of the first-usage flag taken once in init; later changes to the stored flag do not
     * update it.
     */
    private boolean isFirstAppUsage;

    public LocalSettings(FileCache fileCache){
        mFileCache = fileCache;

        if (mFileCache.entryWithKey(FILE_CACHE_KEY) != null){
            mLookup = mFileCache.readJSONObjectFromEntry(FILE_CACHE_KEY);
        }
        // A null read, whether from a missing or an unreadable entry, starts an empty object that
        // is written immediately.
        if (mLookup == null){
            mLookup = new JSONObject();
            writeToCache();
        }

        init();
    }

    /**
     * A missing flag reads as false, so isFirstUsage is true only if setFirstUsage(true) was saved
     * before this object was built. The stored flag is then set to false, so the next instance
     * reports false.
     */
    private void init() {
        boolean firstUsage = getFirstUsage();

        isFirstAppUsage = firstUsage;
        if (firstUsage){
            setFirstUsage(false);
        }
    }

    public void setAppRatingTriggeredForBuild(int buildNumber){
        setString("appRatingTriggeredForBuild", buildNumber+"");
    }

    public int getAppRatingTriggeredForBuild(){
        String buildStr = getString("appRatingTriggeredForBuild");
        if (buildStr != null){
            // Integer.valueOf throws NumberFormatException if the stored text is not a decimal
            // integer; an unset value yields -1.
            return Integer.valueOf(buildStr);
        }
        return -1;
    }

    public void setAppRatingDialogAfter(DateTime dateTime){
        if (dateTime != null){
            // Dates are stored as epoch milliseconds in text; null removes the setting, so the
            // getter then returns null.
            setString("appRatingShowDialogAfter", dateTime.getMillis() + "");
        } else {
            setString("appRatingShowDialogAfter", null);
        }
    }

    public DateTime getAppRatingShowDialogAfter(){
        String millis = getString("appRatingShowDialogAfter");
        if (millis != null){
            return new DateTime(Long.valueOf(millis));
        }
        return null;
    }

    public void setLocalPapersVersion(int version){
        setString("localPapersVersion", version+"");
    }

    public int getLocalPapersVersion(){
        String versionStr = getString("localPapersVersion");
        if (versionStr != null){
            return Integer.valueOf(versionStr);
        }
        return -1;
    }

    public void setFirstUsage(boolean firstUsage) {
        if (firstUsage){
            // The key string also feeds the derived scrambling key, so renaming it makes earlier
            // stored values unreadable.
            setString("firstuage", "true");
        } else {
            setString("firstuage", "false");
        }
    }

    private boolean getFirstUsage() {
        String firstUsage = getString("firstuage");
        if (firstUsage != null){
            boolean firstUsageBoolean = Boolean.valueOf(firstUsage);
            return firstUsageBoolean;
        }
        return false;
    }

    public boolean isFirstUsage(){
        return isFirstAppUsage;
    }

    public void setAllowVideoNotify(boolean enabled){
        setString("allowVideoNotify", enabled+"");
    }

    public boolean isAllowVideoNotify() {
        String allowNotify = getString("allowVideoNotify");
        if (allowNotify != null){
            // Boolean.valueOf is true only for "true" in any letter case; an unset value counts as
            // allowed.
            return Boolean.valueOf(allowNotify);
        }
        return true;
    }

    public void setCurrentFeedbackAvailable(boolean status){
        setString("currentFeedbackAvailable", status+"");
    }

    public boolean isCurrentFeedbackAvailable(){
        String availableStr = getString("currentFeedbackAvailable");
        if (availableStr != null){
            return Boolean.valueOf(availableStr);
        }
        return false;
    }

    public void setNotificationVideoSchedule(DateTime dateTime){
        if (dateTime != null){
            setString("notificationVideoSchedule", dateTime.getMillis() + "");
        } else {
            setString("notificationVideoSchedule", null);
        }
    }

    public DateTime getNotificationVideoSchedule(){
        String millis = getString("notificationVideoSchedule");
        if (millis != null){
            return new DateTime(Long.valueOf(millis));
        }
        return null;
    }

    public void setMediaPlayerRepeatMode(int repeatMode){
        setString("media_player_repeat_mode", repeatMode+"");
    }

    public int getMediaPlayerRepeatMode(){
        String repeatMode = getString("media_player_repeat_mode");
        if (repeatMode != null){
            return Integer.valueOf(repeatMode);
        }
        // Unset repeat and playlist modes, ratings and trigger runs all read as 0.
        return 0;
    }

    public void setMediaPlayerPlaylistMode(int playlistMode){
        setString("media_player_playlist_mode", playlistMode+"");
    }

    public int getMediaPlayerPlaylistMode(){
        String playlistMode = getString("media_player_playlist_mode");
        if (playlistMode != null){
            return Integer.valueOf(playlistMode);
        }
        return 0;
    }

    public void setNotificationVideoLastRating(int rating){
        setString("notificationVideoLastRating", rating+"");
    }

    public int getNotificationVideoLastRating(){
        String lastRating = getString("notificationVideoLastRating");
        if (lastRating != null){
            return Integer.valueOf(lastRating);
        }
        return 0;
    }

    public void setNotificationVideoTriggerRun(int run){
        setString("notificationVideoTriggerCounter", run+"");
    }

    public int getNotificationVideoTriggerRun(){
        String repeatMode = getString("notificationVideoTriggerCounter");
        if (repeatMode != null){
            return Integer.valueOf(repeatMode);
        }
        return 0;
    }

    public void setEQNoticeConfirmed(boolean status){
        if (status){
            setString("eq_notice_confirmed", "true");
        } else {
            setString("eq_notice_confirmed", "false");
        }
    }

    public boolean isEQNoticeConfirmed(){
        String saved = getString("eq_notice_confirmed");
        if (saved != null){
            return Boolean.valueOf(saved);
        }
        return false;
    }

    public void setUserStorageDir(File userStorageDir){
        // Stores the absolute path; a null directory removes the setting.
        setString("userStorageBaseDir", (userStorageDir != null ? userStorageDir.getAbsolutePath() : null));
    }

    public File getUserStorageDir(){
        String dirPath = getString("userStorageBaseDir");
        if (dirPath != null){
            return new File(dirPath);
        }
        return null;
    }

    public void setHasNotifiedStorageAdvice(boolean hasNotified){
        setString("hasNotifiedStorageAdvice", hasNotified+"");
    }

    public boolean hasNotifiedStorageAdvice(){
        String hasNotified = getString("hasNotifiedStorageAdvice");
        if (hasNotified != null){
            return Boolean.valueOf(hasNotified);
        }
        return false;
    }

    public void setAllowLargeTransfersOnlyInWLAN(boolean onlyInWLAN) {
        setString("allowLargeTransfersOnlyInWLAN", onlyInWLAN+"");
    }

    public boolean isAllowLargeTransfersOnlyInWLAN(){
        String onlyInWLAN = getString("allowLargeTransfersOnlyInWLAN");
        if (onlyInWLAN != null){
            return Boolean.valueOf(onlyInWLAN);
        }
        // Unset means large transfers are limited to WLAN.
        return true;
    }

    public void setShowRollbackDialog(boolean enabled){
        if (enabled){
            setString("show_rollback_dialog_enabled", "true");
        } else {
            setString("show_rollback_dialog_enabled", "false");
        }
    }

    /**
     * Reads the same key that setShowRollbackDialog writes; unset means enabled.
     */
    public boolean isRemoteControlRollbackWarningEnabled(){
        String enabled = getString("show_rollback_dialog_enabled");
        if (enabled != null){
            return Boolean.valueOf(enabled);
        }
        return true;
    }

    private void writeToCache(){
        mFileCache.writeJSONObjectToEntry(mLookup, FILE_CACHE_KEY);
    }

    /**
     * Every call writes the full object to the file cache, so n setter calls mean n file writes.
     */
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

    private String getString(String key){
        String stringData = null;
        try {
            stringData = mLookup.getString(key);
        } catch (JSONException e){}
        if (stringData != null){
            return decryptString(stringData, key);
        }
        return null;
    }

    private void removeStringForKey(String key) {
        mLookup.remove(key);
        writeToCache();
    }

    private String encryptionKeyWithKey(String key){
        String keyPrefix = "tt-obscurityPower!!-";

        // Locale.ENGLISH keeps the upper-casing independent of the device language, so the derived
        // key is the same on every device.
        String upperCaseKey = key.toUpperCase(Locale.ENGLISH);

        String keyString = HashUtils.hashSHA1WithEncoding(keyPrefix + upperCaseKey, Charset.forName("utf-8"));
        return keyString;
    }

    private String encryptString(String plainString, String key){
        String xorKey = encryptionKeyWithKey(key);
        // Plain text is taken as UTF-8 bytes, while the key string's bytes use the platform
        // default charset; decryptString uses the same pair.
        byte[] finalXorWithKey = CryptoUtils.xorWithKey(plainString.getBytes(Charset.forName("UTF-8")), xorKey.getBytes());
        String cypherString = HashUtils.byteArrayToHexString(finalXorWithKey);

        return cypherString;
    }

    private String decryptString(String cypherString, String key){
        String xorKey = encryptionKeyWithKey(key);
        byte cipherBytes[] = HashUtils.hexStringToByteArray(cypherString);
        // Repeats the XOR with the same derived key to undo encryptString, then decodes the bytes
        // as UTF-8.
        byte finalXorWithKey[] = CryptoUtils.xorWithKey(cipherBytes, xorKey.getBytes());
        String plainString = new String(finalXorWithKey, Charset.forName("utf-8"));

        return plainString;
    }

    /**
     * The in-memory object is emptied and the file entry removed. A new entry is written only by
     * the next setter, and isFirstUsage keeps its earlier value.
     */
    public void clear(){
        if (mFileCache != null){
            mLookup = new JSONObject();

            mFileCache.removeEntryWithKey("LocalSettingsDefault");
        }
    }
}
