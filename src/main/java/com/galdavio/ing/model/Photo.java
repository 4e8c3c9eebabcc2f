/*
 * Holds photo data parsed from JSON with Gson and passed between Android components as a
 * Parcelable; nothing here touches a database. parseJson returns a new Photo and leaves the
 * receiver unchanged.
 */
package com.galdavio.ing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.galdavio.ing.utils.GsonHelper;

import java.io.StringReader;

public class Photo implements Parcelable, JData {

    @Expose
    public long id;
    @Expose
    @SerializedName("comment_count")
    public int commentCount;
    @Expose
    public Images images;
    @Expose
    public String desc;
    @Expose
    @SerializedName("like_count")
    public int likeCount;
    @Expose
    @SerializedName("is_liked")
    public boolean isLiked;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order the Parcel constructor reads them.
        dest.writeLong(id);
        dest.writeInt(commentCount);
        dest.writeParcelable(images, flags);
        dest.writeString(desc);
        dest.writeInt(likeCount);
        // isLiked is written inverted, true as 0, and the constructor reads 0 back as true, so a
        // liked photo comes back liked.
        dest.writeInt(isLiked ? 0 : 1);
    }

    private Photo(Parcel in) {
        id = in.readLong();
        commentCount = in.readInt();
        images = in.readParcelable(Images.class.getClassLoader());
        desc = in.readString();
        likeCount = in.readInt();
        isLiked = in.readInt() == 0;
    }

    public Photo() {

    }

    /**
     * Rebuilds a Photo through the private Parcel constructor.
     */
    public static Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };


    @Override
    public String toString() {
        return "Photo{" +
                "id=" + id +
                ", commentCount=" + commentCount +
                ", images=" + images +
                ", desc='" + desc + '\'' +
                ", likeCount=" + likeCount +
                ", isLiked=" + isLiked +
                '}';
    }

    @Override
    public String jsonString() {
        return GsonHelper.getDefault().toJson(this);
    }

    @Override
    public Photo parseJson(String json) {
        return GsonHelper.getDefault().fromJson(new JsonReader(
                new StringReader(json)), Photo.class);
    }
}
