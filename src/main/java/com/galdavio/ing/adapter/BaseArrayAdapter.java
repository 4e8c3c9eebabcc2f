package com.galdavio.ing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter over a List of items; subclasses make the rows. Changes to the items are shown
 * after notifyDataSetChanged.
 */
public abstract class BaseArrayAdapter<T> extends BaseAdapter {

    protected final LayoutInflater mInflater;
    private final Context mContext;
    private final List<T> mObjects;

    /**
     * Works on the given list itself; null starts empty.
     */
    public BaseArrayAdapter(Context context, List<T> objects) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mObjects = objects != null ? objects : new ArrayList<T>();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<T> getAllItems() {
        return mObjects;
    }

    public void addAll(Collection<? extends T> items) {
        mObjects.addAll(items);
    }

    public void clear() {
        mObjects.clear();
    }

    public void removeAt(int position) {
        mObjects.remove(position);
    }
}
