/*
 * Wraps one answer string, compares items by that string, and can be written to a Parcel and read
 * back from it.
 */
package com.a;

import android.os.Parcel;
import android.os.Parcelable;

public class TextItem implements Parcelable {
    private String text;

    protected TextItem(Parcel in) {
        // Reads the single string that writeToParcel writes, and any added field must be read in
        // the same order it is written.
        text = in.readString();
    }

    public TextItem(String text) {
        this.text = text;
    }

    public String getText(){
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        else if (!(obj instanceof TextItem)){
            return  false;
        }
        else{
            TextItem other = (TextItem) obj;
            // Null text equals only null text, and hashCode returns 0 for it, so equal items
            // always have the same hash.
            if (this.getText() != null){
                return this.getText().equals(other.getText());
            }
            else if (other.getText() != null){
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return (this.getText() != null) ? this.getText().hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<TextItem> CREATOR = new Parcelable.Creator<TextItem>() {
        @Override
        public TextItem createFromParcel(Parcel in) {
            return new TextItem(in);
        }

        @Override
        public TextItem[] newArray(int size) {
            return new TextItem[size];
        }
    };
}
