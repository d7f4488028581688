/*
 * Keeps user rows in one SQLite table behind a content provider, so callers reach them through the
 * ContentResolver. onCreate opens the database, creating the table on first use. Every operation
 * works on the whole users table with the caller's selection and ignores the URI path for choosing
 * rows. Each change then notifies observers so open cursors can reload.
 */
package in.co.braberex.doctor.booking.contentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The phone's own table of users, for working offline: patients and managers registered on the
 * phone wait here, with sync_status 1, until SyncAdapter uploads them and sets it to 0.
 */
public class UsersProvider extends ContentProvider {
    static final String PROVIDER_NAME = "in.co.braberex.doctor.booking.users";
    /**
     * Every operation reaches this one table, and a row's URI is this one with its row id
     * appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/users");

    private static final String DATABASE_NAME = "DoctorBooking";
    private static final String USERS_TABLE_NAME = "users";
    private static final int DATABASE_VERSION = 1;
    /**
     * sync_status defaults to 1, so an inserted row counts as waiting for upload unless its values
     * set it; timestamp is filled by SQLite at insert time.
     */
    private static final String CREATE_DB_TABLE = "CREATE TABLE " + USERS_TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, mobile TEXT, occupation TEXT,"
            + " dob TEXT, age TEXT, file TEXT, password TEXT, token TEXT, role TEXT, user_id TEXT, user_icon TEXT,"
            + " present_complaint TEXT, prescriptions TEXT, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + " updated TEXT, sync_status INTEGER DEFAULT 1);";

    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DB_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Raising DATABASE_VERSION drops the table and every row in it, including rows still
            // at sync_status 1, then builds it empty again.
            db.execSQL("DROP TABLE IF EXISTS " + USERS_TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // getWritableDatabase opens the file, or creates it and runs DatabaseHelper.onCreate the
        // first time.
        db = new DatabaseHelper(getContext()).getWritableDatabase();
        return db != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is not used to pick rows, so a row URI such as CONTENT_URI plus "/7" still reads
        // the whole table unless the selection narrows it.
        Cursor cursor = db.query(USERS_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets a caller's cursor be told to reload when insert, update or delete notify the same
        // URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + PROVIDER_NAME + "." + USERS_TABLE_NAME;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite returns -1 when the insert fails, and this method then returns null instead of a
        // row URI.
        long rowID = db.insert(USERS_TABLE_NAME, "", values);
        if (rowID < 0) {
            return null;
        }
        // With rowID 7 the result is CONTENT_URI with "/7" appended.
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(USERS_TABLE_NAME, selection, selectionArgs);
        // Observers are notified even when count is 0 and no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(USERS_TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
