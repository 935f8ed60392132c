/*
 * Static helpers for app storage. They locate the app's cache, internal and external directories
 * and wrap them as AndroidDataStorage lists, with internal storage first. They also read volume
 * sizes through StatFs and format byte counts for display.
 */
package com.lorrirel.utils.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class DiskStorageUtils {
    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    public static File getPrivateDir(Context context) {
        return context.getFilesDir();
    }
    public static File getPublicDir(Context context) {
        return context.getExternalFilesDir(null);

    }

    public static File getSharedDir() {
        return Environment.getExternalStorageDirectory();
    }
    public static List<AndroidDataStorage> getFilesStorage(Context context) {
        List<AndroidDataStorage> r = getExternalFilesStorage(context);
        // Internal storage is inserted at index 0, ahead of every external entry.
        r.add(0, new AndroidDataStorage(context, getPrivateDir(context)));
        return r;
    }

    private static int countExternalFilesStorage(Context context) {
        List<AndroidDataStorage> r = getExternalFilesStorage(context);
        // Builds the full external list again on each call just to count it.
        return r != null ? r.size() : 0;
    }
    public static List<AndroidDataStorage> getExternalFilesStorage(Context context) {
        List<AndroidDataStorage> r = new ArrayList<>();
        // Entries are null for volumes that are currently unavailable, so those are skipped.
        File[] ff = ContextCompat.getExternalFilesDirs(context, null);
        if(ff != null) {
            for(int i = 0; i < ff.length; i++)
                if(ff[i] != null)
                    r.add(new AndroidDataStorage(context, ff[i]));
        }
        // When at most one external directory was found, the "externalSdCard" entry of the
        // location map adds an app directory at <card>/Android/data/<package>/files.
        if(r.size() <= 1) {
            Map<String, File> maps = ExternalStorageUtils.getAllStorageLocations();
            File af = maps.get("externalSdCard");
            if(af != null)
                r.add(new AndroidDataStorage(context, new File(af, "Android/data/" + context.getPackageName() + "/files")));
        }
        return r;
    }

    public static String getStorageInformation(Context context) {
        String result = "Storage-Informations:";
        result += "\n Cache: " + DiskStorageUtils.getCacheDir(context);
        result += "\n Private: " + DiskStorageUtils.getPrivateDir(context);
        result += "\n Public: " + DiskStorageUtils.getPublicDir(context);
        result += "\n Shared: " + DiskStorageUtils.getSharedDir();
        result += "\n Extern: " + countExternalFilesStorage(context) + " Storage.";
        return result;
    }

    public static long totalMemory(String path) {
        StatFs stat = new StatFs(path);
        // Block count times block size; for example, 1000 blocks of 4096 bytes give 4,096,000
        // bytes.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }
    public static long freeMemory(String path) {
        StatFs stat = new StatFs(path);
        // Counts only the blocks available to the app, which can be fewer than all free blocks.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
    public static long busyMemory(String path) {
        // Constructs two StatFs objects, one for the total and one for the free space.
        return totalMemory(path) - freeMemory(path);
    }

    /**
     * Picks the largest power-of-1024 unit that does not exceed size and prints up to two
     * decimals. For example, 1536 gives "1.5 Kb" and 1023 gives "1023 byte". Negative sizes take
     * the byte branch.
     */
    public static String bytesToHuman (long size)
    {
        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        // Eb is 2^60, and Long.MAX_VALUE is just under 8 Eb, so none of these products overflow.
        long Eb = Pb * 1024;

        if (size <  Kb)                 return new DecimalFormat("#.##").format(size) + " byte";
        if (size >= Kb && size < Mb)    return new DecimalFormat("#.##").format((double)size / Kb) + " Kb";
        if (size >= Mb && size < Gb)    return new DecimalFormat("#.##").format((double)size / Mb) + " Mb";
        if (size >= Gb && size < Tb)    return new DecimalFormat("#.##").format((double)size / Gb) + " Gb";
        if (size >= Tb && size < Pb)    return new DecimalFormat("#.##").format((double)size / Tb) + " Tb";
        if (size >= Pb && size < Eb)    return new DecimalFormat("#.##").format((double)size / Pb) + " Pb";
        if (size >= Eb)                 return new DecimalFormat("#.##").format((double)size / Eb) + " Eb";

        return "???";
    }
}
