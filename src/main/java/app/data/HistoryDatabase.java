/*
 * Keeps one SQLite table per tab, each with an AUTOINCREMENT id that fixes insertion order. Each
 * add method deletes any row with the same key (pk, name or loc_id) and then inserts, so an entry
 * appears once and gets a new, highest id. The get methods read rows by ascending id into fresh
 * lists, and the delete methods empty one table. Readers rebuild only the stored columns, so other
 * fields of the model objects keep their defaults.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Search history of the three search tabs: users, hashtags and places. Each list comes back
 * oldest first; adding an entry again moves it to the end.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    public HistoryDatabase(Context context) {
        // Version 1 of history.db. onCreate runs only when the file does not exist yet, and
        // onUpgrade does nothing.
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // verified is stored as INTEGER 1 or 0, since SQLite has no boolean column type.
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, pk TEXT, username TEXT, full_name TEXT, profile_pic_url TEXT, verified INTEGER)");
        db.execSQL("CREATE TABLE hashtags (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, media_count INTEGER)");
        db.execSQL("CREATE TABLE places (id INTEGER PRIMARY KEY AUTOINCREMENT, loc_id TEXT, title TEXT, subtitle TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<UserProfile> getUserHistory() {
        ArrayList<UserProfile> users = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT username, profile_pic_url, full_name, pk, verified FROM users ORDER BY id", null);
        while (cursor.moveToNext()) {
            // The getString indexes follow the SELECT list, so reordering its columns changes
            // which value goes into each constructor argument.
            UserProfile user = new UserProfile(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            user.setVerified(cursor.getInt(4) == 1);
            users.add(user);
        }
        cursor.close();
        return users;
    }

    public void addUserHistory(UserProfile user) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting the old row first keeps pk unique in practice and gives the re-added user the
        // newest id, which moves it to the end of getUserHistory. Example: with history A, B,
        // adding A again yields B, A.
        db.delete("users", "pk = ?", new String[]{user.getPk()});
        ContentValues values = new ContentValues();
        values.put("pk", user.getPk());
        values.put("username", user.getUsername());
        values.put("full_name", user.getFullName());
        values.put("profile_pic_url", user.getProfilePicUrl());
        values.put("verified", user.isVerified() ? 1 : 0);
        db.insert("users", null, values);
    }

    public void deleteUserHistory() {
        getWritableDatabase().delete("users", null, null);
    }

    public ArrayList<HashtagResult> getHashHistory() {
        ArrayList<HashtagResult> tags = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, media_count FROM hashtags ORDER BY id", null);
        while (cursor.moveToNext()) {
            tags.add(new HashtagResult(cursor.getString(0), cursor.getLong(1)));
        }
        cursor.close();
        return tags;
    }

    public void addHashHistory(HashtagResult tag) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("hashtags", "name = ?", new String[]{tag.getName()});
        ContentValues values = new ContentValues();
        values.put("name", tag.getName());
        values.put("media_count", tag.getMediaCount());
        db.insert("hashtags", null, values);
    }

    public void deleteHashHistory() {
        getWritableDatabase().delete("hashtags", null, null);
    }

    public ArrayList<LocationItem> getPlaceHistory() {
        ArrayList<LocationItem> places = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT loc_id, title, subtitle FROM places ORDER BY id", null);
        while (cursor.moveToNext()) {
            // Only the location id, title and subtitle are stored, so each rebuilt LocationItem
            // has a LocationInfo carrying just the id.
            LocationInfo location = new LocationInfo();
            location.setLocationId(cursor.getString(0));
            LocationItem place = new LocationItem();
            place.setLocation(location);
            place.setTitle(cursor.getString(1));
            place.setSubtitle(cursor.getString(2));
            places.add(place);
        }
        cursor.close();
        return places;
    }

    public void addPlaceHistory(LocationItem place) {
        SQLiteDatabase db = getWritableDatabase();
        // place.getLocation() must be non-null here, since its id keys both the delete and the new
        // row.
        db.delete("places", "loc_id = ?", new String[]{place.getLocation().getLocationId()});
        ContentValues values = new ContentValues();
        values.put("loc_id", place.getLocation().getLocationId());
        values.put("title", place.getTitle());
        values.put("subtitle", place.getSubtitle());
        db.insert("places", null, values);
    }

    public void deletePlaceHistory() {
        getWritableDatabase().delete("places", null, null);
    }
}
