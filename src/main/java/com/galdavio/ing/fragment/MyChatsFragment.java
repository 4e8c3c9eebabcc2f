/*
 * Shows the user's group chats and one-to-one whispers in a single list, ordered by
 * AbsChat.ChatComparator, from which the user can open, mute, leave or block. updateData loads
 * both kinds on a background task and swaps them into MyChatsAdatper on the UI thread, and it runs
 * on every resume. New-message events arrive only between onResume and onPause and refresh the
 * matching row in place. Blocking and leaving go through Volley requests whose success listeners
 * update the cached items, and the two inflate overloads draw a row differently for each kind.
 */
package com.galdavio.ing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.Response;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.adapter.BaseArrayAdapter;
import com.galdavio.ing.event.EventBusUtils;
import com.galdavio.ing.event.NewMessageEvent;
import com.galdavio.ing.helper.ConversationHelper;
import com.galdavio.ing.model.AbsChat;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.LikeMessage;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.User;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.task.UITask;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.TimeUtils;
import com.galdavio.ing.view.AvatarsView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import natalya.log.NLog;

public class MyChatsFragment extends BaseFragment {

	private static final String TAG=MyChatsFragment.class.getSimpleName();

	@InjectView(R.id.chat_list)
	ListView mChatList;
	
	@InjectView(R.id.not_found)
	View notFoundNotice;
	
	/**
	 * Created in initView, so it stays null until the view exists, which is why updateData checks
	 * it.
	 */
	MyChatsAdatper adapter;
	
	Handler handler=new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_my_chats, null);
		// Fields must be injected before initView, which configures mChatList.
		Views.inject(this, v);
		initView();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		NLog.e(TAG, "on Resume");
		// Reloading on every resume catches messages that arrived while paused, because the event
		// subscription is dropped in onPause.
		updateData();
		EventBusUtils.register(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		EventBusUtils.unregister(this);
	}

	/**
	 * Menu item ids: mute and delete are added only for group chats and block only for whispers,
	 * so the casts in onContextItemSelected match the row's kind.
	 */
	private final static int MENU_MUTE = 1;
	private final static int MENU_DELETE = 2;
	private final static int MENU_BLOCK=3;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built for the long-pressed row, read from the adapter by its list position.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		AbsChat chat = adapter.getItem(position);
		if (chat instanceof Chat) {
			menu.add(0, MENU_MUTE, 0, ((Chat) chat).isMute() ? getString(R.string.chat_resume_mute)
					: getString(R.string.chat_mute));
			menu.add(0, MENU_DELETE, 0, getString(R.string.chat_delete));
		} else if (chat instanceof Whisper) {
			menu.add(0, MENU_BLOCK, 0, ((Whisper) chat).isBlocked() ? getString(R.string.unblock)
					: getString(R.string.block));
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ContextMenu.ContextMenuInfo itemInfo = item.getMenuInfo();
		int position = ((AdapterView.AdapterContextMenuInfo) itemInfo).position;
		final AbsChat chat = adapter.getItem(position);

		switch (item.getItemId()) {
		case MENU_MUTE:
			((Chat) chat).setMute(!((Chat) chat).isMute());
			break;
		case MENU_BLOCK:
			if (chat instanceof Whisper){
				final Whisper whisper = (Whisper) chat;
				// Asks the server for the opposite of the current blocked state (a blocked whisper
				// sends false), and the local flag is flipped only once the request succeeds.
				OkRequest<Boolean> request=RequestUtils.blockUserRequest(whisper.getTargetUser().id, !whisper.isBlocked(), new Response.Listener<Boolean>() {
				
					@Override
					public void onResponse(Boolean response) {
						// If the fragment was removed before the response came back, the toast and
						// flag update are skipped, since getActivity and getString need an
						// attached fragment.
						if (!isAdded())return;
						MiscUtils.showInfo(getActivity(), getString(R.string.operation_success));
						whisper.setBlock(!whisper.isBlocked());
					}
				}, new RequestUtils.AlertErrorListener(getActivity()));
				OkVolley.getInstance().getRequestQueue().add(request);
			}
			break;
		case MENU_DELETE: {
			// Leaving is keyed by chat id, and the row is removed only after the server confirms.
			deleteChat(chat.getId(), position);
			break;
		}
		}

		return super.onContextItemSelected(item);
	}

	private void initView() {
		// Starts empty, and updateData fills it.
		adapter = new MyChatsAdatper(getActivity(), new ArrayList<AbsChat>());
		mChatList.setAdapter(adapter);
		mChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 1 = group chat, 0 = whisper
				int type=Message.TYPE_GROUP;
				// Group chats open by their chat id and whispers by the other user's id.
				AbsChat chat = (AbsChat) parent.getAdapter().getItem(position);
				if (chat instanceof Chat) {
					type=Message.TYPE_GROUP;
					IntentUtils.goChat(getActivity(), chat.getId(), true);
				} else if (chat instanceof Whisper) {
					type=Message.TYPE_WHISPER;
					IntentUtils.goChat(getActivity(), ((Whisper) chat).getTargetUser().id, true);
				}
				// Marks the chat's messages read in storage and clears the cached count, so the
				// badge is gone the next time the row is drawn.
				Message.Manager.setReadByChat(chat.getId(), type);
				chat.setUnreadMsgCount(0);
			}
		});
		mChatList.setOnTouchListener(this);
		// Needed so that a long press on a row calls onCreateContextMenu.
		registerForContextMenu(mChatList);
	}

	public void updateData() {
		NLog.d(TAG, "begin update Data");
		// Before onCreateView there is no adapter or list, so the call does nothing.
		if (adapter != null) {
			addTask(new UITask<TreeSet<AbsChat>>() {

				@Override
				protected TreeSet<AbsChat> doInBackground() {
					NLog.d(TAG, "begin background task");
					// A TreeSet both sorts and drops duplicates: when the comparator rates two
					// chats equal, only the first one added is kept, and since group chats are
					// added before whispers, a group chat wins such a tie.
					TreeSet<AbsChat> sortedChats=new TreeSet<AbsChat>(new AbsChat.ChatComparator());
					List<AbsChat> chats = new ArrayList<AbsChat>();
					NLog.d(TAG,"begin fetch chats");
					chats.addAll(Chat.Manager.getMyChat());
					NLog.d(TAG,"begin fetch whisper");
					chats.addAll(Whisper.Manager.getMyWhisper());
					NLog.d(TAG,"begin calc unread message");
					
					NLog.d(TAG,"begin sort");
					sortedChats.addAll(chats);
					NLog.d(TAG,"end sort");
					return sortedChats;
				}

				@Override
				protected void postExecute(TreeSet<AbsChat> result) {
					// The task may finish after the fragment is detached, and in that case the
					// views are left alone.
					if (isAdded()) {
						adapter.clear();
						NLog.d(TAG,"begin add chat");
						adapter.addAll(result);
						NLog.d(TAG,"end add chat");
						adapter.notifyDataSetChanged();
						// Checked after the refill, so an empty result shows the not-found notice;
						// when hidden, INVISIBLE keeps the notice's layout space.
						if (adapter.getCount()==0){
							notFoundNotice.setVisibility(View.VISIBLE);
						}else{
							notFoundNotice.setVisibility(View.INVISIBLE);
						}
					}
				}

			});
		}
	}

	private void deleteChat(final int chatId, final int position) {
		OkRequest<Chat> request = RequestUtils.leaveChat(chatId, new Response.Listener<Chat>() {

			@Override
			public void onResponse(Chat response) {
				if (adapter != null) {
					// The list may have been reloaded since the menu opened, so the chat is found by id.
					for (AbsChat chat : adapter.getAllItems()) {
						// Both kinds share one list, and the type check keeps a whisper with the
						// same id from being removed.
						if (chat instanceof Chat && chat.getId() == chatId) {
							adapter.getAllItems().remove(chat);
							// Stopping right after the removal avoids another iterator step, which
							// would throw ConcurrentModificationException on a fail-fast java.util
							// list.
							break;
						}
					}
					// Runs even when no match was found, for example when the list was reloaded
					// without that chat.
					adapter.notifyDataSetChanged();
				}
			}
		}, new RequestUtils.AlertErrorListener(getActivity()));
		OkVolley.getInstance().getRequestQueue().add(request);
	}

	/**
	 * Received only while registered between onResume and onPause. It refreshes at most one row,
	 * then redraws the whole list whether or not a row matched.
	 */
	public void onEventMainThread(NewMessageEvent event) {
		for (AbsChat chat : adapter.getAllItems()) {
			// message type 1 targets a group chat, 0 a whisper
			if (event.getMessage().type==Message.TYPE_GROUP && chat instanceof Chat){
				// Ids are compared only within the same kind, so a group chat and a whisper with
				// equal ids are kept apart.
				if (chat.getId()==event.getMessage().chatId){
					chat.refresh();
					break;
				}
			}else if(event.getMessage().type==Message.TYPE_WHISPER&& chat instanceof Whisper){
				if (chat.getId()==event.getMessage().chatId){
					chat.refresh();
					break;
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	class MyChatsAdatper extends BaseArrayAdapter<AbsChat> {

		public MyChatsAdatper(Context context, List<AbsChat> objects) {
			super(context, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AbsChat chat = getItem(position);
			
			ViewHolder holder;
			// Rows are recycled: a new row view is inflated and injected once, and later reuses
			// take the holder back from its tag instead of looking up the views again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_my_chat, null);
				holder = new ViewHolder();
				Views.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (chat instanceof Chat) {
				inflate((Chat) chat, holder);
			} else if (chat instanceof Whisper) {
				inflate((Whisper) chat, holder);
			}

			return convertView;
		}

		private void inflate(Chat chat, ViewHolder holder) {

			// The row shows whichever is newer of the last group message and the last like; for
			// example, a message at createTime 100 and a like at 150 shows the like, and a missing
			// message always falls back to the like.
			Message message = Message.Manager.getLastMessage(chat.getId(), Message.TYPE_GROUP);
			LikeMessage latestLike=LikeMessage.Manager.getLastMessage(chat.getId());
			if (message==null || (latestLike!=null && latestLike.createTime>message.createTime)){
				message=ConversationHelper.getLikeMessage(latestLike);
			}
			int unread = chat.getUnreadMsgCount();
			if (unread>0) NLog.d(TAG,"chat "+chat.id+" unread "+unread);
			String title = "";
			// The title comes from the first message's summary and stays empty when there is none.
			if (chat.firstMessage != null)
				title = chat.firstMessage.getSummary();

			holder.avatar.setAvatars(chat.members);
			if (unread > 0) {
				// Counts from 1 to 99 show as digits and 100 or more as "N", so 7 gives "7" and
				// 120 gives "N"; the dot is hidden so only the badge shows.
				holder.mark.setText(unread < 100 ? String.valueOf(unread) : "N");
				holder.mark.setVisibility(View.VISIBLE);
				holder.markDot.setVisibility(View.INVISIBLE);
			}
			else {
				holder.mark.setVisibility(View.INVISIBLE);
				// When no unread messages are counted, the dot still marks a chat for which
				// existedUnread is true.
				if (chat.existedUnread()){
					holder.markDot.setVisibility(View.VISIBLE);
				}else{
					holder.markDot.setVisibility(View.INVISIBLE);
				}
			}
			holder.title.setText(title);
			Thing thing=Thing.getById(chat.thingId);
			// A disbanded chat, or one whose linked Thing is marked deleted, shows a disabled
			// title, the deleted notice and no time. The other branch re-enables the title because
			// a recycled row may have been disabled.
			if (chat.isDisbanded ||(thing!=null&&thing.isDelete)){
				holder.title.setEnabled(false);
				holder.lastMessage.setText(R.string.chat_deleted);
				holder.time.setText("");
			}else{
				holder.title.setEnabled(true);
				if (message != null) {
					// action 1 messages are shown without the submitter's name
					if (message.action==Message.ACTION_LIKE){
						holder.lastMessage.setText(message.getSummary());
					}else{
						holder.lastMessage.setText(message.submitter.name + ":"	+ message.getSummary());
					}
				} else {
					holder.lastMessage.setText("");
				}
				// A non-positive active time leaves the time blank.
				if (chat.getActiveTime()>0){
					holder.time.setText(TimeUtils.getString(chat.getActiveTime()));
				}else{
					holder.time.setText("");
				}
			}
		}

		private void inflate(Whisper whisper, ViewHolder holder) {

			// A whisper row shows the other user as its title and single avatar, and its last
			// message appears without a sender name.
			Message message = Message.Manager.getLastMessage(whisper.getId(), Message.TYPE_WHISPER);
			int unread = whisper.getUnreadMsgCount();
			if (unread>0) NLog.d(TAG,"chat "+whisper.getId()+" unread "+unread);
			User u = whisper.getTargetUser();
			String title = u.name;

			holder.avatar.setAvatars(new User[] { u });
			if (unread > 0){
				holder.mark.setText(unread < 100 ? String.valueOf(unread) : "N");
				holder.mark.setVisibility(View.VISIBLE);
			}
			else
				holder.mark.setVisibility(View.INVISIBLE);
			// Whispers never show the dot, but it is hidden every time because the row may be
			// recycled from a group chat.
			holder.markDot.setVisibility(View.INVISIBLE);
			holder.title.setText(title);
			if (message != null) {
				holder.lastMessage.setText(message.getSummary());
			} else {
				holder.lastMessage.setText("");
			}
			if (whisper.getActiveTime()>0){
				holder.time.setText(TimeUtils.getString(whisper.getActiveTime()));
			}else{
				holder.time.setText("");
			}
		}

		/**
		 * Holds one row's views, filled by Views.inject in getView and kept in the row's tag.
		 */
		class ViewHolder {
			@InjectView(R.id.avatar)
			AvatarsView avatar;

			@InjectView(R.id.chat_title)
			TextView title;

			@InjectView(R.id.chat_latest_message)
			TextView lastMessage;

			@InjectView(R.id.chat_time)
			TextView time;

			@InjectView(R.id.new_message_mark)
			TextView mark;
			
			@InjectView(R.id.new_message_mark_dot)
			TextView markDot;
		}
	}
}
