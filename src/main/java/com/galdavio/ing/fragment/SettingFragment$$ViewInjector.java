/*
 * Binds each of the settings fragment's nine widgets by looking up its id in source through the
 * finder, and reset sets every one of them back to null. Each cast runs at bind time, so a layout
 * whose view at one of these ids is of another type makes inject throw a ClassCastException there.
 */
package com.galdavio.ing.fragment;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Views;

import com.galdavio.ing.R;
import com.galdavio.ing.view.AvatarView;

public class SettingFragment$$ViewInjector
{
    public static void inject(Views.Finder finder, final SettingFragment target, Object source)
    {
        // The container and about view are kept as plain Views, so they need no cast.
        target.mContainer = finder.findById(source, R.id.container);
        target.avatarView = (AvatarView) finder.findById(source, R.id.avatar);
        target.username = (EditText) finder.findById(source, R.id.username);
        target.gender = (RadioGroup) finder.findById(source, R.id.user_gender);
        target.pushLayout = (ViewGroup) finder.findById(source, R.id.push_config_layout);
        target.pushMessage = (CheckBox) finder.findById(source, R.id.accept_push_message);
        target.aboutView = finder.findById(source, R.id.about);
        target.logout = (TextView) finder.findById(source, R.id.logout);
        target.save = (TextView) finder.findById(source, R.id.save_setting);
    }

    public static void reset(SettingFragment target)
    {
        target.mContainer = null;
        target.avatarView = null;
        target.username = null;
        target.gender = null;
        target.pushLayout = null;
        target.pushMessage = null;
        target.aboutView = null;
        target.logout = null;
        target.save = null;
    }
}
