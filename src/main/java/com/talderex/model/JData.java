/*
 * Gives every API model the Parcelable basics: a write with no fields, a parcel constructor that
 * reads nothing, and zero content flags.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the API's JSON models. It holds no fields of its own, so its part of a parcel is empty;
 * subclasses call super.writeToParcel and super(in) first all the same.
 */
public abstract class JData implements Parcelable {

    public JData() {}

    public JData(Parcel in) {}

    @Override
    public int describeContents() {
        // Zero says the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public String toString() {
        return "";
    }
}
