/*
 * Describes one directory that holds app data, together with the mount prefix above it. The
 * constructor derives that prefix from the path and fixes the private, emulated and removable
 * flags once, so these do not follow later changes on disk. Readability and writability are
 * instead checked on each call against the nearest existing ancestor. Size queries go through
 * DiskStorageUtils, using the data directory while it exists and otherwise the mount prefix.
 * Equality and hashing both depend on the data file alone.
 */
package com.lorrirel.utils.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class AndroidDataStorage {
    public static String TAG = AndroidDataStorage.class.getSimpleName();

    private final String alias;
    private final File dataFile;
    /**
     * Path that buildPrefix cuts from the data file; size queries fall back to it while the data
     * directory does not exist yet.
     */
    private final File mountFile;
    private final String prefix;
    private final boolean isPrivate;
    private final boolean isEmulated;
    private final boolean isRemovable;
    /**
     * A snapshot taken at construction; writeable() recomputes the value on each call.
     */
    private final boolean isWriteable;

    public AndroidDataStorage(Context context, String path) {
        this(context, new File(path));
    }

    public AndroidDataStorage(Context context, File f) {
        this(context, f, null);
    }

    public AndroidDataStorage(Context context, File f, String alias) {
        // The string constructor does not reach this check with a null path, because new
        // File(null) already throws NullPointerException.
        if(f == null) throw new IllegalArgumentException("File is null!");
        this.mountFile = new File(buildPrefix(context, f.getAbsolutePath()));
        this.dataFile = f;
        this.prefix = mountFile.getAbsolutePath();
        this.alias = alias;
        this.isPrivate = isPrivateDirectory(context, f);
        this.isEmulated = isEmulatedDirectory(f);
        this.isRemovable = isRemovableDirectory(f);
        this.isWriteable = writeable();
    }

    public boolean equalsPrefix(String prefix) {
        // The reference comparison also treats two null prefixes as equal.
        return (this.prefix == prefix || prefix != null && prefix.equals(this.prefix));
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj != null && obj instanceof AndroidDataStorage) {
            AndroidDataStorage aDS = (AndroidDataStorage)obj;
            boolean eqDataFile = aDS != null && aDS.getDataFile().equals(getDataFile());
            // Instances count as equal when they are the same object or wrap equal data files,
            // which keeps equals consistent with hashCode.
            result = super.equals(obj) || eqDataFile;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return this.dataFile.hashCode();
    }

    public void delete() {
        delete(this.dataFile);
    }
    public void delete(String file) {
        delete(new File(this.dataFile, file));
    }
    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. The boolean results are dropped, so a failed deletion goes unreported.
     */
    private static void delete(File f) {
        if(f.isDirectory()) {
            // listFiles() returns null when the directory cannot be read
            File[] children = f.listFiles();
            if(children != null)
                for(File c : children)
                    delete(c);
        }
        f.delete();
    }

    public String getName() {
        String name = this.alias;
        // Falls back from the alias to the prefix, and then to the fixed text "unknown".
        if(name == null) name = this.prefix;
        if(name == null) name = "unknown";
        return name;
    }
    public String getAlias() {
        return this.alias;
    }
    public String getPrefix() {
        return this.prefix;
    }
    public File getDataFile() {
        return this.dataFile;
    }

    public boolean mkdirs() {
        // Returns false when the nearest existing ancestor is not writable. It also returns false
        // when the directory already exists, because File.mkdirs creates nothing in that case.
        return writeable() && this.dataFile.mkdirs();
    }
    public boolean selectable() {
        // Only storage that is not emulated is offered for selection.
        return !isEmulated();
    }

    public boolean readable() {
        return readable(this.dataFile);
    }
    /**
     * Walks up to the nearest existing ancestor. For a missing /a/b/c under an existing /a/b, the
     * result is /a/b.canRead(). Reaching a null parent yields false.
     */
    private static boolean readable(File f) {
        if(f.exists()) {
            return f.canRead();
        } else {
            File p = f.getParentFile();
            return p != null && readable(p);
        }
    }

    public boolean writeable() {
        return writeable(this.dataFile);
    }
    /**
     * Same ancestor walk as readable, using canWrite instead.
     */
    private static boolean writeable(File f) {
        if(f.exists()) {
            return f.canWrite();
        } else {
            File p = f.getParentFile();
            return p != null && writeable(p);
        }
    }

    public boolean isPrivate() { return this.isPrivate; }
    public boolean isEmulated() { return this.isEmulated; }
    public boolean isRemovable() { return this.isRemovable; }

    /**
     * Returns 0 when neither path exists and -1 when StatFs rejects the path with
     * IllegalArgumentException.
     */
    public long getFreeMemory() {
        try {
            if (this.dataFile.exists()) {
                return DiskStorageUtils.freeMemory(this.dataFile.getAbsolutePath());
            } else if (this.mountFile.exists()) {
                return DiskStorageUtils.freeMemory(this.mountFile.getAbsolutePath());
            } else return 0;
        } catch (IllegalArgumentException e) { return -1; }
    }

    /**
     * Follows the same fallback and error values as getFreeMemory.
     */
    public long getUsedMemory() {
        try {
            if (this.dataFile.exists()) {
                return DiskStorageUtils.busyMemory(this.dataFile.getAbsolutePath());
            } else if(this.mountFile.exists()) {
                return DiskStorageUtils.busyMemory(this.mountFile.getAbsolutePath());
            } else return 0;
        } catch (IllegalArgumentException e) { return -1; }
    }

    /**
     * Follows the same fallback and error values as getFreeMemory.
     */
    public long getTotalMemory() {
        try {
            if(this.dataFile.exists()) {
                return DiskStorageUtils.totalMemory(this.dataFile.getAbsolutePath());
            } else if (this.mountFile.exists()) {
                return DiskStorageUtils.totalMemory(this.mountFile.getAbsolutePath());
            } else return 0;
        } catch (IllegalArgumentException e) { return -1; }
    }

    private static String buildPrefix(Context context, String absolutePath) {
        String path = absolutePath;
        if(path == null) return null;
        int index = path.length();
        // The prefix ends just before "/Android". For example,
        // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0".
        int appIndex = path.indexOf("/Android");
        // Without "/Android", the cut falls before the package segment, so
        // "/data/user/0/pkg/files" with package "pkg" gives "/data/user/0". When neither segment
        // is found, the whole path is kept.
        if(appIndex == -1) appIndex = path.indexOf("/" + context.getPackageName());
        if(appIndex != -1) index = appIndex;
        return path.substring(0, index);
    }

    private static boolean isPrivateDirectory(Context context, File f) {
        File p = DiskStorageUtils.getPrivateDir(context);
        // A plain string-prefix test against the app's internal files directory.
        return f != null && f.getAbsolutePath().startsWith(p.getAbsolutePath());
    }

    private static boolean isEmulatedDirectory(File f) {
        boolean result = true;
        // From Lollipop on, the per-path overload is used; it throws IllegalArgumentException for
        // a path that is not on a known storage device, and that case is counted as not emulated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                result = Environment.isExternalStorageEmulated(f.getAbsoluteFile());
            } catch (IllegalArgumentException e) {
                result = false;
            }
        } else {
            // On older releases, only paths under primary external storage take the primary's
            // emulated flag. Every other path counts as not emulated.
            if (f.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                result = Environment.isExternalStorageEmulated();
            } else
                result = false;
        }
        return result;
    }

    private static boolean isRemovableDirectory(File f) {
        boolean result = true;
        // Mirrors isEmulatedDirectory, with the removable checks in place of the emulated ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                result = Environment.isExternalStorageRemovable(f.getAbsoluteFile());
            } catch (IllegalArgumentException e) {
                result = false;
            }
        } else {
            if (f.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                result = Environment.isExternalStorageRemovable();
            else
                result = false;
        }
        return result;
    }

}
