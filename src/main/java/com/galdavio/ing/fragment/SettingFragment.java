/*
 * Shows and edits the current user's profile, meaning avatar, name and gender, together with a
 * push-notification preference. onCreateView loads the user by the app's current id or, when that
 * lookup gives null, requests the user's info and builds the view only once it arrives. initView
 * seeds the widgets and attaches listeners that record each edit as a pending value plus a changed
 * flag. canConfirm enables the save button from those flags and the loaded user, and saveConfig
 * writes the push choice locally and sends only the changed profile fields in one update request.
 */
package com.galdavio.ing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.image.ImageChooser;
import com.galdavio.ing.image.ImageInfo;
import com.galdavio.ing.model.User;
import com.galdavio.ing.utils.BitmapUtils;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.PreferenceUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.Utils;
import com.galdavio.ing.view.AvatarView;

import java.util.List;

public class SettingFragment extends BaseFragment {
    @InjectView(R.id.container) View mContainer;
    @InjectView(R.id.avatar) AvatarView avatarView;
    @InjectView(R.id.username) EditText username;
    @InjectView(R.id.user_gender) RadioGroup gender;
    @InjectView(R.id.push_config_layout) ViewGroup pushLayout;
    @InjectView(R.id.accept_push_message) CheckBox pushMessage;
    @InjectView(R.id.about) View aboutView;
    @InjectView(R.id.logout) TextView logout;
    @InjectView(R.id.save_setting) TextView save;

    /**
     * Both initView and canConfirm read this user, so neither may run before it is set.
     */
    User mUser;

    /**
     * The pending values below are used only while their matching changed flag is true.
     */
    String avatarUri;
    boolean pushConfig;
    int genderConfig;
    String nameConfig;

    /**
     * These flags are set by the listeners and cleared after a successful save; needSave reports
     * whether any of them is set.
     */
    boolean isAvatarChanged = false;
    boolean isGenderChanged = false;
    boolean isNameChanged = false;
    boolean isPushChanged = false;
    /**
     * Read in onCreateView; setArguments replaces it with the bundle's intent_key_show_logout
     * value, which is true when absent.
     */
    boolean showLogout = true;

    @Override
    public void setArguments(Bundle data) {
        super.setArguments(data);
        showLogout = data.getBoolean("intent_key_show_logout", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container, savedInstanceState);
        mUser = User.getById(ThingsApp.getApp().getCurrentUserId());
        View contentView = inflater.inflate(R.layout.frag_setting, null);
        Views.inject(this, contentView);
        if(mUser != null) {
            initView();
        } else {
            // When fetchUserInfo is used, initView runs only from its success listener.
            fetchUserInfo();
        }
        if(showLogout) {
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs out app-wide, then starts the login flow and closes this activity.
                    ThingsApp.getApp().logout();
                    login(true);
                    getActivity().finish();
                }
            });
            aboutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentUtils.goAbout(getActivity());
                }
            });
        } else {
            // Only this branch makes the save button visible; otherwise it keeps the visibility
            // the layout gives it.
            logout.setVisibility(View.GONE);
            save.setVisibility(View.VISIBLE);
            pushLayout.setVisibility(View.GONE);
            aboutView.setVisibility(View.GONE);
        }

        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 260:
                    // A successful result for request code 260 uses the URI in data as the new
                    // avatar.
                    updateAvatar(data.getData().toString());
                    break;
            }
        }

        // for image chooser
        if(requestCode == ImageChooser.REQUEST_CHOOSE && resultCode == Activity.RESULT_OK) {
            List<ImageInfo> imageInfos = data.getParcelableArrayListExtra(ImageChooser.EXTRA_RESULT);
            // Only the first chosen image is used, and an empty or missing list leaves the avatar
            // as it was.
            if(imageInfos != null && imageInfos.size() > 0) {
                updateAvatar(imageInfos.get(0).uri.toString());
            }
        }
    }

    private void fetchUserInfo() {
        OkRequest<User> request = RequestUtils.myInfoRequest(new Response.Listener<User>() {
            @Override
            public void onResponse(User user) {
                mUser = user;
                initView();
            }
        }, null);
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    private void initView() {

        // Requires mUser to be non-null, because the name, gender and avatar are all read from it.
        mContainer.setOnTouchListener(this);
        avatarView.setUser(mUser);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              IntentUtils.getImage(SettingFragment.this, ImageChooser.REQUEST_CHOOSE, getString(R.string.positive));
            }
        });

        // The text is set before the watcher is added, so seeding the name does not mark it as
        // changed.
        username.setText(mUser.name);
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isNameChanged = true;
                nameConfig = s.toString();
                save.setEnabled(canConfirm());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A gender that is neither MALE nor FEMALE leaves no button checked, and the listener is
        // attached afterwards so this seeding does not call updateGender.
        if (mUser.gender == User.MALE) {
            gender.check(R.id.radio_gender_male);
        } else if (mUser.gender == User.FEMALE) {
            gender.check(R.id.radio_gender_female);
        }
        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Any checked id other than the male button counts as FEMALE.
                updateGender(id == R.id.radio_gender_male ? User.MALE : User.FEMALE);
            }
        });
        pushMessage.setChecked(PreferenceUtils.getPushNotification());
        pushMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                pushConfig = isChecked;
                isPushChanged = true;
            }
        });

        // Sets the starting state from the loaded user before any edit.
        save.setEnabled(canConfirm());
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs only while the button is enabled and the name passes validation, and saves
                // with toFinish true.
                if(view.isEnabled() && checkValidation()) {
                    saveConfig(true);
                }
            }
        });
    }

    public boolean checkValidation() {
        boolean validate = true;
        // Names whose StringUtils.getStringLength exceeds 14 are refused with an info message.
        if (StringUtils.getStringLength(username.getText().toString()) > 14) {
            MiscUtils.showInfo(getActivity(), getString(R.string.name_is_too_long));
            validate = false;
        }

        return validate;
    }

    private void updateAvatar(String uri) {
        // Decodes the image at 200 dp converted to pixels, rounds its corners for display, and
        // keeps the URI string for the later upload.
        Bitmap thumb = BitmapUtils.getImage(getActivity(), Uri.parse(uri), Utils.dip2px(getActivity(), 200.0F));
        avatarView.setImageDrawable(new BitmapDrawable(getResources(), BitmapUtils.createRoundedCornerBitmap(thumb)));
        avatarUri = uri;
        isAvatarChanged = true;
        save.setEnabled(canConfirm());
    }

    private void updateGender(int gender) {
        genderConfig = gender;
        isGenderChanged = true;
        save.setEnabled(canConfirm());
    }

    public boolean needSave() {
        return isPushChanged || isAvatarChanged || isNameChanged || isGenderChanged;
    }

    public boolean canConfirm() {
        // For example, a user with no avatar and no gender set gets false until both an avatar is
        // picked and a gender is checked, and clearing the name field gives an empty nameConfig
        // and false as well.
        return (!isNameChanged || StringUtils.isNotEmpty(nameConfig))
                && (mUser.getAvatar() != null || isAvatarChanged)
                && ( mUser.gender == User.FEMALE || mUser.gender == User.MALE || isGenderChanged);
    }

    public void saveConfig() {
        // Saves without marking the user as confirmed and stays on this screen.
        saveConfig(false);
    }

    public void saveConfig(final boolean toFinish) {
        // The push choice is stored locally and its flag cleared before the request, so it is kept
        // even if the request fails.
        if(isPushChanged) {
            PreferenceUtils.setPushNotification(pushConfig);
            isPushChanged = false;
        }

        ((BaseActivity)getActivity()).getProgressDialog(getString(R.string.dialog_progress_message)).show();
        // Fields that were not changed are sent as null.
        OkRequest<User> request = RequestUtils.updateMyInfoRequest(
                isNameChanged? nameConfig : null,
                isAvatarChanged ? Uri.parse(avatarUri) : null,
                isGenderChanged ? Integer.valueOf(genderConfig) : null,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        // The confirm step counts as done once its save has succeeded.
                        if(toFinish) {
                            PreferenceUtils.setUserConfirm(mUser.id);
                        }
                        try {
                            ((BaseActivity)getActivity()).clearDialog();
                            // The flags are cleared only on success, so after a failure a later
                            // save sends the same fields again.
                            isAvatarChanged = false;
                            isGenderChanged = false;
                            isNameChanged = false;
                            // With toFinish it opens the main screen and closes this one;
                            // otherwise it only shows a success message.
                            if(toFinish) {
                                IntentUtils.goMain(getActivity());
                                getActivity().finish();
                            } else {
                                 MiscUtils.showInfo(getActivity(), getString(R.string.update_profile_success));
                            }
                        } catch (Exception e) {
                            return;
                        }
                    }
                },
                new RequestUtils.AlertErrorListener(getActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // On failure only the dialog closes, and any exception thrown here ends
                        // the callback.
                        try {
                            ((BaseActivity)getActivity()).clearDialog();
                        } catch (Exception e) {
                            return;
                        }
                    }
                });
        OkVolley.getInstance().getRequestQueue().add(request);
    }
}
