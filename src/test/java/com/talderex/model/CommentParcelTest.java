/*
 * Writes a Comment with a nested Author, both holding non-ASCII text, to a Parcel. It reads the
 * Comment back through CREATOR and checks that the comment, the author and the isSuicide flag
 * survive.
 */
package com.talderex.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommentParcelTest {

    @Test
    public void commentWithAuthorSurvivesParcel() {
        Author author = new Author();
        author.id = "7";
        author.uid = "u7";
        author.name = "阿七";
        author.isSuicide = true;
        Comment comment = new Comment();
        comment.id = "1";
        comment.content = "你好";
        comment.created = "2014-05-01 10:00:00";
        comment.author = author;

        Parcel parcel = Parcel.obtain();
        comment.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed because writing leaves the position at the end, where reading
        // would find nothing.
        parcel.setDataPosition(0);
        Comment back = Comment.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after createFromParcel has read everything from it.
        parcel.recycle();

        assertEquals(comment, back);
        assertEquals(author, back.author);
        assertEquals(true, back.author.isSuicide);
    }
}
