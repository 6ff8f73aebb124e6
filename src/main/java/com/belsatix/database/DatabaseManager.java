package com.belsatix.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DatabaseManager {

    /**
     * Static, so every DatabaseManager shares this one handle. It is kept open, so cursors from
     * earlier queries stay readable.
     */
    public static SQLiteDatabase database;
    DatabaseHelper helper;


    public DatabaseManager(Context context) {

        helper = new DatabaseHelper(context,"MY_DATABASE", null, 2);
        if (database == null || !database.isOpen()) database = helper.getWritableDatabase();
    }

    public void execute(String SQL, Object... args) {

        try {
            // The shared handle is reopened only when it is closed.
            if (!database.isOpen()) {
                database = helper.getWritableDatabase();
            }
            Log.d("123456", "executeQuery: " + SQL);
            database.execSQL(SQL, args);

        } catch (Exception e) {
            Log.e("123456", "executeQuery: ", e);
        }
    }

    /**
     * The SQL is run as given with no bound arguments. Callers must check for a null result.
     */
    public Cursor query(String SQL) {
        Cursor cursor = null;
        try {
            if (!database.isOpen()) {
                database = helper.getWritableDatabase();
            }
            cursor = database.rawQuery(SQL, null);
        } catch (Exception e) {
            // a null cursor is returned on failure
        }
        return cursor;
    }

}
