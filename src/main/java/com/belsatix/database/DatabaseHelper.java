/*
 * Creates the SQLite schema for saved posts, two tables named POSTES and History_POSTES with
 * identical columns, and rebuilds both when the schema version changes.
 */
package com.belsatix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id is not null, so each insert must give every text column a value;
        // id comes from autoincrement.
        db.execSQL("create table POSTES (id integer primary key autoincrement, username text not null,display_src text not null,postlink text not null,video_url text not null,caption text not null,profile_pic text not null,post_url text not null,newewr text not null);");
        db.execSQL("create table History_POSTES (id integer primary key autoincrement, username text not null,display_src text not null,postlink text not null,video_url text not null,caption text not null,profile_pic text not null,post_url text not null,newewr text not null);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables before recreating them, so all stored rows are lost
        // on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + "POSTES");
        db.execSQL("DROP TABLE IF EXISTS " + "History_POSTES");
        onCreate(db);
    }
}
