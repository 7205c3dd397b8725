/*
 * Stores the market's local data in one SQLite database with four tables and exposes them through
 * a ContentProvider. Each table has its own content URI. A static UriMatcher maps the URI path to
 * an index into TABLES, and getTable turns that index into the table name used by query, insert,
 * update and delete. The helper is created in onCreate and opens the database on first access.
 */
package com.galnovio.gfan.market.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 市场本地数据：下载记录、已安装应用、已购买应用和充值卡信息，每种数据一张表。
 * Column names are the keys that DBUtil and the models' onAddToDatabase use.
 */
public class MarketProvider extends ContentProvider {

    public static final String AUTHORITY = "com.zalmevik.gfan.market";

    private static final String TABLE_DOWNLOAD = "download";

    private static final String TABLE_INSTALLED = "installed";

    private static final String TABLE_BUY = "buy";

    private static final String TABLE_CARD = "card";

    public static final Uri CONTENT_URI_DOWNLOAD = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_DOWNLOAD);

    public static final Uri CONTENT_URI_INSTALLED = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_INSTALLED);

    public static final Uri CONTENT_URI_BUY = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_BUY);

    public static final Uri CONTENT_URI_CARD = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_CARD);

    /**
     * This order fixes the match codes and the drop order in onUpgrade. A new table needs an entry
     * here plus a CREATE statement in DatabaseHelper.onCreate.
     */
    private static final String[] TABLES = {
            TABLE_DOWNLOAD, TABLE_INSTALLED, TABLE_BUY, TABLE_CARD
    };

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The match code is the table's index in TABLES.
        for (int i = 0; i < TABLES.length; i++) {
            // Only the bare table path is registered. A URI with an id appended, such as the one
            // insert returns, does not match, and getTable throws for it.
            sUriMatcher.addURI(AUTHORITY, TABLES[i], i);
        }
    }

    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "market.db";

        /**
         * Raising this runs onUpgrade on existing installs, which drops and recreates every table
         * and so discards all stored rows.
         */
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is the auto-incremented key carried by the URI that insert returns. A
            // ContentValues key that names no column here makes the insert fail, which insert
            // reports as null.
            db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "pid INTEGER,"
                    + "uid INTEGER,"
                    + "file_name TEXT,"
                    + "path TEXT,"
                    + "url TEXT,"
                    + "current_size INTEGER,"
                    + "size INTEGER,"
                    + "status INTEGER,"
                    + "name TEXT,"
                    + "short_des TEXT,"
                    + "md5 TEXT,"
                    + "icon_url TEXT,"
                    + "icon_md5 TEXT,"
                    + "local_version_code INTEGER,"
                    + "package_name TEXT,"
                    + "suffix TEXT);");
            db.execSQL("CREATE TABLE " + TABLE_INSTALLED + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "pid INTEGER,"
                    + "local_version_code INTEGER,"
                    + "remote_version_code INTEGER,"
                    + "package_name TEXT,"
                    + "upgradeable INTEGER);");
            db.execSQL("CREATE TABLE " + TABLE_BUY + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "pid INTEGER,"
                    + "package_name TEXT);");
            db.execSQL("CREATE TABLE " + TABLE_CARD + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "card_name TEXT,"
                    + "pay_type TEXT,"
                    + "accountNum INTEGER,"
                    + "passwordNum INTEGER,"
                    + "credit TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : TABLES) {
                // IF EXISTS keeps the drop from failing when a table was never created.
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

    /**
     * Throws IllegalArgumentException for a URI that names no table.
     */
    private static String getTable(Uri uri) {
        int match = sUriMatcher.match(uri);
        // NO_MATCH is -1, so it never collides with a table index.
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Selection, arguments and sort order go straight to SQLite, with no group-by or having
        // clause.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.query(getTable(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure. Otherwise the new row id is appended, e.g.
        // row 5 of download gives the download URI followed by /5.
        return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Returns the number of rows deleted; a null selection deletes every row in the table.
        return db.delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Returns the number of rows changed; as with delete, a null selection applies to every
        // row.
        return db.update(getTable(uri), values, selection, selectionArgs);
    }
}
