/*
 * Loads songs from the device media store as DeviceSong objects, one per cursor row flagged as
 * music. getSongs dispatches on the source, and the private loader checks storage permission and
 * walks the query cursor. Each DeviceSong copies its fields from the cursor's current row in its
 * constructor, and can later build an identifier string and open an input stream on its content
 * URI.
 */
package com.lorrirel.facades;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.lorrirel.utils.AppUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceMusicFacade {

    public enum Source {
        MEDIASTORE,
        GOOGLE_PLAYLIST,
        GOOGLE_MUSIC
    }

    private static final String TAG = "DeviceMusicFacade";

    /**
     * Only MEDIASTORE yields a list; GOOGLE_PLAYLIST and GOOGLE_MUSIC fall through to null.
     * Callers must therefore handle both null and an empty list.
     */
    public static List<DeviceSong> getSongs(Context context, Source source) {
        switch (source) {
            case MEDIASTORE:
                return getDeviceMusicSongs(context);
            case GOOGLE_PLAYLIST:
                break;
            case GOOGLE_MUSIC:
                break;
        }
        return null;
    }

    private static List<DeviceSong> getDeviceMusicSongs(Context context) {
        List<DeviceSong> returnList = new ArrayList<>();

        boolean hasStorage = false;
        // From API 23 the storage read permission is checked at runtime. On older versions the
        // check is skipped and storage is treated as available.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                hasStorage = true;
            }
        } else {
            hasStorage = true;
        }

        // Without the permission the method returns an empty list rather than null.
        if (hasStorage) {
            ContentResolver cr = context.getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            // A null projection fetches every column, and the DeviceSong constructor looks each
            // one up by name.
            final Cursor cur = cr.query(uri, null, selection, null, null);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        // A row whose constructor throws is logged and skipped, so one bad entry
                        // does not abort the scan.
                        try {
                            returnList.add(new DeviceSong(cur, Source.MEDIASTORE));
                        } catch (Exception e) {
                            Log.d(TAG, "Ignore corrupt DeviceSong!");
                        }
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }

        return returnList;
    }

    /**
     * Holds one audio row's metadata. For a row not flagged as music, every field except source
     * keeps its default.
     */
    public static class DeviceSong {
        private Long id;
        private long filesize = 0;
        private String displayName = null;
        private Uri contentUri;
        private String name = null;
        private String album = null;
        private Long albumId = null;
        private String artist = null;
        private long duration = 0;
        private String data = null;
        private boolean isMusic = false;
        private String trackNumber = null;
        private String discNumber = null;

        private final Source source;

        public DeviceSong(Cursor cursor, Source source) {
            this.source = source;

            // Any exception thrown while reading these columns propagates to the loader, which
            // drops the row.
            int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int filesizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int displayColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int trackNumberColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);

            String value = cursor.getString(isMusicColumn);
            // Only the exact string "1" counts as music. Other non-zero values pass the query but
            // leave the object empty.
            isMusic = (value != null && "1".equals(value));

            if (isMusic) {
                // A null or empty title falls back to the display name.
                if (cursor.getString(nameColumn) != null && !cursor.getString(nameColumn).isEmpty()) {
                    name = cursor.getString(nameColumn);
                } else {
                    name = cursor.getString(displayColumn);
                }

                id = cursor.getLong(idColumn);
                // Appending the row id to the external audio URI gives the URI that
                // createInputStream opens.
                contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                filesize = cursor.getLong(filesizeColumn);
                album = cursor.getString(albumColumn);
                albumId = cursor.getLong(albumIdColumn);
                artist = cursor.getString(artistColumn);
                duration = cursor.getLong(durationColumn);
                data = cursor.getString(dataColumn);
                displayName = cursor.getString(displayColumn);

                String track = cursor.getString(trackNumberColumn);

                // The last three digits are the track number, anything before them is the disc number
                if (track != null) {
                    int trackLength = track.length();
                    // For example, "1005" splits into track "005" and disc "1", while "12" stays
                    // track "12" with a null disc number.
                    if (trackLength > 3) {
                        int seperator = trackLength - 3;
                        trackNumber = track.substring(seperator, trackLength);
                        discNumber = track.substring(0, seperator);
                    } else {
                        trackNumber = track;
                    }
                }
            }
        }

        public Uri getContentUri() {
            return contentUri;
        }

        public String getLocalIdentifer(Context context) {
            // The enum contributes its name, such as MEDIASTORE, and a non-music row contributes
            // its id as "null".
            return "aos." + AppUtils.getUUID(context) + "." + source + "." + id;
        }

        /**
         * Boxes the primitive size, which is 0 for non-music rows.
         */
        public Long getFilesize() {
            return filesize;
        }

        public String getFilename() {
            return displayName;
        }

        public String getTitle() {
            return name;
        }

        public String getAlbum() {
            return album;
        }

        public Long getAlbumId() {
            return albumId;
        }

        public String getArtist() {
            return artist;
        }

        public long getDuration() {
            return duration;
        }

        public String getDiscNumber() {
            return discNumber;
        }

        public String getTrackNumber() {
            return trackNumber;
        }

        public String getData() {
            return data;
        }

        public Source getSource() {
            return source;
        }

        /**
         * Returns null when one of the caught exceptions occurs. The caller owns any stream
         * returned and must close it.
         */
        public InputStream createInputStream(Context context) {
            InputStream inputStream = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                inputStream = contentResolver.openInputStream(contentUri);
            } catch (NullPointerException | FileNotFoundException e) {
                e.printStackTrace();
            }

            return inputStream;
        }

        @Override
        public String toString() {
            return isMusic+" : "+displayName;
        }
    }
}
