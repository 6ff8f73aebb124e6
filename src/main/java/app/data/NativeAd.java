/*
 * Plain holder with public, mutable fields and no checks, so any of them may be null.
 */
package app.data;

/**
 * One house ad of the app list feed (AppListTask): the advertised app's name, icon, picture, store
 * link, description and button text.
 */
public class NativeAd {
    public String title;
    public String iconUrl;
    public String imageUrl;
    public String link;
    public String description;
    public String buttonText;

    /**
     * Arguments follow the column order of NativeAdDatabase's ads table, which its getAds reads by
     * index.
     */
    public NativeAd(String title, String iconUrl, String imageUrl, String link, String description, String buttonText) {
        this.title = title;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.link = link;
        this.description = description;
        this.buttonText = buttonText;
    }
}
