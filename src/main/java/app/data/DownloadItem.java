/*
 * One file to download, passed between the services in the "listSources" extra as a Parcelable.
 * isVideo picks the Movies or Pictures folder and whether the Picasso cache is tried first.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Parcelable {

    public String url; //link to file to be downloaded
    public String name; //output filename
    boolean isVideo;

    /**
     * Fields are read in the same order writeToParcel writes them: url, name, then isVideo as an
     * int.
     */
    protected DownloadItem(Parcel in) {
        url = in.readString();
        name = in.readString();
        isVideo = in.readInt() != 0;
    }

    public DownloadItem(String url, String fileName, boolean isVideo) {
        this.url = url;
        this.name = fileName;
        this.isVideo = isVideo;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(name);
        // The flag is written as 1 or 0 and read back as true for any nonzero value.
        dest.writeInt(isVideo ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };
}
