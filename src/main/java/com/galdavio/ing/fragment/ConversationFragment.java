/*
 * Shows one group chat as a list built from locally stored messages, likes and messages still
 * being sent, and keeps that list current from the server. onViewCreated binds the views and calls
 * initView, which loads the local list, asks the server for recent messages and starts a
 * five-second poll. onResume registers for bus events and checks membership, and onPause marks the
 * chat read and stops polling. Server replies, new-message events and new outgoing messages all
 * lead to getDisplayMessage, which rebuilds the whole list off the UI thread and swaps it into the
 * adapter.
 */
package com.galdavio.ing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.galdavio.ing.helper.ConversationHelper;
import com.galdavio.ing.image.ImageChooser;
import com.galdavio.ing.image.ImageInfo;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.LikeMessage;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.User;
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

import natalya.log.NLog;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ConversationFragment extends BaseFragment {
    MessageAdapter mAdapter;
    /**
     * Outgoing messages not yet confirmed, keyed by sendingId. publish adds entries and a
     * successful MessageSendEvent removes them, while getDisplayMessage reads the values from its
     * background task, so the map must tolerate concurrent access.
     */
    Map<Long,Message> sendingMessage = new ConcurrentHashMap<Long, Message>();
    int mChatId;
    /**
     * mShowEnd makes the first load scroll to the bottom and makes the first query use "desc"
     * order; mShowKeyboard opens the input when the view is built.
     */
    boolean mShowEnd, mShowKeyboard;

    /**
     * DEFAULT_PAGE_COUNT sizes the polls and the refresh after a send; MAX_PAGE_COUNT is used
     * once, for the first query in initView.
     */
    private static final int DEFAULT_PAGE_COUNT = 20;
    private static final int MAX_PAGE_COUNT = 60;

    @InjectView(R.id.pull_refresh_layout) PullToRefreshLayout mPullRefresh;
    @InjectView(R.id.list_conversations) ListView mConversationListView;
    @InjectView(R.id.sender) SendCompatView mSenderView;
    @InjectView(R.id.volume) VolumeView mVolume;
    @InjectView(R.id.thing_name) TextView mThingName;

    private static final int REQUERY_EVENT = 1;
    // Keeps polling for new messages while the user has not joined the chat
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case REQUERY_EVENT:
                    Chat chat = Chat.getById(mChatId);
                    // Polling reschedules itself only while the chat is unknown locally or not
                    // joined. Once the chat is joined, no new REQUERY_EVENT is posted and the loop
                    // ends, leaving updates to bus events.
                    if(chat == null || !chat.isJoined()){
                        // Requests up to 20 messages in "asc" order, starting from the id of the
                        // last listed message.
                        queryMessage(false, DEFAULT_PAGE_COUNT);
                        timelyQuery();
                    }
                    break;
            }
        }
    };
    private static final String TAG = ConversationFragment.class.getSimpleName();

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mChatId = args.getInt("intent_key_chat_id");
        // A chat that is already joined opens at the bottom even when the arguments did not ask
        // for that.
        mShowEnd = args.getBoolean("intent_key_show_end", false) || Chat.getById(mChatId).isJoined();
        mShowKeyboard = args.getBoolean("intent_key_show_keyboard", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_conversation, null);

        if(savedInstanceState != null){
            // Restores the chat id that onSaveInstanceState wrote, or -1 when the key is absent.
            mChatId = savedInstanceState.getInt("intent_key_chat_id", -1);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must run before initView, which uses each injected view.
        Views.inject(this, view);

        initView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 260:
                    // The returned data URI is sent as an image message with no text.
                    publish(null, data.getData().toString());
                    break;
            }
        }

        // The chooser can return several images, and only the first is sent; a null or empty list
        // sends nothing.
        if (requestCode == ImageChooser.REQUEST_CHOOSE && resultCode == Activity.RESULT_OK) {
            List<ImageInfo> results = data.getParcelableArrayListExtra(ImageChooser.EXTRA_RESULT);
            if(results != null && results.size() > 0){
                publish(null, results.get(0).uri.toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering lets the two onEventMainThread methods receive send results and new messages
        // while this screen is in front.
        EventBusUtils.register(this);

        ThingsApp.setActiveId(mChatId);

        // The membership answer can restart polling, which onPause stopped.
        checkMembership();
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusUtils.unregister(this);

        // Marks this chat's group messages and likes as read before the screen leaves.
        Message.Manager.setReadByChat(mChatId, Message.TYPE_GROUP);
        LikeMessage.Manager.setReadByChat(mChatId);

        // The chat's active time becomes the creation time of its newest group message; when the
        // chat has no message, the time is left unchanged.
        Message message = Message.Manager.getLastMessage(mChatId, Message.TYPE_GROUP);
        if(message != null)
            Chat.getById(mChatId).setActiveTime(message.createTime);
        Chat.getById(mChatId).setUnread(false);
        Chat.getById(mChatId).setUnreadMsgCount(0);

        ThingsApp.setActiveId(-1);
        // Drops any queued poll so none fires while the screen is paused.
        mHandler.removeMessages(REQUERY_EVENT);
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
        outState.putInt("intent_key_chat_id", mChatId);
    }
    private void initView(){
        mThingName.setText(getString(R.string.from_thing, getThingTitle()));
        mThingName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goThing();
            }
        });

        // Pulling the list down starts pullMessage, which loads older history.
        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                        .scrollDistance(0.75f)
                        .build())
                .theseChildrenArePullable(mConversationListView)
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        pullMessage();
                    }
                })
                .setup(mPullRefresh);

        DefaultHeaderTransformer transformer = (DefaultHeaderTransformer) mPullRefresh.getHeaderTransformer();
        transformer.setProgressBarColor(getResources().getColor(R.color.pull_refresh_progress));

        mSenderView.enableSendView(true);
        mSenderView.setImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to always-scroll before picking an image makes the image message added
                // on return scroll into view.
                mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                IntentUtils.getImage(ConversationFragment.this);
            }
        });
        mSenderView.setSendListener(new SendCompatView.SendListener() {
            @Override
            public void send(String content) {
                publish(content, null);
            }

            @Override
            public void startRecord() {
                // Shows the volume meter, which the listener set in initSpeex then feeds.
                SpeexManager.getInstance().start(getActivity());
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
            public void onFocusChange(View view, boolean b) {
                // While the input has focus, new items scroll the list to the bottom; otherwise
                // the list stays where the user left it.
                if(b){
                    mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }else {
                    mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                }
            }
        });

        // The adapter starts empty and must exist before getDisplayMessage and queryMessage run
        // below, because they fill and read it.
        mAdapter = new MessageAdapter(getActivity(), new ArrayList<Message>());
        getDisplayMessage(mShowEnd);

        mConversationListView.setAdapter(mAdapter);

        mConversationListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((BaseActivity) getActivity()).hideIme(mSenderView);
                mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                mConversationListView.requestFocus();
                // Touching the list hides the keyboard and stops auto-scrolling so that reading
                // older messages is not interrupted. The touch event is then passed to
                // mGestureDetector.
                return mGestureDetector.onTouchEvent(motionEvent);
            }
        });
        if(mShowEnd){
            mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
        if(mShowKeyboard){
            ((BaseActivity) getActivity()).showIme(mSenderView);
            mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            mSenderView.requestSendFocus();
        }

        // The first server query asks for up to 60 messages, in "desc" order when mShowEnd is set,
        // and then the poll starts.
        queryMessage(mShowEnd, MAX_PAGE_COUNT);
        timelyQuery();
    }

    private void initSpeex(){
        // Each recording volume level goes straight to the volume meter.
        SpeexManager.getInstance().options().setQuality(8).setRecordingListener(new SpeexManager.RecordingListener() {
            @Override
            public void onRecord(int volumeLevel) {
                mVolume.setVolume(volumeLevel);
            }
        });
    }

    private void pullMessage(){
        List<Message> messages = mAdapter.getAllItems();
        int count = messages.size();
        // maxId is the id of the second listed message, the first one's id if only one is listed,
        // or null for an empty list. For example, listed ids 101, 102 and 103 give a maxId of 102,
        // which is sent along with a starting id of 0.
        Long maxId = count > 1 ? Long.valueOf(messages.get(1).id) : (count > 0 ? Long.valueOf(messages.get(0).id) : null);
        OkRequest request = RequestUtils.getMessagesRequest(mChatId,
                Long.valueOf(0), maxId, null, null,
                new Response.Listener<List<Message>>() {
                    @Override
                    public void onResponse(List<Message> response) {
                        try {
                            mPullRefresh.setRefreshComplete();
                            // Moves the list to the top before the reply is merged in.
                            mConversationListView.setSelection(0);
                            if(response != null && response.size() > 0){
                                // Pulled messages are merged only into this rebuild of the list;
                                // they are passed in here, not stored.
                                getDisplayMessage(response);
                            }
                        }catch (Exception e){}
                    }
                }, new RequestUtils.AlertErrorListener(getActivity()){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);

                try {
                    // The spinner is stopped on failure too, so the pull gesture can be used
                    // again.
                    mPullRefresh.setRefreshComplete();
                }catch (Exception e){}
            }
        });

        OkVolley.getInstance().getRequestQueue().add(request);
    }

    private void queryMessage(){
        // The defaults, a "desc" query of 20, are used after a successful send.
        queryMessage(true, DEFAULT_PAGE_COUNT);
    }

    private void queryMessage(boolean clearAll, int count){
        List<Message> messages = mAdapter.getAllItems();
        // The starting id is the id of the last listed message, or 0 for an empty list. clearAll
        // true selects "desc" order and false selects "asc"; for example, a last id of 250 with
        // clearAll false asks for up to count messages in "asc" order from 250.
        OkRequest request = RequestUtils.getMessagesRequest(mChatId,
                messages.size() > 0 ? messages.get(messages.size() - 1).id : 0, null, count, clearAll ? "desc" : "asc",
                new Response.Listener<List<Message>>() {
                    @Override
                    public void onResponse(List<Message> response) {
                        try {
                            mPullRefresh.setRefreshComplete();

                            if(response != null && response.size() > 0){
                                getDisplayMessage(response);
                            }
                        }catch (Exception e){}
                    }
                }, new RequestUtils.AlertErrorListener(getActivity()){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);

                try {
                    mPullRefresh.setRefreshComplete();
                }catch (Exception e){}
            }
        });

        OkVolley.getInstance().getRequestQueue().add(request);
    }

    public void publish(String content, String image){
        // This exact text opens a debug screen and sends nothing.
        if("**debug**".equals(content)){
            ArteryClient.showDebug(getActivity());
            return;
        }
        Message sendingMsg = new Message();
        sendingMsg.createTime = System.currentTimeMillis();
        sendingMsg.submitter = User.getById(ThingsApp.getApp().getCurrentUserId());
        // sendingId, taken from the clock, is the message's key in sendingMessage.
        sendingMsg.sendingId = System.currentTimeMillis();
        sendingMsg.content = content;
        sendingMsg.localImageUri = image;
        // sendStatus starts at 1; a failed send event sets it to 2.
        sendingMsg.sendStatus = 1;

        sendingMessage.put(sendingMsg.sendingId, sendingMsg);
        // The pending message is shown at once, before the service replies.
        getDisplayMessage(false);

        submitMessage(sendingMsg);
    }

    private void submitMessage(Message message){
        // MessageService does the sending. The group chat type matches the event.type filter in
        // onEventMainThread.
        Intent intent = new Intent(getActivity(), MessageService.class);
        intent.setAction("com.talderex.things.action.POST_MESSAGE");
        intent.putExtra("intent_key_chat_id", mChatId);
        intent.putExtra("intent_key_chat_type", Message.TYPE_GROUP);
        intent.putExtra("intent_key_content", message.content);
        intent.putExtra("intent_key_image_uri", message.localImageUri);
        // Passing the sending id lets onEventMainThread find this entry in sendingMessage.
        intent.putExtra("intent_key_sending_id", message.sendingId);
        getActivity().startService(intent);
    }

    public void onEventMainThread(MessageSendEvent event){
        int chatId = event.chatId;

        // Events for other chats or types only reset the transcript mode below.
        if(chatId == mChatId && event.type == Message.TYPE_GROUP){
            if(event.success){
                // On success the pending copy is dropped and a "desc" query of 20 refetches
                // messages from the server.
                sendingMessage.remove(event.sendingId);

                queryMessage();
            }else {
                Message message = sendingMessage.get(event.sendingId);
                // A send this screen did not start (one from before it was recreated) is not listed.
                if(message != null){
                    message.sendStatus = 2;
                    mAdapter.notifyDataSetChanged();
                }
            }

            // Any matching send result, success or failure, marks the chat joined locally, which
            // ends polling at the next REQUERY_EVENT.
            Chat chat = Chat.getById(chatId);
            if(chat != null)
                chat.setJoined(true);
        }

        // This runs for every send event, whether or not it matches this chat.
        mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    public void onEventMainThread(NewMessageEvent event){
        // Only group messages of this chat cause a rebuild from local storage.
        if(event.getMessage() != null && event.getMessage().chatId == mChatId && event.getMessage().type == Message.TYPE_GROUP){
            getDisplayMessage(false);
        }
        mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    private void checkMembership(){
        Response.Listener<Boolean> listener = new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                Chat chat = Chat.getById(mChatId);
                if(chat != null){
                    // Stores the server's answer as the joined flag; when no local chat exists,
                    // the answer is ignored.
                    chat.setJoined(response.booleanValue());
                    // An answer that comes after onPause does not restart polling; onResume asks
                    // again.
                    if(!response.booleanValue() && isResumed()){
                        timelyQuery();
                    }
                }
            }
        };

        OkRequest okRequest = RequestUtils.isJoinChat(mChatId, listener, new RequestUtils.AlertErrorListener(getActivity()));

        OkVolley.getInstance().getRequestQueue().add(okRequest);
    }

    private void timelyQuery(){
        android.os.Message message = new android.os.Message();
        message.what = REQUERY_EVENT;

        mHandler.removeMessages(REQUERY_EVENT);
        // The poll runs 5 * 1000 ms, that is five seconds, later. Removing the queued message
        // first keeps at most one pending, so repeated calls restart the delay instead of stacking
        // polls.
        mHandler.sendMessageDelayed(message, 5 * 1000);
    }

    /**
     * Returns null when the chat or its thing is missing locally.
     */
    private String getThingTitle(){
        Chat chat = Chat.getById(mChatId);
        if (chat != null) {
            Thing thing = Thing.getById(chat.thingId);
            if (thing != null) {
                return thing.title;
            }
        }

        return null;
    }

    /**
     * Opens the thing screen and closes this activity; does nothing when the chat or the thing is
     * missing.
     */
    private void goThing() {
        Chat chat = Chat.getById(mChatId);
        if (chat != null){
            Thing thing = Thing.getById(chat.thingId);
            if (thing != null) {
                IntentUtils.goThing(getActivity(), thing.id, thing.title);
                getActivity().finish();
            }
        }
    }

    private void getDisplayMessage(boolean moveEnd){
        getDisplayMessage(null, moveEnd);
    }

    private void getDisplayMessage(List<Message> pullMessages){
        getDisplayMessage(pullMessages, false);
    }

    /**
     * Rebuilds the full list in a UITask handed to addTask, then replaces the adapter's contents;
     * moveEnd additionally jumps to the last row.
     */
    private void getDisplayMessage(final List<Message> pullMessages, final boolean moveEnd) {
        UITask<List<Message>> task = new UITask<List<Message>>(){
            @Override
            protected List<Message> doInBackground() {
                List<Message> result = new ArrayList<Message>();
                // The TreeSet orders items by MessageComparator and drops any item that compares
                // equal to one already added. Because stored messages go in first, they win over
                // pulled copies, likes and pending sends that compare equal.
                SortedSet<Message> sortMsg = new TreeSet<Message>(new Message.MessageComparator());
                List<Message> messages = Message.Manager.getByChat(mChatId, Message.TYPE_GROUP);
                sortMsg.addAll(messages);
                if(pullMessages != null)
                    sortMsg.addAll(pullMessages);

                List<LikeMessage> likes = LikeMessage.getByChatId(mChatId);
                for(LikeMessage like : likes){
                    // Each like becomes a Message so that it sorts among ordinary messages.
                    sortMsg.add(ConversationHelper.getLikeMessage(like));
                }
                // Unconfirmed sends from publish are included so that they show with their status.
                sortMsg.addAll(sendingMessage.values());

                result.clear();
                result.addAll(sortMsg);
                return result;
            }

            @Override
            protected void postExecute(List<Message> messages) {
                // The task can finish after the fragment is detached; the isAdded check skips the
                // UI update in that case.
                if(isAdded()){
                    try {
                        mAdapter.clear();
                        mAdapter.addAll(messages);
                        mAdapter.notifyDataSetChanged();

                        if(moveEnd){
                            // Selects the last row; for example, 35 items select index 34.
                            mConversationListView.setSelection(mAdapter.getCount() - 1);
                            mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            NLog.d(TAG, "move to end");
                        }
                    }catch (Exception e){
                    }
                }
            }
        };
        addTask(task);
    }
}
