/*
 * Holds up to four AvatarView children. setAvatars reuses the existing children, trims the extras
 * and adds new ones. onMeasure and onLayout then split the view into one cell or a 2 by 2 grid,
 * filled left to right and then top to bottom.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.galdavio.ing.model.User;

/**
 * The avatars of a chat's members: one fills the view, more share it as a 2 by 2 grid.
 */
public class AvatarsView extends ViewGroup {

    /**
     * Four fills the 2 by 2 grid; users past the fourth are ignored.
     */
    private static final int MAX_AVATARS = 4;

    public AvatarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAvatars(User[] users) {
        int count = users == null ? 0 : Math.min(users.length, MAX_AVATARS);
        // Extra children are removed from the end, and a null array removes them all.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            // Existing children are rebound rather than recreated. The cast holds because only
            // this method adds children.
            if (i < getChildCount()) {
                ((AvatarView) getChildAt(i)).setUser(users[i]);
            } else {
                AvatarView avatarView = new AvatarView(getContext(), users[i]);
                // The row around it takes the taps.
                avatarView.setClickable(false);
                addView(avatarView);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers for exact and at-most specs, so the children never
        // change the group's size.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // One child fills the view; two to four each get a quarter cell, so two or three leave
        // cells empty. For example, 100 by 100 with three children gives 50 by 50 cells.
        int cells = getChildCount() > 1 ? 2 : 1;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / cells, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height / cells, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cells = getChildCount() > 1 ? 2 : 1;
        int w = (r - l) / cells;
        int h = (b - t) / cells;
        for (int i = 0; i < getChildCount(); i++) {
            // Column is i % 2 and row is i / 2, so with 50-pixel cells the fourth child (i = 3)
            // goes to (50, 50), bottom right.
            int x = (i % cells) * w;
            int y = (i / cells) * h;
            getChildAt(i).layout(x, y, x + w, y + h);
        }
    }
}
