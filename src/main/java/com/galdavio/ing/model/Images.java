/*
 * Holds one picture's two URLs and its pixel size, filled from server JSON through the @Expose
 * fields and passed between screens as a Parcelable or Serializable. writeToParcel and the private
 * Parcel constructor move the fields in one fixed order (medium, large, width, height), and
 * CREATOR links that constructor to the framework.
 */
package com.galdavio.ing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One picture on the server in two sizes: medium and large are URLs, width and height the size of
 * the picture in pixels.
 */
public class Images implements Parcelable, Serializable {
    /**
     * A fixed value stops Java serialization from deriving one from the class shape; changing it
     * makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    @Expose
    public String medium;

    @Expose
    public String large;

    @Expose
    public int width;

    @Expose
    public int height;

    public Images() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; a new field has to go in the same
     * position in both, or every later value is read from the wrong slot.
     */
    private Images(Parcel in) {
        medium = in.readString();
        large = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(medium);
        dest.writeString(large);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<Images> CREATOR = new Parcelable.Creator<Images>() {
        @Override
        public Images createFromParcel(Parcel source) {
            return new Images(source);
        }

        @Override
        public Images[] newArray(int size) {
            return new Images[size];
        }
    };

    @Override
    public String toString() {
        return "Images{medium=" + medium + ", large=" + large + ", " + width + "x" + height + "}";
    }
}
