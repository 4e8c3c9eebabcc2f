/*
 * Minimum refresh intervals in milliseconds: ten minutes for marked things, one hour for hot
 * things.
 */
package com.galdavio.ing.utils;

public class Constants {

    /** Least time between two fetches of the marked things, in ms. */
    public static final long MARKED_UPDATE_INTERVAL = 10 * 60 * 1000L;

    /** Least time between two fetches of the hot things, in ms. */
    public static final long HOT_UPDATE_INTERVAL = 60 * 60 * 1000L;
}
