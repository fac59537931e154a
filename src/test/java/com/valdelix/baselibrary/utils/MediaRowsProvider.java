/*
 * Backs content-resolver calls with one in-memory SQLite table. A test can register it under the
 * media store's authority, insert path rows and see which rows a delete removed. Every method
 * ignores the Uri, update changes nothing and getType returns null.
 */
package com.valdelix.baselibrary.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The media store as far as MediaFileUtils' deletes reach it: one table of file paths (_data). */
public class MediaRowsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens a database that lives only in memory and is gone with this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_data text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        db.insert("files", null, values);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
