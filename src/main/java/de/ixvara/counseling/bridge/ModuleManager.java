/*
 * Keeps a SQLite table of modules keyed by name and runs their downloads on a single background
 * thread. add(String) creates a row for an unknown name, reads it back and queues a
 * ModulDownloadTask, which reports back through this class's listener callbacks. Each callback
 * writes the module with update(Module). Every create or update then posts the module to all
 * registered ModuleListeners on the main thread. One instance is shared through getInstance;
 * writes and add are serialized on that instance's monitor, and the listener list has its own
 * lock.
 */
package de.ixvara.counseling.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModuleManager extends SQLiteOpenHelper implements ModulDownloadTask.ModulDownloadListener {
    private static final String DATABASE_NAME="ttc_modules.db";
    /**
     * Raising this number makes onUpgrade drop the table, so every stored module row is lost.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String MODULES_TABLE_NAME = "modules";
    private static final String MODULES_TABLE_NAME_NAME = "name";
    private static final String MODULES_TABLE_PATH_NAME = "file_path";
    private static final String MODULES_TABLE_PREVIOUS_PATH_NAME = "prev_file_path";
    private static final String MODULES_TABLE_MD5_NAME = "md5";
    private static final String MODULES_TABLE_PREVIOUS_MD5_NAME = "prevMd5";
    private static final String MODULES_TABLE_SIZE_NAME = "size";
    private static final String MODULES_TABLE_TIMESTAMP_NAME = "createdAt";
    private static final String MODULES_TABLE_UPDATE_AT_NAME = "updatedAt";
    private static final String MODULES_TABLE_STATE_NAME = "state";
    private static final String MODULES_TABLE_PROGRESS_NAME = "progress";
    private static final String MODULES_TABLE_PREVIOUS_STATE_NAME = "prevState";

    /**
     * With one thread, queued download tasks run one after another in the order they were
     * submitted.
     */
    private static final int MAX_THREADS = 1;

    /**
     * Created lazily by getInstance; later calls return this same object whatever Context they
     * pass.
     */
    private static ModuleManager _instance = null;

    /**
     * The name column is the primary key, so a second insert with the same name fails. The time
     * columns hold seconds since the epoch, as written by create and update.
     */
    private static final String SQL_CREATE_MODULES = "CREATE TABLE " + MODULES_TABLE_NAME + " ("
                    + MODULES_TABLE_NAME_NAME + " VARCHAR(512) PRIMARY KEY, " +
                    MODULES_TABLE_PATH_NAME + " VARCHAR(512), " +
                    MODULES_TABLE_PREVIOUS_PATH_NAME + " VARCHAR(512), " +
                    MODULES_TABLE_MD5_NAME + " VARCHAR(32), " +
                    MODULES_TABLE_PREVIOUS_MD5_NAME + " VARCHAR(32), " +
                    MODULES_TABLE_SIZE_NAME + " INTEGER, " +
                    MODULES_TABLE_TIMESTAMP_NAME + " INTEGER, " +
                    MODULES_TABLE_UPDATE_AT_NAME+ " INTEGER, " +
                    MODULES_TABLE_STATE_NAME + " VARCHAR(30), " +
                    MODULES_TABLE_PREVIOUS_STATE_NAME + " VARCHAR(30), " +
                    MODULES_TABLE_PROGRESS_NAME + " INTEGER )";
    private ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
    /**
     * Guarded by synchronizing on the list itself, both for changes and for the notification loop
     * in informUpdate(Module).
     */
    private List<ModuleListener> listeners = new LinkedList<>();

    private Context context;

    /**
     * Only the application context is kept, so the long-lived singleton does not retain the
     * Context object the caller passed.
     */
    private ModuleManager(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    public interface ModuleListener {
        void onModuleChanged(Module module);
    }

    /**
     * Registering the same listener twice has no effect; it stays in the list once and is notified
     * once per change.
     */
    public void registerListener(ModuleListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }


    public void unregisterListener(ModuleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_MODULES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates the table instead of migrating it, so every module row, including
        // paths and checksums, is discarded.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", MODULES_TABLE_NAME));
        onCreate(db);
    }

    /**
     * Synchronized so that concurrent first calls still build a single instance.
     */
    public static synchronized ModuleManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new ModuleManager(context);
        }
        return _instance;
    }

    /**
     * Writes the module's current fields to the row matching its name, then notifies listeners
     * after leaving the lock. If no row has that name, nothing is written, but listeners are still
     * notified.
     */
    public void update(Module module) {
        synchronized (this) {

            ContentValues values = new ContentValues();
            // Checksums are written even when null, which clears the stored value. The state and
            // file columns below are written only when non-null, so a null keeps what the row
            // already holds.
            values.put(MODULES_TABLE_MD5_NAME, module.getMd5());
            values.put(MODULES_TABLE_PREVIOUS_MD5_NAME, module.getPreviousMD5());

            if (module.getState() != null) {
                values.put(MODULES_TABLE_STATE_NAME, module.getState().name());
            }

            if (module.getPreviousState() != null) {
                values.put(MODULES_TABLE_PREVIOUS_STATE_NAME, module.getPreviousState().name());
            }

            values.put(MODULES_TABLE_PROGRESS_NAME, module.getProgress());
            values.put(MODULES_TABLE_SIZE_NAME, module.getSize());

            if (module.getFile() != null) {
                values.put(MODULES_TABLE_PATH_NAME, module.getFile().getAbsolutePath());
            }

            if (module.getPreviousFile() != null) {
                values.put(MODULES_TABLE_PREVIOUS_PATH_NAME, module.getPreviousFile().getAbsolutePath());
            }

            // Stored in whole seconds. get(Cursor) multiplies by 1000 to rebuild a Date, so the
            // milliseconds are dropped.
            values.put(MODULES_TABLE_UPDATE_AT_NAME, System.currentTimeMillis() / 1000L);

            SQLiteDatabase writable = getWritableDatabase();
            writable.update(MODULES_TABLE_NAME, values, MODULES_TABLE_NAME_NAME + " = ?",
                    new String[]{module.getName()});
        }

        informUpdate(module);
    }

    /**
     * Inserts a new row with both timestamps set to now. SQLiteDatabase.insert returns -1 instead
     * of throwing when the name already exists, so a duplicate leaves the old row unchanged while
     * listeners are still notified.
     */
    public void create(Module module) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put(MODULES_TABLE_NAME_NAME, module.getName());
            values.put(MODULES_TABLE_MD5_NAME, module.getMd5());
            values.put(MODULES_TABLE_PREVIOUS_MD5_NAME, module.getPreviousMD5());

            if (module.getState() != null) {
                values.put(MODULES_TABLE_STATE_NAME, module.getState().name());
            }

            if (module.getPreviousState() != null) {
                values.put(MODULES_TABLE_PREVIOUS_STATE_NAME, module.getPreviousState().name());
            }

            values.put(MODULES_TABLE_PROGRESS_NAME, module.getProgress());
            values.put(MODULES_TABLE_SIZE_NAME, module.getSize());

            if (module.getFile() != null) {
                values.put(MODULES_TABLE_PATH_NAME, module.getFile().getAbsolutePath());
            }

            if (module.getPreviousFile() != null) {
                values.put(MODULES_TABLE_PREVIOUS_PATH_NAME, module.getPreviousFile().getAbsolutePath());
            }

            values.put(MODULES_TABLE_TIMESTAMP_NAME, System.currentTimeMillis() / 1000L);
            values.put(MODULES_TABLE_UPDATE_AT_NAME, System.currentTimeMillis() / 1000L);

            SQLiteDatabase writable = getWritableDatabase();
            writable.insert(MODULES_TABLE_NAME, null, values);
        }

        informUpdate(module);
    }

    /**
     * Posts to the main looper, so listeners run on the main thread after this call has returned.
     * They receive the Module object itself and see its fields as they are when the message runs.
     */
    private void informUpdate(final Module module, final ModuleListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onModuleChanged(module);
            }
        });
    }

    /**
     * Holds the list lock only while posting, not while listeners run, so a listener can register
     * or unregister from its callback.
     */
    private void informUpdate(Module module) {
        synchronized (listeners) {
            for (ModuleListener listener : listeners) {
                informUpdate(module, listener);
            }
        }
    }

    // Column indices follow the projection used in get(String) and getAll().
    private Module get(Cursor cursor) {

        // These defaults stay when the stored text is null or is not a constant name, because
        // valueOf then throws and the empty catch keeps UNKNOWN.
        Module.ModuleState state = Module.ModuleState.UNKNOWN;
        Module.ModuleState previousState = Module.ModuleState.UNKNOWN;

        try {
            state = Module.ModuleState.valueOf(cursor.getString(0));
        } catch (Exception e) {}

        try {
            previousState = Module.ModuleState.valueOf(cursor.getString(10));
        } catch (Exception e) {}

        File path = null;
        File previousPath = null;

        // new File would throw on a null path, so a File is built only when the column holds a
        // value.
        if (cursor.getString(1) != null) { path = new File(cursor.getString(1)); }
        if (cursor.getString(8) != null) { previousPath = new File(cursor.getString(8)); }

        // Indices map to 0 state, 1 path, 2 name, 3 md5, 4 size, 5 createdAt, 6 updatedAt, 7
        // progress, 8 previous path, 9 previous md5, 10 previous state. Seconds become
        // milliseconds, so a stored 90 gives new Date(90000).
        Module module = new Module(cursor.getString(2),
                cursor.getString(3),
                path,
                cursor.getInt(4),
                new Date(cursor.getInt(5) * 1000L),
                new Date(cursor.getInt(6) * 1000L),
                state,
                cursor.getInt(7),
                previousPath,
                cursor.getString(9),
                previousState);

        return module;
    }

    /**
     * Returns null when no row has this name or when the query fails. The finally block closes the
     * cursor even after the early return.
     */
    public Module get(String moduleName) {
        Cursor cursor = null;

        try {
            SQLiteDatabase readable = getReadableDatabase();
            // The column order here must match the indices read by get(Cursor); getAll repeats the
            // same list.
            cursor = readable.query(MODULES_TABLE_NAME,
                    new String[]{MODULES_TABLE_STATE_NAME,
                            MODULES_TABLE_PATH_NAME,
                            MODULES_TABLE_NAME_NAME,
                            MODULES_TABLE_MD5_NAME,
                            MODULES_TABLE_SIZE_NAME,
                            MODULES_TABLE_TIMESTAMP_NAME,
                            MODULES_TABLE_UPDATE_AT_NAME,
                            MODULES_TABLE_PROGRESS_NAME,
                            MODULES_TABLE_PREVIOUS_PATH_NAME,
                            MODULES_TABLE_PREVIOUS_MD5_NAME,
                            MODULES_TABLE_PREVIOUS_STATE_NAME},
                    MODULES_TABLE_NAME_NAME + " = ?", new String[]{moduleName}, null, null, null, null);

            if (cursor.moveToFirst()) {
                return get(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) { cursor.close(); }
            } catch (Exception e) {}
        }

        return null;
    }

    /**
     * Reads every row with no ORDER BY, so the order is whatever SQLite returns. An empty table
     * gives an empty list. If reading fails partway, the rows read so far are returned.
     */
    public List<Module> getAll() {
        List<Module> modules = new LinkedList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase readable = getReadableDatabase();
            cursor = readable.query(MODULES_TABLE_NAME,
                    new String[]{MODULES_TABLE_STATE_NAME,
                            MODULES_TABLE_PATH_NAME,
                            MODULES_TABLE_NAME_NAME,
                            MODULES_TABLE_MD5_NAME,
                            MODULES_TABLE_SIZE_NAME,
                            MODULES_TABLE_TIMESTAMP_NAME,
                            MODULES_TABLE_UPDATE_AT_NAME,
                            MODULES_TABLE_PROGRESS_NAME,
                            MODULES_TABLE_PREVIOUS_PATH_NAME,
                            MODULES_TABLE_PREVIOUS_MD5_NAME,
                            MODULES_TABLE_PREVIOUS_STATE_NAME},
                    null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                modules.add(get(cursor));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) { cursor.close(); }
            } catch (Exception e) {}
        }

        return modules;
    }

    /**
     * Reads the whole table and returns true as soon as one module is in DOWNLOAD state. It
     * returns false for an empty table or on failure.
     */
    public boolean hasRunningDownload() {
        try {

            List<Module> modules = getAll();

            for (Module module : modules) {
                if (module.getState() == Module.ModuleState.DOWNLOAD) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Synchronized on the instance, the same monitor that update and create lock, so the
     * lookup-then-create step cannot interleave with another add. A task is queued on every call,
     * whether or not the row already existed.
     */
    public synchronized void add(String name) {
        try {

            Module module = get(name);

            if (module == null) {
                module = new Module(name,
                        null,
                        null,
                        0,
                        new Date(),
                        new Date(),
                        Module.ModuleState.UNKNOWN,
                        0,
                        null,
                        null,
                        Module.ModuleState.UNKNOWN);

                create(module);
                // Read back so the task gets the stored row, with timestamps cut to whole seconds
                // as get(Cursor) rebuilds them.
                module = get(name);
            }

            executor.submit(new ModulDownloadTask(module, this, context));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the four task callbacks persists the module through update, which also notifies
     * listeners on the main thread.
     */
    public void onProgress(Module module) {
        update(module);
    }

    public void onDownload(Module module) {
        update(module);
    }

    public void onDone(Module module) {
        update(module);
    }

    public void onFailed(Module module) {
        update(module);
    }

}
