/*
 * Static helpers for the media layer: they look up a track and its uploaded and converted remote
 * forms, decide whether stored media is encrypted, derive a per-user decrypt key and copy a file
 * with optional decryption. A key from buildDecryptKey is passed to copy, which then reads the
 * source through a decrypting stream.
 */
package de.ixvara.tinnitracks.media;

import com.google.common.base.Charsets;
import com.lorrirel.utils.HashUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.managers.music.MusicDownloadInfo;
import de.ixvara.tinnitracks.media.streams.DecryptRandomAccessInputStream;
import de.ixvara.tinnitracks.media.streams.RandomAccessInputStream;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIConvertedTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class MediaUtils {

    public static MusicTrack getTrack(final MyApplication application, final String remoteIdentifier) {
        return (MusicTrack) application.getDataManager().getMusicLibrary().getModel().getTitlesByRemoteIdentifier()
                .get(remoteIdentifier);
    }

    /**
     * This and getConvertedTrack pass null through, so getConvertedTrack(getUploadedTrack(null))
     * yields null without a check at each step.
     */
    public static APIUploadedTrack getUploadedTrack(final MusicTrack musicDB) {
        return (musicDB != null ? musicDB.getRemoteSong() : null);
    }

    public static APIConvertedTrack getConvertedTrack(final APIUploadedTrack uploadedTrack) {
        return (uploadedTrack != null ? uploadedTrack.getConvertedTrack() : null);
    }

    public static boolean isEncrypted(final MyApplication application) {
        // Media counts as encrypted whenever user storage is not private.
        return !application.getUserStorage().isPrivate();
    }

    public static byte[] buildDecryptKey(final MyApplication application, final MusicDownloadInfo downloadInfo) {
        final String identConvTrack = downloadInfo.getIdentifier();
        // Expects an uploaded track with a converted track for this identifier. The key input is
        // the download identifier followed by the converted track's identifier.
        final APIUploadedTrack uploadedTrack = application.getDataManager().getRemoteMedia().getUploadedTrackForIdentifier(identConvTrack);
        return buildDecryptKey(application, (identConvTrack + uploadedTrack.getConvertedTrack().getIdentifier()));
    }

    public static byte[] buildDecryptKey(final MyApplication application, final String inputKey) {
        // The current user's identifier is appended, so the same track gives a different key for
        // each user.
        final String extKey = inputKey + application.getRemoteAPI().getUser().getUser().getIdentifier();

        final StringBuilder builder = new StringBuilder();
        // Hashes extKey with the digits 0 to 9 appended ("abc0", "abc1" up to "abc9" for extKey
        // "abc") and joins the ten lowercase results into the key bytes.
        for (int i=0; i<10; i++) {
            builder.append(HashUtils.hashMD5((extKey + i).getBytes(Charsets.UTF_8)).toLowerCase(Locale.US));
        }
        return builder.toString().getBytes(Charsets.UTF_8);
    }

    private static long copy(final InputStream from, final OutputStream to) throws IOException {
        final int BUFFER_SIZE = 4096;
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        int r = 0;
        // Reads until read returns -1. A read of 0 bytes writes nothing and the loop continues.
        while (r >= 0) {
            r = from.read(buf);
            if(r >= 0) {
                to.write(buf, 0, r);
                total += r;
            }
        }
        return total;
    }
    
    public static boolean copy(final File src, final File dest, final byte[] decryptKey) throws IOException {
        boolean copyOK = false;
        // A missing source, a null destination or an existing unwritable destination returns false
        // without opening any stream.
        if (src != null && src.exists() && dest != null) {
            if (dest.exists() == false || dest.canWrite()) {
                InputStream inp = null;
                OutputStream out = null;
                try {
                    if (decryptKey != null) {
                        inp = new DecryptRandomAccessInputStream(new RandomAccessInputStream(src), decryptKey);
                    } else {
                        inp = new FileInputStream(src);
                    }
                    out = new FileOutputStream(dest);

                    // Success means the bytes written equal the source file's length, so a
                    // decrypting stream must yield exactly as many bytes as the encrypted file
                    // holds.
                    final long sizeOfSrc = src.length();
                    final long copySize = copy(inp, out);
                    copyOK = sizeOfSrc == copySize;
                } catch (IOException e) {
                } finally {
                    // IO errors during the copy are swallowed and leave copyOK false. Each stream
                    // is closed in its own try, so a failed close does not skip the other.
                    if (inp != null) {
                        try {
                            inp.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return copyOK;
    }
}
