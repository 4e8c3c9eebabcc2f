/*
 * Checks the Message and Thing models: both must survive a trip through a Bundle written into a
 * Parcel and read back, keeping the fields they were parsed from JSON with, and Thing.Manager must
 * store a thing made without an id without replacing any stored thing.
 */
package com.galdavio.ing.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import com.galdavio.ing.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Rule public final ServerRule server = new ServerRule();

    @Test
    public void aMessageByAUserWithoutImagesAndAThingGoThroughABundle() throws Exception {
        // The submitter carries only an id and a name, so no avatar is set.
        Message message = Message.of("{\"id\":7,\"chat_id\":3,\"type\":1,\"submitter\":{\"id\":5,\"name\":\"bob\"},"
                + "\"create_time\":1000,\"content\":\"hi\"}");
        Thing thing = Thing.of("{\"id\":4,\"title\":\"cats\",\"interest_user_count\":2,\"is_deleted\":true}");
        Bundle bundle = new Bundle();
        bundle.putParcelable("message", message);
        bundle.putParcelable("thing", thing);
        Parcel parcel = Parcel.obtain();
        // The bundle is flattened into the parcel and the read position set back to 0, so
        // readBundle starts at its first byte.
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader lets the bundle rebuild Message and Thing when they are read.
        Bundle back = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        Message m = back.getParcelable("message");
        assertEquals(7, m.id);
        assertEquals(3, m.chatId);
        assertEquals("hi", m.content);
        assertEquals("bob", m.submitter.name);
        assertNull(m.submitter.getAvatar());
        Thing t = back.getParcelable("thing");
        assertEquals("cats", t.title);
        // interest_user_count lands in markerCount and is_deleted in isDelete.
        assertEquals(2, t.markerCount);
        assertEquals(true, t.isDelete);
    }

    @Test
    public void aLocalThingTakesAnIdNoStoredThingHas() throws Exception {
        Thing.Manager.update(Thing.of(1, "one", 1));
        Thing.Manager.update(Thing.of(2, "two", 1));
        // This thing is made without an id; storing it must leave both stored titles in place.
        Thing.Manager.update(Thing.of("local", 0));
        assertEquals("one", Thing.Manager.getById(1).title);
        assertEquals("two", Thing.Manager.getById(2).title);
    }
}
