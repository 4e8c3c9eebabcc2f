/*
 * Binds a user to a round network image and opens that user's profile on tap. setUser stores the
 * user for the click listener and loads the medium avatar through the shared loader. A null user,
 * or one whose getAvatar throws, gets a null URL, which clears the image. Both constructors
 * install openProfile before anything else, so a screen's own setOnClickListener replaces it.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.talderex.volley.OkNetworkImageView;
import com.galdavio.ing.app.ProfileActivity;
import com.galdavio.ing.model.Images;
import com.galdavio.ing.model.User;
import com.galdavio.ing.utils.ImageUtils;
import com.galdavio.ing.utils.RoundBitmapDisplayer;

/**
 * A user's avatar, loaded from its medium image. A tap opens the user's profile unless the screen
 * sets its own click listener or makes the view unclickable.
 */
public class AvatarView extends OkNetworkImageView {

    User mUser;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(openProfile);
    }

    public AvatarView(Context context, User user) {
        super(context);
        setOnClickListener(openProfile);
        setUser(user);
    }

    public void setUser(User user) {
        mUser = user;
        Images avatar = null;
        if (user != null) {
            try {
                avatar = user.getAvatar();
            } catch (RuntimeException e) {
                // a user without images has no avatar
            }
        }
        // setImageUrl skips a URL that is already shown or loading, so binding the same user
        // again, as in a recycled row, does not reload the image.
        setImageUrl(avatar != null ? avatar.medium : null, ImageUtils.getLoader(), null,
                new RoundBitmapDisplayer());
    }

    /**
     * The user's id, -1 when no user is set.
     */
    public long getUserId() {
        return mUser != null ? mUser.id : -1;
    }

    OnClickListener openProfile = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap before any user is set does nothing.
            if (mUser != null) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                // The profile screen gets the user's id under this key.
                intent.putExtra("intent_key_user_id", mUser.id);
                getContext().startActivity(intent);
            }
        }
    };
}
