/*
 * Acts as a process-wide singleton and as the AdListener of the load. onAdsLoaded rewrites the ads
 * table in one transaction, and getAds reads it back and filters it against the installed apps
 * each time it is called. Readers therefore see either the old list or the new one, never a
 * half-written table.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ads.AdListener;

import java.util.ArrayList;

import cybetor.viddownloader.DialogHelper;

/**
 * Stores the house ads that AppListTask loads; a new list replaces the stored one, a failed load
 * keeps it.
 */
public class NativeAdDatabase extends SQLiteOpenHelper implements AdListener {
    private static NativeAdDatabase instance;

    public static synchronized NativeAdDatabase getInstance(Context context) {
        if (instance == null)
            instance = new NativeAdDatabase(context.getApplicationContext());
        return instance;
    }

    private NativeAdDatabase(Context context) {
        super(context, "nativeads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key column: rows have no identity, and each load replaces all of them.
        db.execSQL("CREATE TABLE ads (title TEXT, iconUrl TEXT, imageUrl TEXT, link TEXT, description TEXT, buttonText TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onAdsLoaded(ArrayList<NativeAd> ads) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting inside the transaction means a failure during the inserts rolls back to the
            // previous ads. An empty list leaves the table empty.
            db.delete("ads", null, null);
            for (NativeAd ad : ads) {
                ContentValues values = new ContentValues();
                values.put("title", ad.title);
                values.put("iconUrl", ad.iconUrl);
                values.put("imageUrl", ad.imageUrl);
                values.put("link", ad.link);
                values.put("description", ad.description);
                values.put("buttonText", ad.buttonText);
                db.insert("ads", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onAdsFailed() {
    }

    /**
     * The stored ads whose app (the link's "?id=") is not installed.
     */
    public ArrayList<NativeAd> getAds(PackageManager packageManager) {
        ArrayList<NativeAd> ads = new ArrayList<>();
        // A query with null columns selects all columns in table order, which the constructor call
        // below reads by index 0 to 5.
        Cursor cursor = getReadableDatabase().query("ads", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            NativeAd ad = new NativeAd(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5));
            // The filter runs on every call, so an ad shows again once its app is uninstalled,
            // without a reload.
            if (!DialogHelper.isPackageInstalled(RepostUtils.extractId(ad.link), packageManager))
                ads.add(ad);
        }
        cursor.close();
        return ads;
    }
}
