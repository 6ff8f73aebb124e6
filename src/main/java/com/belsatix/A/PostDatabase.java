/*
 * Saves, loads and deletes post rows in two tables that share one column layout. Each operation
 * opens a new DatabaseManager on the given context. Save and load both walk the eight COLUMNS in
 * the same fixed order: save writes one PostItem as a new row, and load turns each row back into a
 * PostItem.
 */
package com.belsatix.A;

import android.content.Context;
import android.database.Cursor;

import com.belsatix.database.DatabaseManager;
import com.belsatix.model.PostItem;

import java.util.ArrayList;

/**
 * Stores the "New" posts in POSTES and the reposted or downloaded ones in History_POSTES, newest
 * first when loaded. Rows are matched by display_src.
 */
public class PostDatabase {

    /**
     * The order here is a contract. save binds its eight values and load reads cursor indices 0 to
     * 7 in exactly this order, so adding or moving a column means changing all three places.
     */
    private static final String COLUMNS = "username,display_src,postlink,video_url,caption,profile_pic,post_url,newewr";

    public ArrayList<PostItem> loadPosts(Context context) {
        return load(context, "POSTES");
    }

    public ArrayList<PostItem> loadHistory(Context context) {
        return load(context, "History_POSTES");
    }

    public static void savePost(Context context, PostItem item) {
        save(context, "POSTES", item);
    }

    public static void saveHistory(Context context, PostItem item) {
        save(context, "History_POSTES", item);
    }

    /**
     * Deletes every row with this display_src, so duplicate rows saved earlier are all removed at
     * once.
     */
    public static void deletePost(Context context, String displaySrc) {
        new DatabaseManager(context).execute("DELETE FROM POSTES WHERE display_src = ?", displaySrc);
    }

    public static void deleteHistory(Context context, String displaySrc) {
        new DatabaseManager(context).execute("DELETE FROM History_POSTES WHERE display_src = ?", displaySrc);
    }

    public static void clearPosts(Context context) {
        new DatabaseManager(context).execute("DELETE FROM POSTES");
    }

    public static void clearHistory(Context context) {
        new DatabaseManager(context).execute("DELETE FROM History_POSTES");
    }

    /**
     * The table name is concatenated into the SQL. Only the two fixed table names above ever reach
     * it.
     */
    private static void save(Context context, String table, PostItem item) {
        // The boolean is stored as the text "true" or "false". load turns it back with
        // Boolean.valueOf, which reads any other text, or null, as false.
        new DatabaseManager(context).execute("INSERT INTO " + table + " (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?)",
                item.getUsername(), item.getDisplaySrc(), item.getPostId(), item.getVideoUrl(),
                item.getCaption(), item.getProfilePic(), item.getPostUrl(), String.valueOf(item.getNewer()));
    }

    private static ArrayList<PostItem> load(Context context, String table) {
        ArrayList<PostItem> posts = new ArrayList<>();
        Cursor cursor = new DatabaseManager(context).query("SELECT " + COLUMNS + " FROM " + table + " ORDER BY id DESC");
        // A null cursor gives an empty list, not an error.
        if (cursor == null) return posts;
        while (cursor.moveToNext()) {
            PostItem item = new PostItem();
            item.setUsername(cursor.getString(0));
            item.setDisplaySrc(cursor.getString(1));
            item.setPostId(cursor.getString(2));
            item.setVideoUrl(cursor.getString(3));
            item.setCaption(cursor.getString(4));
            item.setProfilePic(cursor.getString(5));
            item.setPostUrl(cursor.getString(6));
            item.setNewer(Boolean.valueOf(cursor.getString(7)));
            posts.add(item);
        }
        cursor.close();
        return posts;
    }
}
