package com.galdavio.ing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.utils.Res;

import java.util.List;

/**
 * The things the user marked: each row the thing's name and how many people marked it.
 */
public class MarkedThingsAdapter extends BaseArrayAdapter<Thing> {

    public MarkedThingsAdapter(Context context, List<Thing> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_hot_thing, parent, false);
        }
        Thing thing = getItem(position);
        ((TextView) convertView.findViewById(R.id.thing_name)).setText(thing.title);
        ((TextView) convertView.findViewById(R.id.thing_member_count))
                .setText(Res.getString(R.string.members, thing.markerCount));
        return convertView;
    }
}
