/*
 * Shows a conversation's messages in a pull-to-refresh list that loads older pages at the top and
 * also takes single new, replaced or deleted messages from outside. Pages come from
 * LoadMessagesTask, started by MessagesEndlessAdapter.cacheInBackground; its results go through
 * onItemsReady into mMessageList, the one list both adapters read. The static MAX_LIMIT gates each
 * load: onCreate resets it to 20, and a scroll to the top or a resume raises it to the current
 * size plus one so one more page is asked for. setData must run before loading starts, since
 * without a conversation no request is made.
 */
package com.bravarel.fragment.messages;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.DoubleTapListView;
import com.bravarel.adapter.MessageAdapter;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Conversation;
import com.bravarel.pojo.Message;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;
import com.bravarel.view.SwipeGestureDetector;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment shows a message list.
 * 
 */
public class MessageContentFragment extends Fragment implements
		AbsListView.OnScrollListener {

	public static final String TAG = MessageContentFragment.class.getName();

	/**
	 * Static, so every instance shares it; cacheInBackground loads only while the wrapped adapter
	 * holds fewer rows than this.
	 */
	public static int MAX_LIMIT = 20;
	public static final int MAX_REQUEST = 20;
	/**
	 * Cleared when a page comes back empty; while false, no further page is requested.
	 */
	private boolean hasMoreData = true;

	/**
	 * Owned by this fragment and shared by reference with both adapters, so edits here show after
	 * notifyDataSetChanged. Older pages are inserted at the front and new messages appended.
	 */
	private ArrayList<Message> mMessageList;
	private PullToRefreshListView mListView;
	private MessagesEndlessAdapter mMessagesEndlessAdapter;
	private MessageAdapter mAdapter;
	private Conversation mConversation;
	private MessageAdapter.OnActionMessageAdapterListener mListener;
	private View mLoadingProgress;
	/**
	 * The last page request started; null before the first load and after onPause cancels it,
	 * which also blocks onScrollStateChanged.
	 */
	private LoadMessagesTask mLoadMessagesTask;
	private InfoDialog mInfoDialog;
	/**
	 * Set by onPause when a load was cut off, so onResume starts it again.
	 */
	private boolean mReloadOnResume;

	/**
	 * This function creates the fragment instance
	 * 
	 * @return The fragment instance.
	 */
	public static final MessageContentFragment newInstance(
			MessageAdapter.OnActionMessageAdapterListener listener) {
		MessageContentFragment f = new MessageContentFragment();
		f.setListener(listener);
		return f;
	}

	public void setListener(
			MessageAdapter.OnActionMessageAdapterListener listener) {
		this.mListener = listener;
	}

	public void setData(Intent intent) {
		mConversation = intent.getParcelableExtra("conversation");
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mReloadOnResume && mMessagesEndlessAdapter != null) {
			mReloadOnResume = false;
			// Raising the limit to size plus one lets one more page pass the gate in
			// cacheInBackground, e.g. 20 rows give a limit of 21 and a request at offset 20.
			MAX_LIMIT = mMessageList.size() + 1;
			mMessagesEndlessAdapter.refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mLoadMessagesTask != null
				&& mLoadMessagesTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(true) keeps onPostExecute from running against a paused fragment. Nulling the
			// field also stops onScrollStateChanged from loading more until onResume starts the
			// load again through cacheInBackground.
			mLoadMessagesTask.cancel(true);
			mLoadMessagesTask = null;
			mReloadOnResume = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resets the static gate left by any earlier instance, so the first load asks for one page
		// of MAX_REQUEST messages.
		MAX_LIMIT = MAX_REQUEST;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_content_message, container,
				false);

		mListView = (PullToRefreshListView) view.findViewById(R.id.list);

		mLoadingProgress = view.findViewById(R.id.progress_view);

		// Kept when the view is rebuilt on the same instance, so messages already loaded survive.
		if (mMessageList == null)
			mMessageList = new ArrayList<Message>();

		mAdapter = new MessageAdapter(getActivity(), mMessageList,
				mConversation, mListener);

		mMessagesEndlessAdapter = new MessagesEndlessAdapter(mAdapter,
				mMessageList);

		// With false, EndlessAdapter calls cacheInBackground on the main thread, which only starts
		// LoadMessagesTask, and onItemsReady must call onDataReady when a page arrives.
		mMessagesEndlessAdapter.setRunInBackground(false);

		mListView.getRefreshableView().setAdapter(mAdapter);

		mListView.setAdapter(mMessagesEndlessAdapter);

		mListView.setOnScrollListener(this);

		// Touches on the inner list go to a swipe detector: a swipe or long press shows that row's
		// delete button, and a tap hides it.
		final GestureDetector gestureDetector = new GestureDetector(
				getActivity(), new SwipeGestureDetector() {

					@Override
					public ListView getListView() {
						return (ListView) mListView.getRefreshableView();
					}

					@Override
					public void getSwipeItem(boolean isRight, int position) {
						// The list position is shifted back by one row before it is handed to the
						// adapter.
						mAdapter.showDeleteButton(position - 1);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						if (mMessagesEndlessAdapter != null) {
							mMessagesEndlessAdapter.notifyDataSetChanged();
						}
						if (mListView != null) {
							mListView.onRefreshComplete();
						}
					}

					@Override
					public void onItemClickListener(ListAdapter adapter,
							int position) {
						// Integer.MIN_VALUE is passed as a position no row can have, so no delete
						// button stays shown.
						mAdapter.showDeleteButton(Integer.MIN_VALUE);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						if (mMessagesEndlessAdapter != null) {
							mMessagesEndlessAdapter.notifyDataSetChanged();
						}
						if (mListView != null) {
							mListView.onRefreshComplete();
						}
					}

					@Override
					public Context getContext() {
						return getActivity();
					}

					@Override
					public void onItemLongClickListener(ListAdapter adapter,
							int position) {
						mAdapter.showDeleteButton(position - 1);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						if (mMessagesEndlessAdapter != null) {
							mMessagesEndlessAdapter.notifyDataSetChanged();
						}
						if (mListView != null) {
							mListView.onRefreshComplete();
						}
					}

				});

		View.OnTouchListener gestureListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		((ListView) mListView.getRefreshableView())
				.setOnTouchListener(gestureListener);

		return view;
	}

	/**
	 * Hides any delete button and redraws the list without touching the data.
	 */
	public void refresh() {

		if (mAdapter != null) {
			mAdapter.showDeleteButton(Integer.MIN_VALUE);
		}

		if (mMessagesEndlessAdapter != null) {
			mMessagesEndlessAdapter.notifyDataSetChanged();
		}

		if (mListView != null) {
			mListView.onRefreshComplete();
		}
	}

	/**
	 * Returns the newest message, which sits at the end because new ones are appended and older
	 * pages prepended, or null when nothing is loaded.
	 */
	public Message getLastMessage() {
		if (mMessageList != null && mMessageList.size() > 0)
			return mMessageList.get(mMessageList.size() - 1);

		return null;
	}

	/**
	 * Merges one message into the list. A negative id marks a locally created message, added
	 * unless one with the same body and createdAt is present. A message with a real id replaces
	 * the first local entry with the same body, is dropped if its id is already listed, or else is
	 * appended. The list is then redrawn and scrolled to the last row.
	 */
	public void refresh(Message message) {

		if (message != null) {

			// Проходимся по списку с целью проверки на отсутствие такого
			// сообщения в списке; если его нет, добавляем его.
			if (message.id < 0) {

				boolean isContains = false;

				for (Message msg : mMessageList) {
					if (msg.body.equals(message.body)) {
						// Same body but a different time counts as a separate message, so the
						// search goes on.
						if (!msg.createdAt.equals(message.createdAt))
							continue;

						isContains = true;
						break;
					}
				}

				if (!isContains) {
					mMessageList.add(message);
				}
			} else {

				boolean isContains = false;

				for (int i = 0; i < mMessageList.size(); i++) {
					Message msg = mMessageList.get(i);
					// Если такое сообщение уже присутствует, то заменяем его
					// серверным
					if (msg.body.equals(message.body) && msg.id < 0) {
						// Clone message object
						Parcel parcel = Parcel.obtain();
						message.writeToParcel(parcel, 0);
						// The read position must be rewound to 0 before createFromParcel, or
						// reading would start past the written data.
						parcel.setDataPosition(0);

						mMessageList.set(i,
								Message.CREATOR.createFromParcel(parcel));

						// Returns the parcel to the pool; it must not be used after this.
						parcel.recycle();
						isContains = true;
						break;
					} else if (msg.id == message.id) {
						isContains = true;
						break;
					}
				}

				if (!isContains) {
					mMessageList.add(message);
				}
			}
		}

		if (mMessagesEndlessAdapter != null) {
			mMessagesEndlessAdapter.notifyDataSetChanged();
		}

		if (mListView != null) {
			mListView.onRefreshComplete();

			// Posted so the selection runs after the list has laid out the new row; the null
			// checks cover a view torn down before then.
			mListView.getRefreshableView().post(new Runnable() {

				@Override
				public void run() {

					if (mListView == null || mAdapter == null)
						return;

					if (mAdapter.getCount() > 0) {
						ListView view = (ListView) mListView
								.getRefreshableView();
						view.setSelection(mAdapter.getCount() - 1);
					}
				}
			});

			mListView.invalidate();
		}
	}

	/**
	 * Removes only the first message with that id; the loop stops right after removal, so the
	 * shifted indices are never read.
	 */
	public void refresh(int deletedMessageId) {

		if (mMessageList != null) {
			int count = mMessageList.size();

			for (int i = 0; i < count; i++) {
				Message message = mMessageList.get(i);

				if (message.id == deletedMessageId) {
					mMessageList.remove(i);
					break;
				}
			}
		}

		if (mAdapter != null) {
			mAdapter.showDeleteButton(Integer.MIN_VALUE);
		}

		if (mMessagesEndlessAdapter != null) {
			mMessagesEndlessAdapter.notifyDataSetChanged();
		}

		if (mListView != null) {
			mListView.onRefreshComplete();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Show error dialog
	 */
	private void showErrorDialog(String errorText) {

		// Only the close button acts: it dismisses with state loss allowed, so it works even after
		// the activity saved its state, and drops the reference.
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, errorText,
				getActivity().getString(R.string.report_close), null,
				new InfoDialog.OnDialogClickListener() {

					@Override
					public void OnButtonNegativeClick() {
						mInfoDialog.dismissAllowingStateLoss();
						mInfoDialog = null;
					}

					@Override
					public void OnButtonPositiveClick(String inputResult) {
					}

					@Override
					public void OnCancelClick() {
					}
				});

		mInfoDialog.show(getActivity().getSupportFragmentManager(),
				"errorDialog");
	}

	/**
	 * Adds the pending row to the message adapter and drives page loads; its data field is the
	 * same list as mMessageList.
	 */
	class MessagesEndlessAdapter extends EndlessAdapter implements
			IItemsReadyListener {

		private View mProgress;

		private ArrayList<Message> data;

		public void hideProgress() {
			mProgress.setVisibility(View.GONE);
		}

		public MessagesEndlessAdapter(MessageAdapter messagesAdapter,
				ArrayList<Message> array) {
			super(messagesAdapter);
			this.data = array;
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// The pending row is kept in mProgress so onItemsReady and cacheInBackground can show
			// or hide it.
			mProgress = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.message_loading_view, null);
			return mProgress;
		}

		/**
		 * Left empty because onItemsReady already inserts each page into the list.
		 */
		@Override
		protected void appendCachedData() {
		}

		/**
		 * Calls cacheInBackground directly, to start a load outside the adapter's own pending-row
		 * trigger.
		 */
		public void refresh() {
			cacheInBackground();
		}

		@Override
		public void onItemsReady(ArrayList<Message> data) {
			// A null or empty page means the server has no older messages, so loading stops for
			// good.
			if (data == null || data.size() == 0) {
				hasMoreData = false;
				mProgress.setVisibility(View.GONE);
				mLoadingProgress.setVisibility(View.GONE);
			} else {
				hasMoreData = true;
				if (mProgress == null) {
					mProgress = LayoutInflater.from(mListView.getContext())
							.inflate(R.layout.frame_loading_view, null);
				}
				mProgress.setVisibility(View.VISIBLE);

				// The page is reversed and put ahead of the shown messages, e.g. a page [c, b, a]
				// becomes a, b, c before the first current row.
				Collections.reverse(data);
				mMessageList.addAll(0, data);
				mMessagesEndlessAdapter.onDataReady();
			}
		}

		@Override
		protected boolean cacheInBackground() {
			boolean result = false;

			// Loads only below the limit and while more data is expected, e.g. the first load
			// passes with 0 < 20, and 20 rows with MAX_LIMIT 20 stop until a scroll raises the
			// limit.
			if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData) {

				if (ConnectionDetector.isConnectingToInternet(getActivity())
						&& mConversation != null) {
					// The offset is the number of messages already held, so the next page starts
					// right after them.
					mLoadMessagesTask = new LoadMessagesTask(
							mMessageList.size(), MAX_REQUEST, this);
					mLoadMessagesTask.execute();
				} else if (!ConnectionDetector.isConnectingToInternet(getActivity())) {
					// Offline, nothing is asked for, so the loading rows go.
					if (mProgress != null)
						mProgress.setVisibility(View.GONE);
					mLoadingProgress.setVisibility(View.GONE);
					return false;
				}

				// true keeps the pending row, also while there is no conversation yet. false
				// tells EndlessAdapter there is no more data.
				result = true;

			} else {
				// Over the limit or out of data: both loading indicators are hidden and false ends
				// the pending row.
				mProgress.setVisibility(View.GONE);
				mLoadingProgress.setVisibility(View.GONE);
			}

			return result;
		}
	}

	/**
	 * Fetches one page of a conversation's messages off the main thread and hands it to the
	 * listener while keeping the visible rows in place.
	 */
	public class LoadMessagesTask extends AsyncTask<Void, Void, String> {
		public static final String STATUS_SUCCESS = "success";
		public static final String STATUS_ERROR = "error";
		private int mOffset;
		private int mLimit;
		private IItemsReadyListener mListener;
		/**
		 * The first error text from a non-success reply; null otherwise.
		 */
		private String mErrorMessage;

		/**
		 * Receives the page; set to null when anything in the request or the parsing throws.
		 */
		private ArrayList<Message> mList;

		public LoadMessagesTask(int offset, int limit, IItemsReadyListener cb) {
			mList = new ArrayList<Message>();
			mOffset = offset;
			mLimit = limit;
			mListener = cb;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... args) {

			try {
				RequestExecuter re = new RequestExecuter(getActivity());

				// mList is passed in to receive the page, and the returned JSON carries the status
				// checked below.
				String jsonLogin = re.getAllMessages(String
						.valueOf(mConversation.id), mOffset, mLimit, mList);

				JSONObject jsonOutput = new JSONObject(jsonLogin);

				String status = jsonOutput.getString("status");

				if (!status.equals(STATUS_SUCCESS)) {

					// A missing errors array throws here and is handled like any other failure.
					JSONArray errors = jsonOutput.getJSONArray("errors");

					if (errors != null && errors.length() > 0)
						mErrorMessage = errors.getString(0);
				}

			} catch (Exception e) {
				e.printStackTrace();
				mList = null;
			}

			// This is null on success and also after a caught exception; the latter leaves mList
			// null.
			return mErrorMessage;
		}

		@Override
		protected void onPostExecute(String success) {
			super.onPostExecute(success);

			// An error reply or a thrown failure: the top loader is hidden, and a dialog appears
			// only when the server sent an error text.
			if (mErrorMessage != null || mList == null) {
				mLoadingProgress.setVisibility(View.GONE);
				if (mErrorMessage != null)
					showErrorDialog(mErrorMessage);
			} else {
				if (mList != null) {
					mLoadingProgress.setVisibility(View.GONE);
					int size = mList.size();
					// Once the page is prepended, the first visible row moves down by the page
					// size, e.g. row 3 with 20 new messages becomes row 23; with the first child's
					// pixel top, this keeps the same message at the same place on screen.
					int index = ((DoubleTapListView) mListView
							.getRefreshableView()).getFirstVisiblePosition()
							+ size;
					int top = 0;
					View v = ((DoubleTapListView) mListView
							.getRefreshableView()).getChildAt(0);
					if (v != null) {
						top = v.getTop();
					}

					mListener.onItemsReady(mList);
					mMessagesEndlessAdapter.notifyDataSetChanged();
					mAdapter.notifyDataSetChanged();

					((DoubleTapListView) mListView.getRefreshableView())
							.setSelectionFromTop(index, top);
				}
			}
		}
	}

	/**
	 * Receives a loaded page on the main thread, from onPostExecute; MessagesEndlessAdapter
	 * implements it.
	 */
	public interface IItemsReadyListener {

		void onItemsReady(ArrayList<Message> data);

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * At the top of the list, with the last request finished, more data expected and no load
	 * showing, one more page is requested by raising MAX_LIMIT to size plus one.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mListView.getRefreshableView().getFirstVisiblePosition() == 0) {
			if (mLoadMessagesTask != null
					&& mLoadMessagesTask.getStatus() == AsyncTask.Status.FINISHED
					&& hasMoreData && !mLoadingProgress.isShown()) {
				MAX_LIMIT = mMessageList.size() + 1;
				mLoadingProgress.setVisibility(View.VISIBLE);
				mMessagesEndlessAdapter.refresh();
			}
		}
	}
}
