/*
 * Runs a one-to-one chat screen for the user id in the arguments: stored chat messages plus
 * locally pending ones are merged, sorted and shown in a pull-to-refresh list, while text, images
 * and voice are sent through a background service. Outgoing messages sit in sendingMessage under a
 * time-based sending id until a MessageSendEvent reports success (they are dropped and the server
 * is re-queried) or failure (they are flagged). Server fetches go through Volley requests; every
 * refresh of the list funnels into getDisplayMessage, which rebuilds the adapter from local data.
 * Event delivery and the app's active chat id are tied to the resume/pause window.
 */
package com.galdavio.ing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.artery.ArteryClient;
import com.talderex.douspeex.SpeexManager;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.adapter.MessageAdapter;
import com.galdavio.ing.event.EventBusUtils;
import com.galdavio.ing.event.MessageSendEvent;
import com.galdavio.ing.event.NewMessageEvent;
import com.galdavio.ing.image.ImageChooser;
import com.galdavio.ing.image.ImageInfo;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.User;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.service.MessageService;
import com.galdavio.ing.task.UITask;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.view.SendCompatView;
import com.galdavio.ing.view.VolumeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class WhisperFragment extends BaseFragment {

    @InjectView(R.id.pull_refresh_layout)
    PullToRefreshLayout mPullRefresh;

    @InjectView(R.id.list_conversations)
    ListView mConversationListView;

    @InjectView(R.id.sender)
    SendCompatView mSenderView;

    @InjectView(R.id.volume)
    VolumeView mVolume;

    /**
     * User id
     */
    long mUserId;

    boolean mShowEnd;
    boolean mShowKeyboard;

    SortedSet<Message> message = new TreeSet<>(new Message.MessageComparator());

    /**
     * Pending outgoing messages keyed by sendingId; written from the send path and event handlers
     * and read inside the UITask's doInBackground, and a ConcurrentHashMap can be iterated while
     * entries change without ConcurrentModificationException.
     */
    Map<Long, Message> sendingMessage = new ConcurrentHashMap<>();

    MessageAdapter mAdapter;

    @InjectView(R.id.thing_name)
    TextView mThingName;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // A missing user id key yields 0 from Bundle.getLong; the two flags default to false.
        mUserId = args.getLong("intent_key_user_id");
        mShowEnd = args.getBoolean("intent_key_show_end", false);
        mShowKeyboard = args.getBoolean("intent_key_show_keyboard", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_conversation, null);

        // A saved id takes precedence over the argument value, and falls back to -1 if the key is
        // absent from the saved bundle.
        if (savedInstanceState != null) {
            mUserId = savedInstanceState.getLong("intent_key_user_id", -1);
        }

        Whisper.getByUserId(mUserId);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must come before initView, which dereferences every @InjectView field.
        Views.inject(this, view);

        initView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A result for this request code carries a URI that is sent as a local image, with
                // no text content.
                case 260:
                    publish(null, data.getData().toString());
                    break;
                default:
                    break;
            }
        }

        // Only the first chosen image is sent; an empty or null result list sends nothing.
        if (requestCode == ImageChooser.REQUEST_CHOOSE && resultCode == Activity.RESULT_OK) {
            List<ImageInfo> imageInfos = data.getParcelableArrayListExtra(ImageChooser.EXTRA_RESULT);
            if (imageInfos != null && imageInfos.size() > 0) {
                publish(null, imageInfos.get(0).uri.toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onEventMainThread handlers only receive events between here and onPause.
        EventBusUtils.register(this);
        ThingsApp.setActiveId(mUserId);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusUtils.unregister(this);
        ThingsApp.setActiveId(-1L);
        // On leaving, the chat is marked read and its active time is set to the last message's
        // creation time.
        Whisper target = Whisper.getByUserId(mUserId);

        // With no chat record there is nothing to mark, so read state and unread count are left
        // untouched.
        if (target == null) {
            return;
        }

        Message.Manager.setReadByChat(target.getId(), Message.TYPE_WHISPER);
        Message msg = Message.Manager.getLastMessage(target.getId(), Message.TYPE_WHISPER);
        if (msg != null) {
            target.setActiveTime(msg.createTime);
        }
        // Cleared even when the chat has no last message.
        target.setUnreadMsgCount(0);
    }

    @Override
    public void onDestroy() {
        // A chat left with no displayed messages, including when the view never built its adapter,
        // has its stored Whisper record deleted so empty chats do not persist.
        if (null == mAdapter || mAdapter.getCount() == 0) {
            Whisper whisper = Whisper.getByUserId(mUserId);
            if (whisper != null)
                whisper.delete();
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreateView; without it a recreated fragment would rely only on its
        // arguments.
        outState.putLong("intent_key_user_id", mUserId);
    }

    private void initView() {
        mThingName.setVisibility(View.GONE);
        // init pull refresher
        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                        .scrollDistance(.75f)
                        .build()
                )
                .theseChildrenArePullable(mConversationListView)
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        // Each pull triggers a fetch of messages relative to the top of the list.
                        pullMessage();
                    }
                })
                .setup(mPullRefresh);

        // The cast assumes the default header transformer set up just above; a custom one would
        // throw here.
        DefaultHeaderTransformer headerTransformer = (DefaultHeaderTransformer)mPullRefresh.getHeaderTransformer();
        headerTransformer.setProgressBarColor(getResources().getColor(R.color.pull_refresh_progress));

        // init sender buttons.
        mSenderView.enableSendView(true);
        mSenderView.setImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always-scroll is set before opening the picker so the image message added later
                // keeps the list pinned to the bottom.
                mConversationListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                IntentUtils.getImage(WhisperFragment.this);
            }
        });
        mSenderView.setSendListener(new SendCompatView.SendListener() {
            @Override
            public void send(String content) {
                publish(content, null);
            }

            @Override
            public void startRecord() {
                SpeexManager.getInstance().start(getActivity());
                // The volume meter is shown only while recording; initSpeex feeds it levels
                // through the recording listener.
                mVolume.setVisibility(View.VISIBLE);
            }

            @Override
            public void stopRecord() {
                SpeexManager.getInstance().stop();
                mVolume.setVisibility(View.GONE);
            }
        });
        initSpeex();
        mSenderView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the input has focus new items always scroll the list to the end; otherwise
                // normal mode only follows new items when the list is already at the bottom.
                if (hasFocus) {
                    mConversationListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
                else {
                    mConversationListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                }
            }
        });

        // init list view
        mAdapter = new MessageAdapter(getActivity(), new ArrayList<Message>());
        // The adapter must exist before this call because the task's postExecute fills it.
        getDisplayMessage(mShowEnd);
        mConversationListView.setAdapter(mAdapter);
        mConversationListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((BaseActivity)getActivity()).hideIme(mSenderView);
                mConversationListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                mConversationListView.requestFocus();
                return false;
            }
        });

        if (mShowEnd) {
            mConversationListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
        if (mShowKeyboard) {
            ((BaseActivity)getActivity()).showIme(mSenderView);
        }

        // The end id is taken from whatever the adapter holds at this moment.
        queryMessage();
    }

    private void initSpeex() {
        SpeexManager.getInstance()
                .options()
                .setQuality(8)
                .setRecordingListener(new SpeexManager.RecordingListener() {
                    @Override
                    public void onRecord(int volume) {
                        mVolume.setVolume(volume);
                    }
                });
    }

    private void pullMessage() {
        List<Message> messages = mAdapter.getAllItems();
        // A null item list is treated as empty.
        int size = messages != null? messages.size() : 0;

        Long startId = null;
        // With two or more items the second item's id is used as the start id, otherwise the only
        // item's id; e.g. ids [10, 11, 12] give startId 11, [10] gives 10, and an empty list
        // passes null.
        if (size > 1) {
            startId = messages.get(1).id;
        }
        else if (size > 0) {
            startId = messages.get(0).id;
        }
        OkRequest request = RequestUtils.getMessagesRequest(mUserId, 0L, startId, null, null,
                new Response.Listener<List<Message>>() {
                    @Override
                    public void onResponse(List<Message> response) {
                        try {
                            mPullRefresh.setRefreshComplete();
                            // Jumps to the top, where pulled older messages would appear.
                            mConversationListView.setSelection(0);
                            if (response != null && response.size() > 0) {
                                // The response body is not displayed directly; a non-empty
                                // response only triggers a rebuild from local storage and the
                                // sending map.
                                getDisplayMessage();
                            }
                        } catch (Exception e) {
                        }

                    }
                },
                new RequestUtils.AlertErrorListener(getActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The parent listener alerts the user; the refresh spinner still has to be
                        // stopped here.
                        super.onErrorResponse(error);
                        try {
                            // Exceptions are swallowed so a callback arriving after the views are
                            // gone cannot crash.
                            mPullRefresh.setRefreshComplete();
                        } catch (Exception e) {
                        }
                    }
                });
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    private void queryMessage() {
        List<Message> messages = mAdapter.getAllItems();
        int size = messages != null? messages.size() : 0;
        Long endId = 0L;
        // End id is the last item's id, e.g. ids [5, 9, 14] give 14; an empty list sends 0.
        if (size > 0) {
            endId = messages.get(size - 1).id;
        }
        OkRequest request = RequestUtils.getMessagesRequest(mUserId, endId, null, null, null,
                new Response.Listener<List<Message>>() {
                    @Override
                    public void onResponse(List<Message> response) {
                        try {
                            for (Message message : response) {
                                // Every fetched message is marked read before the list is rebuilt.
                                message.setRead();
                            }
                            mPullRefresh.setRefreshComplete();
                            if (response != null && response.size() > 0) {
                                getDisplayMessage();
                            }
                        } catch (Exception e) {
                        }
                    }
                },
                new RequestUtils.AlertErrorListener(getActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        try {
                            mPullRefresh.setRefreshComplete();
                        } catch (Exception e) {

                        }
                    }
                });
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    public void publish(String content, String localImageUri) {
        // Typing this exact text opens the debug screen instead of sending anything.
        if ("**debug**".equals(content)) {
            ArteryClient.showDebug(getActivity());
        }
        else {
            Message message = new Message();
            message.createTime = System.currentTimeMillis();
            message.submitter = User.getById(ThingsApp.getApp().getCurrentUserId());
            // The sending id is the key that ties later MessageSendEvents back to this pending
            // entry.
            message.sendingId = System.currentTimeMillis();
            message.content = content;
            message.localImageUri = localImageUri;
            // New messages start with send status 1; a failed send sets 2.
            message.sendStatus = 1;
            sendingMessage.put(message.sendingId, message);
            // Shows the pending message immediately, before the service has sent it.
            getDisplayMessage();

            submitMessage(message);
        }
    }

    private void submitMessage(Message message) {

        Intent intent = new Intent(getActivity(), MessageService.class);
        // Everything the service needs travels as extras; the Message object itself is not passed,
        // only its content, image URI and sending id.
        intent.setAction("com.talderex.things.action.POST_WHISPER_MESSAGE");
        intent.putExtra("intent_key_user_id", mUserId);
        intent.putExtra("intent_key_content", message.content);
        intent.putExtra("intent_key_image_uri", message.localImageUri);
        intent.putExtra("intent_key_sending_id", message.sendingId);

        intent.putExtra("intent_key_chat_type", Message.TYPE_WHISPER);
        getActivity().startService(intent);
    }

    public void onEventMainThread(MessageSendEvent event) {
        // Events for other users or chat types change nothing except the transcript mode below.
        if (event.userId == mUserId && event.type == Message.TYPE_WHISPER) {
            if (event.success) {
                // On success the local placeholder is dropped and the server copy is fetched
                // instead.
                sendingMessage.remove(event.sendingId);
                queryMessage();
            } else if (sendingMessage.containsKey(event.sendingId)) {
                sendingMessage.get(event.sendingId).sendStatus = 2;
                mAdapter.notifyDataSetChanged();
            }
        }
        mConversationListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    public void onEventMainThread(NewMessageEvent event) {
        // Only messages submitted by this chat's partner trigger a rebuild.
        if (event.getMessage() != null && event.getMessage().submitter.id == mUserId) {
            getDisplayMessage();
        }
        mConversationListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    private void getDisplayMessage() {
        getDisplayMessage(false);
    }

    /**
     * Rebuilds the adapter from scratch each time rather than appending, so stored and pending
     * messages never drift apart.
     */
    private void getDisplayMessage(final boolean toEnd) {
        addTask(new UITask<List<Message>>() {
            @Override
            protected List<Message> doInBackground() {
                Whisper target = Whisper.getByUserId(mUserId);
                List<Message> ret = new ArrayList<>();
                SortedSet<Message> sortMsg = new TreeSet<Message>(new Message.MessageComparator());
                if (target != null) {
                    // A chat with no Whisper record shows only pending messages.
                    sortMsg.addAll(Message.Manager.getByChat(target.getId(), Message.TYPE_WHISPER));
                }
                // Stored messages go in first, so a pending message that compares equal to a
                // stored one under MessageComparator is discarded by the TreeSet, not duplicated.
                sortMsg.addAll(sendingMessage.values());
                ret.addAll(sortMsg);
                return ret;
            }

            @Override
            protected void postExecute(List<Message> result) {
                // The result is dropped if the fragment is no longer attached, since the list
                // views may be gone.
                if (isAdded()) {
                    try {
                        mAdapter.clear();
                        mAdapter.addAll(result);
                        mAdapter.notifyDataSetChanged();
                        if (toEnd) {
                            // An empty adapter gives position -1 here.
                            mConversationListView.setSelection(mAdapter.getCount() - 1);
                            mConversationListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
}
