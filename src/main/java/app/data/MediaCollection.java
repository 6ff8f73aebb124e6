/*
 * Gson fills the three fields from collection_id, collection_name and cover_media. There are no
 * setters, and an absent key leaves its field null.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One saved collection of the viewer: its id, its name and the post shown as its cover.
 */
public class MediaCollection {

    @Expose
    @SerializedName("collection_id")
    private String collectionId;

    @Expose
    @SerializedName("collection_name")
    private String collectionName;

    /**
     * A full Media model parsed from the nested cover_media object.
     */
    @Expose
    @SerializedName("cover_media")
    private Media coverMedia;

    public String getCollectionId() {
        return collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public Media getCoverMedia() {
        return coverMedia;
    }
}
