/*
 * Keeps string values in two SQLite tables, keyed by a long the caller picks. Each public select,
 * insert and update for system or setting passes its table name to one of three private helpers,
 * so both tables behave the same. createInstance has to run first: getInstance only returns the
 * stored instance and gives null before that.
 */
package com.fenvelin.library.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's own store of values by number: "system" holds the install's values (uuid, app
 * name, times, version codes), "setting" the app's settings. A select gives "" when the number has
 * no row. One instance, made by createInstance.
 */
public class PRSystemDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "pr_system.db";
    private static final String TB_SYSTEM = "system";
    private static final String TB_SETTING = "setting";

    private static PRSystemDatabase instance;

    private PRSystemDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static PRSystemDatabase createInstance(Context context) {
        // Only the first call builds the helper; later calls return it and ignore their context.
        // Because the application context is kept, the static field holds no Activity.
        if (instance == null) {
            instance = new PRSystemDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public static PRSystemDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is a plain integer primary key, so the caller's id is stored as given. An insert
        // with an id that already has a row is rejected, and SQLiteDatabase.insert returns -1
        // instead of throwing.
        db.execSQL("create table " + TB_SYSTEM + " (_id integer primary key, value text)");
        db.execSQL("create table " + TB_SETTING + " (_id integer primary key, value text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String selectSystem(long id) {
        return select(TB_SYSTEM, id);
    }

    public void insertSystem(long id, String value) {
        insert(TB_SYSTEM, id, value);
    }

    public void updateSystem(long id, String value) {
        update(TB_SYSTEM, id, value);
    }

    public String selectSetting(long id) {
        return select(TB_SETTING, id);
    }

    public void insertSetting(long id, String value) {
        insert(TB_SETTING, id, value);
    }

    public void updateSetting(long id, String value) {
        update(TB_SETTING, id, value);
    }

    private String select(String table, long id) {
        Cursor c = getReadableDatabase().query(table, new String[]{"value"}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        // A value stored as null comes back as null from getString, so callers can get null as
        // well as "".
        String value = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return value;
    }

    private void insert(String table, long id, String value) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("value", value);
        getWritableDatabase().insert(table, null, cv);
    }

    private void update(String table, long id, String value) {
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        // Changes only an existing row; for an id without one nothing is written, so the first
        // value has to go through insert.
        getWritableDatabase().update(table, cv, "_id = ?", new String[]{String.valueOf(id)});
    }
}
