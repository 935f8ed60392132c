/*
 * Keeps a local SQLite cache of HTTP request/response pairs in a single "requests" table, one row
 * per method and URL. saveRequest flattens a CachedBackendRequest into columns and overwrites any
 * row with the same key. A schema version change throws the table away and recreates it empty.
 */
package de.ixvara.counseling.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CachedBackend extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ttc_backend.db";

    private static final String CACHE_TABLE_NAME = "requests";
    private static final String CACHE_TABLE_METHOD_NAME = "request_method";
    private static final String CACHE_TABLE_REQUEST_URL_NAME = "request_url";
    private static final String CACHE_TABLE_REQUEST_HEADER_NAME = "request_header";
    private static final String CACHE_TABLE_REQUEST_BODY_NAME = "request_body";
    private static final String CACHE_TABLE_RESPONSE_CODE_NAME = "response_code";
    private static final String CACHE_TABLE_RESPONSE_BODY_NAME = "response_body";
    private static final String CACHE_TABLE_TIMESTAMP_NAME = "createdAt";
    private static final String CACHE_TABLE_UPDATED_AT_NAME = "updatedAt";
    private static final String CACHE_TABLE_DIRTY_NAME = "dirty";

    private ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * The composite primary key on (method, url) allows only one row per pair, e.g. GET and POST
     * to the same URL are two rows. SQLite does not enforce VARCHAR lengths, so longer bodies are
     * stored unchanged.
     */
    private static final String SQL_CREATE_CACHE =
            "CREATE TABLE " + CACHE_TABLE_NAME + " (" +
                    CACHE_TABLE_METHOD_NAME + " VARCHAR(20)," +
                    CACHE_TABLE_REQUEST_URL_NAME + " VARCHAR(512), " +
                    CACHE_TABLE_REQUEST_HEADER_NAME + " VARCHAR(512), " +
                    CACHE_TABLE_REQUEST_BODY_NAME + " VARCHAR(4096), " +
                    CACHE_TABLE_RESPONSE_CODE_NAME + " INTEGER, " +
                    CACHE_TABLE_RESPONSE_BODY_NAME + " VARCHAR(4096), " +
                    CACHE_TABLE_TIMESTAMP_NAME + " INTEGER, " +
                    CACHE_TABLE_UPDATED_AT_NAME + " INTEGER, " +
                    CACHE_TABLE_DIRTY_NAME + " INTEGER, " +
                    "PRIMARY KEY (" +
                    CACHE_TABLE_METHOD_NAME + ", " +
                    CACHE_TABLE_REQUEST_URL_NAME + ") " +
                    ")";

    public CachedBackend(Context context) {
        // No cursor factory is passed. Raising DATABASE_VERSION makes Android call onUpgrade the
        // next time the database is opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CACHE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate data: every cached row is dropped, and onCreate then rebuilds
        // the empty table.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", CACHE_TABLE_NAME));
        onCreate(db);
    }

    /**
     * Headers are stored as the newline-joined text from getRequest_headerStr, and the dirty flag
     * as integer 1 or 0, since SQLite has no boolean column type.
     */
    private void saveRequest(CachedBackendRequest request) {
        ContentValues values = new ContentValues();
        values.put(CACHE_TABLE_METHOD_NAME, request.getRequest_method());
        values.put(CACHE_TABLE_REQUEST_URL_NAME, request.getRequest_url());
        values.put(CACHE_TABLE_REQUEST_HEADER_NAME, request.getRequest_headerStr());
        values.put(CACHE_TABLE_REQUEST_BODY_NAME, request.getRequest_body());
        values.put(CACHE_TABLE_RESPONSE_CODE_NAME, request.getResponse_code());
        values.put(CACHE_TABLE_RESPONSE_BODY_NAME, request.getResponse_body());
        values.put(CACHE_TABLE_TIMESTAMP_NAME, request.getCreatedAt());
        values.put(CACHE_TABLE_UPDATED_AT_NAME, request.getUpdatedAt());
        values.put(CACHE_TABLE_DIRTY_NAME, (request.isDirty() ? 1 : 0));

        // CONFLICT_REPLACE deletes any existing row with the same method and URL before inserting.
        // The stored createdAt is therefore whatever this request object carries, not the first
        // save time.
        getWritableDatabase().insertWithOnConflict(CACHE_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

}
