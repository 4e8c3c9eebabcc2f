/*
 * Describes one chosen image: its media store id, file path, content Uri, upload state, caption,
 * quality flag and target, serialized by Gson under the names in the annotations. It can be built
 * empty, from a path and Uri, from a media store cursor row, or from a Parcel. Equality and
 * hashing use a creation-time id plus the Uri, while ordering uses the id alone.
 */
package com.galdavio.ing.image;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageInfo implements Parcelable, Comparable<ImageInfo> {
    public static final boolean DEBUG = false;
    public static final String TAG = ImageInfo.class.getSimpleName();

    /**
     * STATE_NONE matches the default value 0 that state has on every new object.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_SELECTED = 1;
    public static final int STATE_WAITING = 2;
    public static final int STATE_SUCCESS = 3;
    public static final int STATE_FAILED = 4;

    /**
     * Set to the creation time in milliseconds by the non-Parcel constructors; two objects built
     * in the same millisecond share an id, so equals then rests on the Uri.
     */
    @Expose @SerializedName("id")
    public long id;
    @Expose @SerializedName("media_id")
    public long mediaId;
    @Expose @SerializedName("path")
    public String path; // file path
    @Expose @SerializedName("uri")
    public Uri uri; // content://uri
    @Expose @SerializedName("state")
    public int state;
    @Expose @SerializedName("caption")
    public String caption;
    @Expose @SerializedName("high_quality")
    public boolean highQuality;
    @Expose @SerializedName("target_id")
    public String targetId;
    @Expose @SerializedName("target_name")
    public String targetName;

    /**
     * Sorts by date added, descending.
     */
    public static final String PHOTOS_ORDER_BY = MediaStore.Images.ImageColumns.DATE_ADDED
            + " desc";

    /**
     * These are the columns fetched for the grid, including the _ID and DATA columns that the
     * cursor constructor reads.
     */
    public static final String[] PHOTOS_PROJECTION = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MINI_THUMB_MAGIC,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID
    };

    public static final Uri MEDIA_STORE_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    static final int MINI_THUMBNAIL_SIZE = 320;

    public ImageInfo() {
        id = System.currentTimeMillis();
    }

    public ImageInfo(String path, Uri uri) {
        id = System.currentTimeMillis();
        this.path = path;
        this.uri = uri;
    }

    public ImageInfo(Cursor cursor) {
        id = System.currentTimeMillis();
        mediaId = ImageChooser.parseLong(cursor, MediaStore.Images.Media._ID);
        path = ImageChooser.parseString(cursor, MediaStore.Images.Media.DATA);
        uri = ContentUris.withAppendedId(MEDIA_STORE_CONTENT_URI, mediaId);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; both must change together, or
     * later fields will read the wrong bytes.
     */
    public ImageInfo(Parcel source) {
        id = source.readLong();
        mediaId = source.readLong();
        state = source.readInt();
        caption = source.readString();
        highQuality = source.readInt() == 1;
        targetId = source.readString();
        targetName = source.readString();

        // A marker byte of 1 means a Uri follows; 0 leaves uri null.
        final byte hasUri = source.readByte();
        if (hasUri == 1) {
            uri = source.readParcelable(Uri.class.getClassLoader());
        }

        path = source.readString();
    }

    /** Make Image Info Parcelable */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(mediaId);
        dest.writeInt(state);
        dest.writeString(caption);
        dest.writeInt(highQuality ? 1 : 0);
        dest.writeString(targetId);
        dest.writeString(targetName);

        // The marker byte lets a null uri be written without calling writeParcelable on it.
        if (uri == null) {
            dest.writeByte((byte)0);
        } else {
            dest.writeByte((byte)1);
            dest.writeParcelable(uri, flags);
        }

        dest.writeString(path);
    }

    public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel source) {
            return new ImageInfo(source);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ImageInfo{");
        sb.append("caption='").append(caption).append('\'');
        sb.append(", id=").append(id);
        sb.append(", mediaId=").append(mediaId);
        sb.append(", state=").append(state);
        sb.append(", highQuality=").append(highQuality);
        sb.append(", targetId='").append(targetId).append('\'');
        sb.append(", targetName='").append(targetName).append('\'');
        sb.append(", uri=").append(uri);
        sb.append(", path='").append(path).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, then mixes in the Uri,
        // matching the two fields that equals compares.
        int result = (int)(id ^ (id >>> 32));
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ImageInfo imageInfo = (ImageInfo)o;

        // Objects are equal only when their ids match and their Uris are both null or equal; path
        // and all other fields are ignored.
        return id == imageInfo.id
                && (uri != null ? uri.equals(imageInfo.uri) : imageInfo.uri == null);
    }

    /**
     * Orders by id, that is, by creation time. Unlike equals it ignores the Uri, so two distinct
     * items created in the same millisecond compare as 0.
     */
    @Override
    public int compareTo(ImageInfo another) {
        // compare id: long
        return id > another.id ? 1 : ((id < another.id) ? -1 : 0);
    }

    // shortcut for Uri
    public Uri getUri() {
        return uri;
    }
}
