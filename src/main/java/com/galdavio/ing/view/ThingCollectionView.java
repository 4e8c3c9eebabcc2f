/*
 * Lays out a list of things as tappable text tags in at most two rows, each row filled left to
 * right until the next tag would reach 300dp. setThings rebuilds all children, and addView places
 * each tag with RelativeLayout rules relative to the previous tag and the last tag of the row
 * above, both tracked in a ViewHolder. A tap opens that thing through IntentUtils.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.Utils;

import java.util.List;

public class ThingCollectionView extends RelativeLayout {

    List<Thing> mThings;

    private static final int MAX_LINE = 2;

    int currLine = 1;

    int maxWidth;

    Display display;

    public ThingCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    public void setThings(List<Thing> things) {
        this.mThings = things;
        inflate();
    }

    private void inflate() {
        removeAllViews();
        // The row count restarts so a new list can fill both rows again.
        currLine = 1;

        measure(display.getWidth(), display.getHeight());

        maxWidth = Utils.dip2px(getContext(), 300);

        ViewHolder holder = new ViewHolder();

        int width = 0;
        // The running row width is threaded through each call; once the rows are full, addView
        // returns 0 and later things are skipped.
        for (final Thing thing : mThings) {
            width = addView(thing, holder, width);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private int addView(final Thing thing, ViewHolder holder, int width) {
        if (currLine > MAX_LINE) {
            return 0;
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView view = new TextView(getContext());
        view.setId(getResources().getIdentifier(String.valueOf(thing.id), "view", "com.talderex.things"));
        view.setText(thing.title);
        view.setTextColor(getResources().getColor(R.color.black));
        view.setBackgroundColor(getResources().getColor(R.color.white));
        view.setPadding(5, 5, 5, 5);
        view.setMaxLines(1);
        view.measure(display.getWidth(), display.getHeight());
        // Adds 10 for spacing. With a 300px limit and tags 100px wide, widths go 100 and then 200;
        // the third tag would make 300, which is not below the limit, so it starts row two, and
        // the fifth would open row three and is dropped.
        int textWidth = view.getMeasuredWidth() + 10;
        if (width + textWidth < maxWidth) {
            width += textWidth;
        } else {
            currLine++;
            if (currLine > MAX_LINE) {
                return 0;
            }
            width = textWidth;
            // The new row goes below the last tag of the row just ended and starts at the left
            // edge.
            holder.lastLineView = holder.lastView;
            holder.lastView = null;
        }

        if (holder.lastLineView == null) {
            params.addRule(ALIGN_PARENT_TOP);
        } else {
            params.addRule(BELOW, holder.lastLineView.getId());
        }

        if (holder.lastView == null) {
            params.addRule(ALIGN_PARENT_LEFT);
        } else {
            params.addRule(RIGHT_OF, holder.lastView.getId());
        }

        holder.lastView = view;

        params.setMargins(10, 10, 10, 10);
        view.setLayoutParams(params);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.goThing(getContext(), thing.id, thing.title);
            }
        });
        addView(view);
        return width;
    }

    class ViewHolder {
        View lastLineView = null;
        View lastView = null;
    }
}
