/*
 * Screen for writing and posting a chat. It has a text editor with @-mention autocomplete, an
 * optional image from the camera or gallery, and an optional shared link shown as an attachment.
 * onCreate binds the views, sets up the editor and click handlers, and then reads the launching
 * intent; onNewIntent reads any later intent the same way. The text and image state kept in fields
 * decides whether Send is enabled each time the menu is invalidated. Send checks the 140-character
 * limit and posts one Volley request, and the screen closes with RESULT_OK when that request
 * succeeds.
 */
package com.galdavio.ing.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.volley.OkNetworkImageView;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.adapter.AutoCompleteAdapter;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.image.ImageChooser;
import com.galdavio.ing.image.ImageInfo;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.User;
import com.galdavio.ing.utils.BitmapUtils;
import com.galdavio.ing.utils.IOUtils;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.PatternUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.Res;
import com.galdavio.ing.utils.RoundCornerInsideBitmapDisplayer;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.UIUtils;
import com.galdavio.ing.view.AutoCompleteViewExtend;

import java.io.File;
import java.util.List;

/**
 * 发chat界面
 */
public class ComposeActivity extends BaseActivity {

  public static final boolean DEBUG = false;
  public static final String TAG = ComposeActivity.class.getSimpleName();

  @InjectView(R.id.compose_edittext)
  AutoCompleteViewExtend mAutoCompleteText;
  @InjectView(R.id.container)
  ViewGroup mContainer;
  @InjectView(R.id.compose_extras)
  ViewGroup mExtras;
  @InjectView(R.id.compose_image)
  ViewGroup mImage;
  @InjectView(R.id.compose_image_thumb)
  OkNetworkImageView mImageThumb;
  @InjectView(R.id.compose_image_remove)
  ImageView mImageRemove;
  @InjectView(R.id.compose_attachment)
  ViewGroup mAttachment;
  @InjectView(R.id.compose_attachment_title)
  TextView mAttachmentTitle;
  @InjectView(R.id.compose_attachment_text)
  TextView mAttachmentText;
  @InjectView(R.id.compose_bottombar)
  ViewGroup mBottomBar;
  @InjectView(R.id.compose_action_mention)
  ImageView mActionMention;
  @InjectView(R.id.compose_action_camera)
  ImageView mActionCamera;
  @InjectView(R.id.compose_action_picture)
  ImageView mActionPicture;
  @InjectView(R.id.compose_action_topic)
  ImageView mActionTopic;
  @InjectView(R.id.compose_action_draft)
  ImageView mActionDraft;
  @InjectView(R.id.compose_info_text)
  TextView mInfoText;

  private BroadcastReceiver mBroadcastReceiver;

  /**
   * Uri of the most recent image choice, or of the file the camera was asked to write; it is saved
   * and restored across recreation.
   */
  private Uri mTempUri;
  private String mIntentText;
  private String mIntentTitle;
  private String mIntentUrl;
  private int mIntentType;

  /**
   * Set by checkAttachment when the intent carried a valid URL, either in the url extra or as the
   * whole shared text.
   */
  private boolean mShareUrl;
  /**
   * Thing to post into; it is -1 when the intent has no such extra, and it also picks the action
   * bar title.
   */
  private int mThingId;
  /**
   * Defaults to true; when false, a successful post opens the thing's page before this screen
   * finishes.
   */
  private boolean mNeedBack;

  /**
   * Image that will be posted; once set it stays until doImageRemove, even if later image
   * callbacks pass null.
   */
  private Uri mImageUri;
  /**
   * Trimmed editor text and its length, refreshed on every edit to drive the character counter.
   */
  private String mText;
  private int mTextCount;
  AutoCompleteAdapter mAdapter;
  private int mAlertTextColor;

  private List<User> mData;
  private int mNormalTextColor;

  /**
   * Guards createChat against a second submit while a request is in flight; it is cleared only
   * when the request fails.
   */
  boolean posted = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The views must be bound before the setup calls below, because each of them uses injected
    // fields.
    setContentView(R.layout.act_compose);
    Views.inject(this);

    mAdapter = new AutoCompleteAdapter(this, mData);
    setAutoCompleteText();
    setListeners();
    // The intent is read before setActionBar because the title depends on mThingId, which comes
    // from the intent.
    onHandleIntent(getIntent(), false);
    setActionBar();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Shows the keyboard for the editor once creation has finished.
    showIme(mAutoCompleteText);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    onHandleIntent(intent, true);
  }

  /**
   * Reads text, subject, url and a stream uri from the intent, falling back to the intent's data
   * uri when there is no stream extra. Only a non-SEND action also reads extra_type. It then
   * applies the image, decides whether the text is a link attachment, and finally applies any
   * image-chooser result, which can replace the uri taken from the stream.
   */
  private void onHandleIntent(Intent intent, boolean needSetEdit) {
    if (intent != null) {
      String action = intent.getAction();

      Uri uri;

      if (Intent.ACTION_SEND.equals(action)) {
        mIntentText = intent.getStringExtra(Intent.EXTRA_TEXT);
        mIntentTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        mIntentUrl = intent.getStringExtra("extra_url");
        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri == null) {
          uri = intent.getData();
        }
      } else {
        mIntentText = intent.getStringExtra(Intent.EXTRA_TEXT);
        mIntentTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        mIntentUrl = intent.getStringExtra("extra_url");
        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri == null) {
          uri = intent.getData();
        }
        mIntentType = intent.getIntExtra("extra_type", 0);
      }
      mThingId = intent.getIntExtra("extra_thing_id", -1);
      mNeedBack = intent.getBooleanExtra("intent_key_need_back", true);

      mTempUri = uri;

      // With a null uri an image picked earlier stays shown, because onImageReceived hides the
      // image only when mImageUri is also null.
      onImageReceived(mTempUri);
      checkAttachment();

      onImageChooserPicked(intent);
    }
  }

  private void setActionBar() {
    // Enables the up button, and uses the thing's title in the action bar when mThingId names an
    // existing Thing, otherwise the generic compose title.
    ActionBar actionBar = getSupportActionBar();

    actionBar.setDisplayHomeAsUpEnabled(true);

    Thing thing = Thing.getById(mThingId);
    if (thing != null) {
      actionBar.setTitle(Res.getString(R.string.i_am_doing, thing.title));
    } else {
      actionBar.setTitle(R.string.page_title_compose);
    }

  }

  private void setAutoCompleteText() {
    mAutoCompleteText.setEnableDropDownOffset(true);
    mAutoCompleteText.setAdapter(mAdapter);

    mAutoCompleteText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Trimming means surrounding spaces do not count: "  hi " gives a count of 2.
        mText = s.toString().trim();
        mTextCount = mText.length();

        showInfo(mTextCount);
        // Rebuilds the menu so the Send state tracks the text.
        supportInvalidateOptionsMenu();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.toString().length() == 0) {
          // Once the editor is emptied, the editor's mention map is cleared.
          mAutoCompleteText.clearAtMap();
        }
      }
    });

    // Sets the counter's initial state; with a count of 0 it is hidden and reads -140.
    showInfo(mTextCount);

    loadAutoCompleteData();
  }

  private void loadAutoCompleteData() {

    String url = null;

    final com.android.volley.Request<List<User>> req = new OkRequest<List<User>>(com.android.volley.Request.Method.GET, url, null) {
      @Override
      protected Response<List<User>> parseNetworkResponse(NetworkResponse response) {
        List<User> users = null;

        if (users != null) {
          mAdapter.addAll(users);
        }

        return null;
      }
    };

    OkVolley.getInstance().getRequestQueue().add(req);
  }

  /**
   * Counter against a 140-character limit that shows count minus 140. It appears from 131
   * characters on (140 - 9) and turns red above 140. For example, 135 characters shows a grey
   * "-5", and 150 characters shows a red "10".
   */
  private void showInfo(int textCount) {
    if (textCount <= 140) {
      mInfoText.setTextColor(Res.getColor(R.color.text_sub));
    } else {
      mInfoText.setTextColor(Res.getColor(R.color.red));
    }

    if (textCount >= 140 - 9) {
      mInfoText.setVisibility(View.VISIBLE);
    } else {
      mInfoText.setVisibility(View.INVISIBLE);
    }
    mInfoText.setText(String.valueOf(textCount - 140));
  }

  private void setListeners() {
    // Tapping the thumbnail opens the gallery again to replace the image, just like the picture
    // action.
    mImageRemove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doImageRemove();
      }
    });

    mActionMention.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        doUserMention();
      }
    });

    mActionCamera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doCameraPick();
      }
    });

    mActionPicture.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doGalleryPick();
      }
    });

    mImageThumb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doGalleryPick();
      }
    });

    mActionTopic.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        doTopicAdd();
      }
    });

    mActionDraft.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

      }
    });
  }

  /**
   * Both uris are cleared so a later null image callback cannot show the old image again;
   * showImage also refreshes Send.
   */
  private void doImageRemove() {
    mImageThumb.setImageDrawable(null);
    mImageUri = null;
    mTempUri = null;
    showImage(false);
  }

  /**
   * Adds a space before the @ when the text does not already end in one: "hi" becomes "hi @",
   * while "hi " becomes "hi @".
   */
  private void doUserMention() {
    Editable editable = mAutoCompleteText.getText();
    if (editable.length() > 0 && editable.charAt(editable.length() - 1) != ' ') {
      mAutoCompleteText.append(" ");
    }
    mAutoCompleteText.append("@");
  }

  /**
   * The output uri is kept in mTempUri before the camera is launched, because the camera result
   * handler reads the photo from that field and not from the returned intent.
   */
  private void doCameraPick() {
    if (MiscUtils.noSdcard()) {
      showToast(R.string.msg_sdcard_not_available);
    } else {
      File path = IOUtils.createPictureFile();

      mTempUri = Uri.fromFile(path);
      UIUtils.showCameraForResult(this, mTempUri);
    }
  }

  private void doGalleryPick() {
    if (MiscUtils.noSdcard()) {
      showToast(R.string.msg_sdcard_not_available);
    } else {
      // 260 is the request code that onActivityResult sends to onGalleryImagePicked.
      IntentUtils.getImage(this, 260, getString(R.string.menu_next));
    }
  }

  /**
   * Appends a space and the default topic, then selects the topic without its first and last
   * characters, and opens the keyboard. For example, with "hi" in the editor and a 5-character
   * topic, the text grows to 8 characters and the selection runs from 4 to 7.
   */
  private void doTopicAdd() {

    String topic = getString(R.string.compose_topic_default);
    int length = topic.length();

    mAutoCompleteText.append(" ");
    mAutoCompleteText.append(topic);

    Editable editable = mAutoCompleteText.getEditableText();
    int endPosition = editable.length();

    // select the topic text between its surrounding markers
    mAutoCompleteText.setSelection(endPosition - length + 1, endPosition - 1);

    MiscUtils.showSoftKeyboard(this, mAutoCompleteText);

  }

  /**
   * The returned intent is ignored; the photo is expected at mTempUri, which may have been
   * restored after recreation.
   */
  private void onCameraImagePicked(Intent data) {
    onImageReceived(mTempUri);
  }

  /**
   * Only the first chosen image is used; when the result list is empty or missing, the previous
   * mTempUri is shown again.
   */
  private void onGalleryImagePicked(Intent data) {

    @SuppressWarnings("unchecked")
    List<ImageInfo> media = data.getParcelableArrayListExtra(ImageChooser.EXTRA_RESULT);

    if (media != null && media.size() > 0) {
      mTempUri = media.get(0).uri;
    }

    onImageReceived(mTempUri);

    supportInvalidateOptionsMenu();
  }

  /**
   * Runs for every intent this screen handles, and acts only when the intent carries an
   * image-chooser result; it also shows the keyboard again.
   */
  private void onImageChooserPicked(Intent data) {

    @SuppressWarnings("unchecked")
    List<ImageInfo> media = data.getParcelableArrayListExtra(ImageChooser.EXTRA_RESULT);

    if (media != null && media.size() != 0) {
      ImageInfo imageInfo = media.get(0);

      mTempUri = imageInfo.uri;
      onImageReceived(mTempUri);
      showIme(mAutoCompleteText);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only RESULT_OK results are handled, so a cancelled camera or gallery leaves the current
    // image unchanged.
    switch (resultCode) {
      case Activity.RESULT_OK:
        switch (requestCode) {
          case 261:
            onCameraImagePicked(data);
            break;
          case 260:
            onGalleryImagePicked(data);
            break;
        }// End Switch
        break;
    }// End Switch
  }


  private void hideMediaActions() {
    mActionCamera.setVisibility(View.GONE);
    mActionPicture.setVisibility(View.GONE);
  }

  /**
   * A valid url extra takes priority. Otherwise, when the whole shared text is a valid URL, it is
   * moved into mIntentUrl and the text is cleared. A link gets a default title if it has none, and
   * hides the camera and picture actions. Without a link the camera action is shown again, while
   * the picture action's visibility is left to showImage.
   */
  private void checkAttachment() {
    mShareUrl = false;
    if (StringUtils.isNotEmpty(mIntentUrl) && PatternUtils.isValidUrl(mIntentUrl)) {
      mShareUrl = true;
    } else if (PatternUtils.isValidUrl(mIntentText)) {
      mIntentUrl = mIntentText;
      mIntentText = null;

      mShareUrl = true;
    }

    if (mShareUrl) {
      if (StringUtils.isEmpty(mIntentTitle)) {
        mIntentTitle = getString(R.string.compose_attachment_title);
      }
      onTextReceived(mIntentText);
      mAttachmentTitle.setText(mIntentTitle);
      mAttachmentText.setText(mIntentUrl);

      hideMediaActions();
    } else {
      onTextReceived(mIntentText);
      mActionCamera.setVisibility(View.VISIBLE);
    }

    showAttachment(mShareUrl);
  }

  /**
   * Null or empty text leaves the editor unchanged; otherwise the text replaces the editor content
   * and the cursor moves to its end.
   */
  private void onTextReceived(CharSequence text) {
    if (StringUtils.isNotEmpty(text)) {
      mAutoCompleteText.setText(text);
      Editable editable = mAutoCompleteText.getText();
      if (editable.length() > 0) {
        Selection.setSelection(editable, editable.length());
      }
    }
  }

  private void showImage(boolean visible) {
    // The picture action and the thumbnail take turns: exactly one of them is visible.
    mActionPicture.setVisibility(visible ? View.GONE : View.VISIBLE);
    mImageThumb.setVisibility(visible ? View.VISIBLE : View.GONE);
    // Send follows the image too, as it does the text.
    supportInvalidateOptionsMenu();
  }

  private void showAttachment(boolean visible) {
    mAttachment.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * A non-null uri always counts as attached, even when no thumbnail can be decoded and the
   * thumbnail stays blank. A null uri hides the image only if nothing is attached yet.
   */
  private void onImageReceived(Uri uri) {
    if (uri != null) {
      mImageUri = uri;

      Bitmap bitmap = BitmapUtils.getThumb(this, uri);

      if (bitmap != null) {
        mImageThumb.setImageBitmap(bitmap, new RoundCornerInsideBitmapDisplayer(60));
      }

      showImage(true);
      mImageRemove.setVisibility(View.VISIBLE);
    } else {
      if (mImageUri == null) {
        showImage(false);
      }
      mImageRemove.setVisibility(View.INVISIBLE);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_compose, menu);

    // Send uses a custom action view, so its clicks are routed to onOptionsItemSelected and both
    // paths reach doPostStatus.
    final MenuItem menuItem = menu.findItem(R.id.menu_send);
    if (menuItem != null) {
      MenuItemCompat.getActionView(menuItem).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          ComposeActivity.this.onOptionsItemSelected(menuItem);
        }
      });
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    if (R.id.menu_send == item.getItemId()) {
      doPostStatus();
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Runs after each supportInvalidateOptionsMenu. It enables both the menu item and the publish
   * view inside it when the replaced text is non-empty or an image is attached.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.menu_send);

    if (menuItem != null && MenuItemCompat.getActionView(menuItem) != null) {
      View publish = MenuItemCompat.getActionView(menuItem).findViewById(R.id.publish_chat);
      String text = mAutoCompleteText.getReplacedText();

      if (StringUtils.isNotEmpty(text) || mImageUri != null) {
        menuItem.setEnabled(true);
        publish.setEnabled(true);
      } else {
        menuItem.setEnabled(false);
        publish.setEnabled(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  private void doPostStatus() {
    // The checks use the replaced text, while the body sent is the raw editor text. A replaced
    // text of more than 140 characters is rejected with an alert.
    String text = mAutoCompleteText.getReplacedText();

    // The post is refused only when there is neither text nor an image, so an image alone can be
    // sent.
    if (!StringUtils.isNotEmpty(text) && mImageUri == null) {
      showToast(R.string.msg_compose_content_empty);
      return;
    } else if (text.length() > 140) {
      MiscUtils.showAlert(this, getString(R.string.msg_compose_content_exceeded_format, 140));
      return;
    }
    createChat(mAutoCompleteText.getText().toString(), mImageUri);
  }

  /**
   * The method is synchronized and checks the posted flag, so only one request runs at a time.
   * Success finishes the screen and leaves the flag set, while an error clears it so the user can
   * try again.
   */
  private synchronized void createChat(String body, final Uri picture) {
    if (!posted) {
      posted = true;
      showProgressDialog();
      com.android.volley.Request<Chat> req = RequestUtils.createGroupChatRequest(mThingId, body, picture, null, null,
          new Response.Listener<Chat>() {

            @Override
            public void onResponse(final Chat chat) {
              dismissProgressDialog();

              final Thing thing = Thing.getById(mThingId);

              // The thing and chat updates run as a task on the database helper's queue, and only
              // when the thing exists.
              DatabaseHelper.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                  if (thing != null) {
                    thing.setMarked(true);
                    thing.setOrderTime(System.currentTimeMillis());
                    chat.setJoined(true);
                    chat.setActiveTime(chat.createTime);
                  }
                }
              });

              if (!mNeedBack && thing != null) {
                IntentUtils.goThing(ComposeActivity.this, mThingId, thing.title);
              }

              // Tells the caller that the post succeeded before the screen closes.
              setResult(Activity.RESULT_OK);
              finish();
            }
          }, new RequestUtils.AlertErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
              super.onErrorResponse(error);
              dismissProgressDialog();
              posted = false;
            }
          });

      OkVolley.getInstance().getRequestQueue().add(req);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Unregisters the receiver and clears the field, so later calls do nothing.
    unregisterBackgroundReceiver();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The camera writes to mTempUri, and this screen may be recreated before it returns.
    outState.putParcelable("temp_uri", mTempUri);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the camera target uri that onSaveInstanceState stored, so a photo taken during
    // recreation is still found.
    mTempUri = savedInstanceState.getParcelable("temp_uri");
  }

  private void unregisterBackgroundReceiver() {
    if (mBroadcastReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
      mBroadcastReceiver = null;
    }
  }
}
