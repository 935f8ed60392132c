package com.lorrirel.utils.storage;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ExternalStorageUtils {
    public static final String SD_CARD = "sdCard";
    public static final String EXTERNAL_SD_CARD = "externalSdCard";

    /**
     * The primary external storage under SD_CARD and, if one is mounted, a removable card under
     * EXTERNAL_SD_CARD, found in /proc/mounts. Never null; locations not found are left out.
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null) {
            map.put(SD_CARD, primary);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // device mountpoint type options ...
                String[] parts = line.split(" ");
                if (parts.length < 3) {
                    continue;
                }
                String type = parts[2];
                File mountPoint = new File(parts[1]);
                boolean isCardType = type.equals("vfat") || type.equals("exfat");
                boolean isCardPath = parts[1].startsWith("/storage/") || parts[1].startsWith("/mnt/");
                if (isCardType && isCardPath && !mountPoint.equals(primary)
                        && mountPoint.isDirectory() && mountPoint.canRead()) {
                    map.put(EXTERNAL_SD_CARD, mountPoint);
                    break;
                }
            }
        } catch (IOException ignored) {
            // No mount table: only the primary storage is known.
        }
        return map;
    }
}
