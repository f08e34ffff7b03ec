/*
 * A plain value holder that travels between components as a Parcelable, for example as the player
 * intent's "parcelable" extra.
 */
package net.bravonex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video as the search, details and related-video tasks fill it in; duration is in ms.
 */
public class Video implements Parcelable {
    public String id;
    public String title;
    public String author;
    public String thumbnailUrl;
    public int viewCount;
    public long duration;

    public Video() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every later field.
     */
    protected Video(Parcel in) {
        id = in.readString();
        title = in.readString();
        author = in.readString();
        thumbnailUrl = in.readString();
        viewCount = in.readInt();
        duration = in.readLong();
    }

    @Override
    public int describeContents() {
        // 0 means the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeString(author);
        out.writeString(thumbnailUrl);
        out.writeInt(viewCount);
        out.writeLong(duration);
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
