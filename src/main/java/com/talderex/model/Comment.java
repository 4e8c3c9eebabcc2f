/*
 * Holds a comment with its author, with fields marked for Gson and a Parcel form for passing
 * between components. The JData part is parcelled first, then id, content and created as one
 * string array, then the Author as a nested parcelable.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Comment extends JData implements Parcelable {

    @Expose
    public String id;

    @Expose
    public String content;

    @Expose
    public String created;

    @Expose
    public Author author;

    public Comment() {}

    public Comment(Parcel in) {
        super(in);

        // Sized to the three strings writeToParcel puts in the array, in the order id, content,
        // created.
        String[] strings = new String[3];
        in.readStringArray(strings);

        id = strings[0];
        content = strings[1];
        created = strings[2];

        // Author's class loader lets the parcel rebuild the nested Author through its CREATOR.
        author = in.readParcelable(Author.class.getClassLoader());
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        String[] strings = new String[]{
                id, content, created
        };
        dest.writeStringArray(strings);
        dest.writeParcelable(author, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Comment comment = (Comment) o;

        // Compares id, content and created only, ignoring author; id and created are dereferenced
        // directly, so both must be non-null.
        if (!id.equals(comment.id)) {
            return false;
        }
        if (content != null ? !content.equals(comment.content) : comment.content != null) {
            return false;
        }
        return created.equals(comment.created);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiply-by-31 step.
        int result = id.hashCode();
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + created.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Comment{" +
                "id='" + id + '\'' +
                ", content='" + content + '\'' +
                ", created='" + created + '\'' +
                ", author=" + author +
                '}';
    }
}
