/*
 * Stores, per package name, whether automatic scrolling is enabled, in one SQLite table. The
 * helper is created lazily for the current Application. Reads return an AppEntity or null, and
 * writes insert or replace the package's row.
 */
package com.privenex.automatic_scroll.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.automatic_scroll.App;

/* The app list in SQLite: package name to enabled. */
public class AppDB extends SQLiteOpenHelper {
    static AppDB sInstance;

    final Context mContext;

    AppDB(Context context) {
        // Version 1: onCreate makes the table the first time the file is opened.
        super(context, "apps.db", null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE apps (package TEXT PRIMARY KEY, enabled INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* One for the running application. */
    static synchronized SQLiteDatabase db() {
        // An instance bound to an earlier Application object is dropped, so the file opens through
        // the current one; getWritableDatabase keeps the database open in the helper between
        // calls.
        if (sInstance == null || sInstance.mContext != App.i())
            sInstance = new AppDB(App.i());
        return sInstance.getWritableDatabase();
    }

    /* Null when the app is not in the list. */
    public static AppEntity getOneByPackage(String packageName) {
        try (Cursor cursor = db().rawQuery("SELECT enabled FROM apps WHERE package = ?", new String[]{packageName})) {
            // enabled is stored as 1 or 0, so any non-zero value reads as true; a package ticked
            // off still returns an entity, with false.
            return cursor.moveToFirst() ? new AppEntity(cursor.getInt(0) != 0) : null;
        }
    }

    public static void setEnabled(String packageName, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("enabled", enabled);
        // package is the primary key, so CONFLICT_REPLACE turns a second write for the same
        // package into a replacement, keeping one row per package.
        db().insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
