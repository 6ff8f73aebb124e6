/*
 * Plain holder with public, mutable fields. The constructor takes the ad flag last, after the name
 * and the picture address.
 */
package app.data;

/**
 * One circle in the stories row: a user's story (name and round picture), or an ad when isAd is
 * set.
 */
public class StoryItem {
    public boolean isAd;
    public String name;
    public String imageUrl;

    public StoryItem(String name, String imageUrl, boolean isAd) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.isAd = isAd;
    }
}
