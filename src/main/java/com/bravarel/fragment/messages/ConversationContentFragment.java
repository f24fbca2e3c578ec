/*
 * Shows a paged, pull-to-refresh list of conversations and reports taps and swipes to a listener
 * passed in at creation. LoadConversationTask fetches pages of MAX_REQUEST items off the main
 * thread. It appends them to mConversationList, which ConversationAdapter and the wrapping
 * ConversationEndlessAdapter share, so changes appear after notifyDataSetChanged. The endless
 * adapter asks for the next page when its pending row is reached, while pull-to-refresh and
 * refreshData clear the list and start again from offset 0. onPause cancels a running task and
 * onResume restarts it from the current list size.
 */
package com.bravarel.fragment.messages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.DoubleTapListView;
import com.bravarel.adapter.ConversationAdapter;
import com.bravarel.adapter.ConversationAdapter.OnActionConversationAdapterListener;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Conversation;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;
import com.bravarel.view.SwipeGestureDetector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationContentFragment extends Fragment {
	public final static String TAG = ConversationContentFragment.class.getSimpleName();
	private ConversationAdapter mConversationAdapter;
	private ArrayList<Conversation> mConversationList;
	private ConversationEndlessAdapter mAdapter;
	private PullToRefreshListView mListView;
	private OnActionConversationAdapterListener mListener;
	private LoadConversationTask mLoadConversationTask;
	private InfoDialog mResultDialog = null;
	private boolean mReloadOnResume;
	/**
	 * Row count at which paging stops; it is checked against the wrapped adapter's count, not the
	 * shared list.
	 */
	public static final int MAX_LIMIT = 140;
	/**
	 * Items asked for per request; a reply shorter than this is taken as the last page in
	 * onItemsReady.
	 */
	public static final int MAX_REQUEST = 20;
	
	/**
	 * The listener is set directly on the instance, and setRetainInstance(true) keeps this
	 * instance, and with it the listener and loaded list, across activity recreation.
	 */
	public static final ConversationContentFragment newInstance(OnActionConversationAdapterListener listener) {
		ConversationContentFragment fragment = new ConversationContentFragment();
		fragment.setListener(listener);
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	public void setListener(OnActionConversationAdapterListener listener) {
		mListener = listener;
	}
	

	/**
	 * Replaces the entry whose id matches convers with a new object made by writing convers to a
	 * Parcel and reading it back through CREATOR. Only the first match is replaced; if none
	 * matches, the list is unchanged but the adapter is still notified and the pull-to-refresh
	 * indicator closed.
	 */
	public void refresh(Conversation convers) {
		if(mConversationList != null) {
			int size = mConversationList.size();
			for(int i = 0; i < size; ++i) {
				Conversation conv = mConversationList.get(i);
				if(conv.id == convers.id) {
					Parcel parcel = Parcel.obtain();
					convers.writeToParcel(parcel, 0);
					// The read must start from the beginning of the written data, so the position
					// is rewound before createFromParcel.
					parcel.setDataPosition(0);
					mConversationList.set(i,Conversation.CREATOR.createFromParcel(parcel));
					parcel.recycle();
					break;
				}
			}
		}
		if(mAdapter != null){
			mAdapter.onDataReady();
			mAdapter.notifyDataSetChanged();
		}
		if(mListView != null)
			mListView.onRefreshComplete();
	}
	
	/**
	 * mReloading is set before the notify so the pending row that appears does not start a second
	 * task through cacheInBackground. Unlike the pull-to-refresh path, hasMoreData keeps its value
	 * here.
	 */
	public void refreshData() {
		if(mConversationList != null) 
			mConversationList.clear();
		if(mAdapter != null) {
			mAdapter.mReloading = true;
			mAdapter.notifyDataSetChanged();
			mLoadConversationTask = new LoadConversationTask(mAdapter);
			mLoadConversationTask.execute(0, MAX_REQUEST);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Records whether the task was still running so onResume can restart it; a cancelled
		// AsyncTask does not run onPostExecute, so its page is not added.
		if(mLoadConversationTask != null) {
			mReloadOnResume = mLoadConversationTask.getStatus() != AsyncTask.Status.FINISHED;
			mLoadConversationTask.cancel(true);
			mLoadConversationTask = null;
		}
	}
	
	@Override 
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes paging from the current list size: with 40 items loaded the request is offset
		// 40, limit 20.
		if(mReloadOnResume && mAdapter != null) {
			mReloadOnResume = false;
			mLoadConversationTask = new LoadConversationTask(mAdapter);
			mLoadConversationTask.execute(mConversationList.size(), MAX_REQUEST);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.work_content_conversation, container, false);
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<DoubleTapListView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(
						getActivity().getApplicationContext(), System
								.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting hasMoreData lets paging run again after an earlier short page had
				// stopped it.
				if (mAdapter != null)
					mAdapter.hasMoreData = true;
				mConversationList.clear();
				if (mAdapter != null) {
					mAdapter.mReloading = true;
					mAdapter.notifyDataSetChanged();
				}
				mLoadConversationTask = new LoadConversationTask(mAdapter);
				mLoadConversationTask.execute(0, MAX_REQUEST);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mListener != null && mConversationList != null) {
					// List positions are one ahead of mConversationList indices, so position 1
					// maps to index 0.
					Conversation entity = mConversationList.get(position - 1);
					mListener.OnConversationItemClick(entity);
				}
			}
		});
		
		// Reuses the retained list when the view is recreated, so loaded conversations are not
		// fetched again.
		if(mConversationList == null)
			mConversationList = new ArrayList<Conversation>();
		mConversationAdapter = new ConversationAdapter(getActivity(), mListener, mConversationList);
		mAdapter = new ConversationEndlessAdapter(mConversationAdapter, mConversationList);
		// With running in the background off, EndlessAdapter calls cacheInBackground on the main
		// thread. The network work is handed to LoadConversationTask, and completion is signalled
		// through onDataReady.
		mAdapter.setRunInBackground(false);
		mListView.getRefreshableView().setAdapter(mAdapter);
		
		//SWIPE ACTION
		
		GestureDetector gestureDetector = new GestureDetector(getActivity(), new SwipeGestureDetector() {

            // A swipe marks the row at position - 1 to show its delete button; refresh() redraws
            // the rows.
            @Override
            public void getSwipeItem(boolean isRightSwipe, int position) {
                mConversationAdapter.showDeleteButton(position - 1);
                refresh();
            }

            @Override
            public void onItemClickListener(ListAdapter adapter, int position) {
                
                // A tap while a delete button is visible hides it by passing Integer.MIN_VALUE, a
                // value no list index can take, instead of opening the conversation.
                if (!mConversationAdapter.isShownDeleteButton()) {
                	mListener.OnConversationItemClick(mConversationList.get(position - 1));
                } else
                    mConversationAdapter.showDeleteButton(Integer.MIN_VALUE);
                refresh();
            }
            
            @Override
            public void onItemLongClickListener(ListAdapter adapter, int position) {
                mConversationAdapter.showDeleteButton(position - 1);
                refresh();
            }

            @Override
            public Context getContext() {
                return getActivity();
            }

            @Override
            public ListView getListView() {
                return (ListView) mListView.getRefreshableView();
            }
        });

        // Touches on the inner list go to the GestureDetector, whose return value tells the list
        // whether the event was consumed.
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        mListView.getRefreshableView().setOnTouchListener(gestureListener);
		
		return rootView;
	}

	
	/**
	 * Shows a one-button dialog with the message; the negative button closes it and clears
	 * mResultDialog, and the other callbacks do nothing.
	 */
	private void showErrorDialog(String message){
		mResultDialog = InfoDialog.newInstance(R.layout.dialog_info,  message, getActivity().getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {

			@Override
			public void OnButtonPositiveClick(String strText) {
			
			}

			@Override
			public void OnButtonNegativeClick() {
				mResultDialog.dismiss();
				mResultDialog = null;
			}

			@Override
			public void OnCancelClick() {
			}
		});
		mResultDialog.show(getActivity().getSupportFragmentManager(),"errorDialog");
	}

	/**
	 * Fetches one page. params are offset then limit; the executer fills mList and returns JSON
	 * whose status decides whether an error message is returned. onPostExecute runs on the main
	 * thread and hands mList to the listener given at construction.
	 */
	public class LoadConversationTask extends AsyncTask<Integer, Void, String> {
		public static final String STATUS_SUCCESS = "success";
		public static final String STATUS_ERROR = "error";
		private IItemsReadyListener listener;
		private String mErrorMessage;
		private ArrayList<Conversation> mList;

		public LoadConversationTask(IItemsReadyListener listener) {
			this.listener = listener;
			mErrorMessage = null;
			mList = new ArrayList<Conversation>();
		}
	    
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Integer... params) {
			int offset = params[0];
			int limit =  params[1];
			
			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				String result = executer.getAllConversations(offset, limit, mList);
				JSONObject jsonObj = new JSONObject(result);
				// When status is not "success", only the first error string is kept; if the errors
				// array is empty, mErrorMessage stays null and the call counts as a success.
				if (!jsonObj.getString("status").equals(STATUS_SUCCESS)) {
					JSONArray jsonErrors = jsonObj.getJSONArray("errors");
					if (jsonErrors != null && jsonErrors.length() > 0) {
						mErrorMessage = jsonErrors.getString(0);
						
					}
				}
			} catch (Exception e) {
				// Any exception is reported as an error, so onPostExecute takes the error path.
				e.printStackTrace();
				return e.toString();
			}
			// null signals success to onPostExecute.
			return mErrorMessage;

		}

		@Override
		protected void onPostExecute(String errorMessage) {
			super.onPostExecute(errorMessage);

			// Both paths hand mList to the listener, complete the pull-to-refresh and notify
			// mListener.
			if (errorMessage != null) {
				showErrorDialog(errorMessage);
				listener.onItemsReady(mList);
				mListView.onRefreshComplete();
				if(mListener != null)
					mListener.OnRefreshDataFinished();
			} else {
				listener.onItemsReady(mList);
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				if(mListener != null)
					mListener.OnRefreshDataFinished();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			// Lets mListener show a busy state before the request starts; OnRefreshDataFinished in
			// onPostExecute ends it.
			mListener.onRefreshStarted();
		}
	}

	/**
	 * Callback through which LoadConversationTask hands a finished page to whoever started it.
	 */
	private interface IItemsReadyListener {
		void onItemsReady(ArrayList<Conversation> newItems);
	}
	

	/**
	 * Adds a loading row after the conversation rows. Showing that row makes EndlessAdapter call
	 * cacheInBackground, which starts a LoadConversationTask; onItemsReady later appends the page
	 * to the shared list.
	 */
	class ConversationEndlessAdapter extends EndlessAdapter implements IItemsReadyListener{

		/**
		 * Set to false once a page comes back short or empty, after which cacheInBackground starts
		 * no more requests.
		 */
		public boolean hasMoreData = true;
		// True while a reload from offset 0 runs, so the pending row starts no second one.
		private boolean mReloading = false;
		private View mProgress;
		private ArrayList<Conversation> data;

		public ConversationEndlessAdapter(ConversationAdapter wrapped, ArrayList<Conversation> data) {
			super(wrapped);
			this.data = data;
		}

		/**
		 * Decides from page size whether more pages exist. With 0 items, paging stops and nothing
		 * is added. With 12 items, fewer than 20, they are added and paging stops. With 20 items,
		 * they are added, the loading row is shown and onDataReady lets the endless adapter ask
		 * again.
		 */
		@Override
		public void onItemsReady(ArrayList<Conversation> newItems) {
			mReloading = false;
			if (newItems == null || newItems.size() == 0) {
				hasMoreData = false;
				if(mProgress != null) mProgress.setVisibility(View.GONE);
			} else if(newItems.size() < MAX_REQUEST) {
				hasMoreData = false;
				if(mProgress != null) mProgress.setVisibility(View.GONE);
				mConversationList.addAll(newItems);
			} else {
				hasMoreData = true;
				if(mProgress == null) {
					mProgress = LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
				}
				mProgress.setVisibility(View.VISIBLE);
				mConversationList.addAll(newItems);
				mAdapter.onDataReady();
			}

		}

		/**
		 * Inflates a new loading row each time and keeps it in mProgress so onItemsReady and
		 * cacheInBackground can hide it.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {
			mProgress = LayoutInflater.from(parent.getContext()).
					inflate(
							R.layout.frame_loading_view, null);

			return mProgress;
		}

		@Override
		protected boolean cacheInBackground() {
			if (mReloading)
				return true;
			// With MAX_LIMIT 140 and pages of 20, at most 7 pages are requested. Each offset is
			// data.size(), so a page starts after what is loaded. Without a connection nothing is
			// started, and false drops the pending row.
			if(getWrappedAdapter().getCount() < MAX_LIMIT 
					&& hasMoreData){
				if (ConnectionDetector
						.isConnectingToInternet(ConversationContentFragment.this.getActivity())) {
					mLoadConversationTask = new LoadConversationTask(this);
					mLoadConversationTask.execute(data.size(), MAX_REQUEST);
					// Returns at once; the page itself arrives later through onItemsReady.
					return hasMoreData;
				}
			} else
				mProgress.setVisibility(View.GONE);
			return false;
		}
		
		/**
		 * Called by EndlessAdapter after cacheInBackground returns true. Below MAX_LIMIT it passes
		 * every item of the shared list to the wrapped adapter's add; otherwise it hides the
		 * loading row.
		 */
		@Override
		protected void appendCachedData() {
			if(getWrappedAdapter().getCount() < MAX_LIMIT){
				ConversationAdapter wrappedAdapter = (ConversationAdapter) getWrappedAdapter();
				for (int i = 0; i < data.size(); i++) {
					wrappedAdapter.add(data.get(i));
				}
			}
			else
				mProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws rows and closes the pull-to-refresh indicator without changing data, as after a
	 * delete button is shown or hidden.
	 */
	public void refresh(){
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
	}
	
	/**
	 * Removes the first conversation with the given id; if none matches, the list is unchanged but
	 * the adapter is still notified.
	 */
	public void refresh(int id){
		if(mConversationList != null) {
			int size = mConversationList.size();
			for(int i = 0; i < size; ++i) {
				Conversation entity = mConversationList.get(i);
				if(entity.id == id) {
					mConversationList.remove(i);
					break;
				}
			}
		}
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
	}

	/**
	 * Builds new adapters over the same retained mConversationList and clears mReloadOnResume, so
	 * a later resume starts no reload; onCreateView builds its own adapters again when the view
	 * returns.
	 */
	@Override
	public void onDestroyView() {
		mConversationAdapter = new ConversationAdapter(getActivity(), mListener, mConversationList);
		mAdapter = new ConversationEndlessAdapter(mConversationAdapter, mConversationList);
		mReloadOnResume = false;
		super.onDestroyView();
	}
}
