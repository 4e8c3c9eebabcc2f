/*
 * Wraps the default greenrobot EventBus so that registering, unregistering and posting never
 * throw: each call catches every Throwable from the bus and drops it, so a failed call is silent.
 */
package com.galdavio.ing.event;

import de.greenrobot.event.EventBus;

public final class EventBusUtils {

    public static void register(final Object subscriber) {
        try {
            EventBus.getDefault().register(subscriber);
        } catch (Throwable e) {
        }
    }

    public static void unregister(final Object subscriber) {
        try {
            EventBus.getDefault().unregister(subscriber);
        } catch (Throwable e) {
        }
    }

    public static void post(final Object event) {
        try {
            EventBus.getDefault().post(event);
        } catch (Throwable e) {
        }
    }

}
