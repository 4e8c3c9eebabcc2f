package com.galdavio.ing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.galdavio.ing.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Users to mention while composing. The filter keeps the users whose name contains the word
 * after the last '@' of the text (the whole text when there is no '@'); a chosen user is put in
 * as the name.
 */
public class AutoCompleteAdapter extends BaseArrayAdapter<User> implements Filterable {

    /** Every user known, of which the list shows the filtered ones. */
    private final List<User> mUsers = new ArrayList<User>();

    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String word = constraint == null ? "" : constraint.toString();
            word = word.substring(word.lastIndexOf('@') + 1).trim().toLowerCase(Locale.getDefault());
            List<User> found = new ArrayList<User>();
            synchronized (mUsers) {
                for (User user : mUsers) {
                    if (user.name != null && user.name.toLowerCase(Locale.getDefault()).contains(word)) {
                        found.add(user);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            getAllItems().clear();
            getAllItems().addAll((List<User>) results.values);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((User) resultValue).name;
        }
    };

    public AutoCompleteAdapter(Context context, List<User> users) {
        super(context, null);
        if (users != null) {
            addAll(users);
        }
    }

    @Override
    public void addAll(Collection<? extends User> users) {
        synchronized (mUsers) {
            mUsers.addAll(users);
        }
        super.addAll(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).name);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
