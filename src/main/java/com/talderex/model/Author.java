/*
 * Describes an author whose fields are marked for Gson, with two read under the JSON names
 * large_avatar and is_suicide. The same fields travel through an Android Parcel, written by
 * writeToParcel and read back by the Parcel constructor in one fixed order. Equality and hashCode
 * both use only id, uid, name and type.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Author extends JData implements Parcelable {

    @Expose
    public String id;

    @Expose
    public String uid;

    @Expose
    public String name;

    @Expose
    public String alt;

    @Expose
    public String avatar;

    @Expose
    @SerializedName("large_avatar")
    public String largeAvatar;

    @Expose
    public String type;

    @Expose
    @SerializedName("is_suicide")
    public boolean isSuicide;

    @Override
    public String toString() {
        return "Author{" +
                "id='" + id + '\'' +
                ", uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", alt='" + alt + '\'' +
                ", avatar='" + avatar + '\'' +
                ", largeAvatar='" + largeAvatar + '\'' +
                ", type='" + type + '\'' +
                ", isSuicide='" + isSuicide + '\'' +
                super.toString() +
                "} ";
    }

    public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };

    public Author() {}

    /**
     * Reads in the exact order writeToParcel writes, so a change to one side must be made to the
     * other. Only Author's own fields are read, nothing from JData.
     */
    public Author(Parcel in) {
        id = in.readString();
        uid = in.readString();
        name = in.readString();
        alt = in.readString();
        avatar = in.readString();
        largeAvatar = in.readString();
        type = in.readString();
        // The boolean travels as an int: 1 reads back true, 0 reads back false.
        isSuicide = (in.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(alt);
        dest.writeString(avatar);
        dest.writeString(largeAvatar);
        dest.writeString(type);
        dest.writeInt(isSuicide? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Author author = (Author) o;

        // id and uid are dereferenced directly, so both must be non-null; name and type may be
        // null and then match only another null.
        if (!id.equals(author.id)) {
            return false;
        }

        if (name != null ? !name.equals(author.name) : author.name != null) {
            return false;
        }

        if (type != null ? !type.equals(author.type) : author.type != null) {
            return false;
        }

        return uid.equals(author.uid);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal authors hash alike; alt, avatar,
        // largeAvatar and isSuicide change neither result.
        int result = id.hashCode();
        result = 31 * result + uid.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
