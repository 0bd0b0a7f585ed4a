/*
 * Keeps a SQLite table that maps each downloaded url to the local file path holding its content,
 * along with the time of last access in milliseconds. FileCache adds rows with insertEntry, looks
 * them up and refreshes their access time with findPathAndTouch, reads them oldest first through
 * queryEntries when trimming, and removes them with deleteEntry.
 */
package com.elvalin.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class CacheDatabase extends SQLiteOpenHelper {
    private static final String pathColumn[] = { "path" };
    public CacheDatabase(Context context) {
        super(context, "FILE_CACHE", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no unique constraint on url, so the lookups, updates and deletes below
        // match every row with the given url.
        String q = "create table recent_queries ("
            + "_id integer primary key autoincrement, "
            + "url text not null, "
            + "path text not null, "
            + "lastAccess integer)";
        db.execSQL(q);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    public void insertEntry(String path, String url) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("url", url);
        values.put("lastAccess", System.currentTimeMillis());
        db.insert("recent_queries", "_id", values);
    }
    
    public String findPathAndTouch(String url) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        String ret = null;
        try {
            // Only the first matching row's path is returned, but the update below stamps every
            // row with that url. A lookup therefore counts as an access when queryEntries later
            // orders rows for eviction.
            cursor = db.query("recent_queries", pathColumn, "url = ?", new String[] { url }, null, null, null);
            if(cursor.moveToFirst()) {
                ret = cursor.getString(0);
                // update lastAccess column
                ContentValues values = new ContentValues();
                values.put("lastAccess", System.currentTimeMillis());
                db.update("recent_queries", values, "url = ?", new String[] { url });
            }

        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
    
    public Cursor queryEntries() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Column 0 is url and column 1 is path, and ascending lastAccess puts the least
            // recently used entries first. The caller must close the cursor, which is null if the
            // query threw.
            cursor = db.query("recent_queries", new String[] { "url", "path" }, null, null, null, null, "lastAccess");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }
    
    public void deleteEntry(String url) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("recent_queries", "url = ?", new String[] { url });
    }
    
    public void close() {
        SQLiteDatabase db = getWritableDatabase();
        db.close();
    }
}
