/*
 * Lists an image's comments in a pull-to-refresh list that loads pages of MAX_REQUEST comments
 * from the server, and lets the user swipe or long-press a row to reveal a delete button. mList is
 * shared by CommentAdapter, the endless wrapper and the refresh overloads, and every change to it
 * is followed by notifyDataSetChanged. mLoadCommentsTask tracks the one running load.
 * onPostExecute clears it before passing results on, so a new fetch can start afterwards. onPause
 * cancels running tasks and onResume restarts a cancelled load. CommentsActivity supplies the
 * image and receives the delete result through refreshUI.
 */
package com.bravarel.fragment.comments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.DoubleTapListView;
import com.bravarel.activity.CommentsActivity;
import com.bravarel.adapter.CommentAdapter;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Comment;
import com.bravarel.pojo.Image;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.SwipeGestureDetector;

import java.util.ArrayList;

public class CommentsContentFragment extends Fragment implements CommentAdapter.IDeleteCommentListener {

	public static final String TAG = CommentsContentFragment.class.getSimpleName();	
	/**
	 * This is the page size for each request, used both on pull-to-refresh and for endless
	 * loading.
	 */
	public static final int MAX_REQUEST = 20;
	/**
	 * Endless loading stops fetching once the wrapped adapter holds this many comments.
	 */
	public static final int MAX_LIMIT = 140;
	
	private Image mImage = null;
	private PullToRefreshListView mListView;
	private CommentsEndlessAdapter mAdapter;
	private ArrayList<Comment> mList;	
	private LoadCommentsTask mLoadCommentsTask;
	private boolean mLoadCancelled = false;
	private DeleteCommentTask mDeleteCommentTask;
	private CommentAdapter mCommentsAdapter;
	
	public static final CommentsContentFragment newInstance() {
		CommentsContentFragment fragment = new CommentsContentFragment();
        return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the fragment is retained, mList survives configuration changes, and onCreateView
		// only creates it when it is null.
		setRetainInstance(true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mLoadCommentsTask != null) {
			mLoadCommentsTask.cancel(true);
			mLoadCommentsTask = null;
			// This flag lets onResume know a page was interrupted and must be asked for again.
			mLoadCancelled = true;
		}
		if (mDeleteCommentTask != null) {
			mDeleteCommentTask.cancel(true);
			mDeleteCommentTask = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The image is read again on every resume, because doInBackground uses mImage.shortName
		// for each request.
		mImage = ((CommentsActivity)getActivity()).getImage();
		// A load cancelled in onPause is asked again by the pending row.
		if (mLoadCancelled && mAdapter != null) {
			mLoadCancelled = false;
			mAdapter.onDataReady();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.work_content_comments, container, false);
		mListView = (PullToRefreshListView) view.findViewById(R.id.list);
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<DoubleTapListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getActivity().getApplicationContext(), System
								.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
				// A pull resets the state so that loading starts from offset 0. It re-enables more
				// data, drops any running load and empties the list before the first page is
				// fetched again.
				if (mAdapter != null)
					mAdapter.hasMoreData = true;
				if (mLoadCommentsTask != null)
					mLoadCommentsTask.cancel(true);
				mList.clear();
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				mLoadCommentsTask = new LoadCommentsTask(mAdapter);
				mLoadCommentsTask.execute(0, MAX_REQUEST);
			}
		});
				
		if (mList == null) {
			mList = new ArrayList<Comment>();
		}
		
		mCommentsAdapter = new CommentAdapter(getActivity(), null, mList, this);
		mAdapter = new CommentsEndlessAdapter(mCommentsAdapter, mList);
		// With background running off, cacheInBackground runs on the main thread and only starts
		// an AsyncTask. That task's result later ends the pending row through onDataReady.
		mAdapter.setRunInBackground(false);
		mListView.getRefreshableView().setAdapter(mAdapter);
		
		final GestureDetector gestureDetector = new GestureDetector(getActivity(), new SwipeGestureDetector() {
			
			@Override
			public ListView getListView() {
				return (ListView)mListView.getRefreshableView();
			}
			
			@Override
			public void getSwipeItem(boolean isRight, int position) {
				// The touch position is shifted down by one to address the comment adapter, so
				// touch position 3 reveals delete on comment 2.
				mCommentsAdapter.showDeleteButton(position - 1);
				refresh();
			}
			
			@Override
			public void onItemClickListener(ListAdapter adapter, int position) {
				if (mCommentsAdapter.isShownDeleteButton()) {
					// An open delete button is closed by passing Integer.MIN_VALUE in place of a
					// row position.
					mCommentsAdapter.showDeleteButton(Integer.MIN_VALUE);
				}
				refresh();
			}
			
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemLongClickListener(ListAdapter adapter, int position) {
				mCommentsAdapter.showDeleteButton(position - 1);
				refresh();
			}
			
			@Override
			public Context getContext() {
				return getActivity();
			}
		});
		
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the list goes to the gesture detector, and its result decides
                // whether the event is consumed.
                return gestureDetector.onTouchEvent(event);
            }
        };
        
        mListView.getRefreshableView().setOnTouchListener(gestureListener);
		
	    return view;
    }

    /**
     * Besides redrawing, this ends the pull-to-refresh spinner if one is showing.
     */
    public void refresh() {
    	if (mAdapter != null)
    		mAdapter.notifyDataSetChanged();
		if (mListView != null)
			mListView.onRefreshComplete();
	}
    
    public void refresh(Comment newComment) {
    	if (mList != null)
    		mList.add(0, newComment);
    	
    	if (mAdapter != null)
    		mAdapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.getRefreshableView().post(new Runnable() {
		    @Override
		    public void run() {
		    	DoubleTapListView listview = (DoubleTapListView)mListView.getRefreshableView();
	    		listview.setSelection(mAdapter.getCount() - 1);
			}
		});
    }
    
    public void refresh(int deletedCommentId) {
    	if (mList != null) {
    		// Only the first comment with the matching id is removed, and the loop stops right
    		// after so the shrinking size is never read.
    		for (int i = 0, c = mList.size(); i < c; i++) {
    			Comment comment = mList.get(i);
    			if (comment.commentId == deletedCommentId) {
    				mList.remove(i);
    				break;
    			}
    		}
    	}
    	
    	if (mAdapter != null)
    		mAdapter.notifyDataSetChanged();
    		
    	mListView.onRefreshComplete();
	}
    
    /**
     * This keeps the image's preview in step with the loaded list: the first up to two comments,
     * plus the count. For example, 5 loaded comments give previews of comments 0 and 1 and a count
     * of "5". Nothing changes when image.comments is null.
     */
    public void refreshComments(Image image) {
    	if (image.comments != null) {
    		image.comments.clear();
    		if (mList.size() == 1) {
    			image.comments.add(mList.get(0));
    		} else
    		if (mList.size() > 1) {
    			image.comments.add(mList.get(0));
    			image.comments.add(mList.get(1));
    		}
    		image.commentsCount = String.valueOf(mList.size());
    	}
    }
    
    private interface IItemsReadyListener {
		public void onItemsReady(ArrayList<Comment> data);
	}

    /**
     * Wraps CommentAdapter and shows a pending row at the end while cacheInBackground reports that
     * more data may come.
     */
    class CommentsEndlessAdapter extends EndlessAdapter implements  IItemsReadyListener{
		private ArrayList<Comment> data;
		private View mProgress;
		public boolean hasMoreData = true;
		
		public CommentsEndlessAdapter(CommentAdapter mCommentsAdapter, ArrayList<Comment> array) {
			super(mCommentsAdapter);
			this.data = array;
		}
		
		@Override
		public void onItemsReady(ArrayList<Comment> data) {
			// An empty or null page marks the end of the data and hides the progress row. A failed
			// request also lands here, because doInBackground returns null on error.
			if (data == null || data.size() == 0) {
				hasMoreData = false;
				mProgress.setVisibility(View.GONE);
				return;
			}
			hasMoreData = true;
			if (mProgress == null)
				mProgress = LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
			mProgress.setVisibility(View.VISIBLE);
			mList.addAll(data);
			// Appending to mList and then calling onDataReady swaps the pending row for the new
			// comments.
			mAdapter.onDataReady();
    	}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
    		mProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_loading_view, null);
    		return mProgress;
		}
		
		@Override
		protected boolean cacheInBackground() {				
			// A fetch starts only below the cap, with more data expected, and with a connection.
			// The offset is the number already loaded, e.g. the third page uses offset 40, limit
			// 20. While a fetch runs, the pending row waits for it.
			if (mLoadCommentsTask != null)
				return true;
			if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData && ConnectionDetector.isConnectingToInternet(getActivity())) {
				mLoadCommentsTask = new LoadCommentsTask(this);
				mLoadCommentsTask.execute(data.size(), MAX_REQUEST);
				return hasMoreData;
			}
			
			// Without a started fetch onDataReady never comes, so appending stops here.
			return false;
		}
		
		@Override
		protected void appendCachedData() {
			// Copying into the wrapped adapter happens only while it holds fewer than MAX_LIMIT
			// comments.
			if (getWrappedAdapter().getCount() < MAX_LIMIT) {
				CommentAdapter adapter = (CommentAdapter) getWrappedAdapter();
				for (int i = 0; i < data.size(); i++) {
					adapter.add(data.get(i));
				}
			} else
				return;
		}
		
	}
    
    @Override
    public void deleteComment(int commentId) {
    	// The comment id travels as a string and is parsed back in OnRequest.
    	mDeleteCommentTask = new DeleteCommentTask(getActivity());
    	mDeleteCommentTask.execute(String.valueOf(commentId));
    }
        
    public class LoadCommentsTask extends AsyncTask<Integer, Void, ArrayList<Comment>> {
		
    	private IItemsReadyListener listener;
    	
    	public LoadCommentsTask(IItemsReadyListener listener) {
    		this.listener = listener;
    	}

		@Override
		protected void onCancelled() {
			super.onCancelled();
	    }

		@Override
		protected ArrayList<Comment> doInBackground(Integer... params) {
			ArrayList<Comment> comments = null;
			int offset = params[0];
			int limit = params[1];
			
			try {
				RequestExecuter executer = new RequestExecuter(getActivity());
				comments = executer.getComments(mImage.shortName, offset, limit);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return comments;
		}

		@Override
		protected void onPostExecute(ArrayList<Comment> result) {
			super.onPostExecute(result);
			// The field is cleared before the listener runs, so cacheInBackground does not mistake
			// the finished task for one still in flight.
			mLoadCommentsTask = null;
			listener.onItemsReady(result);
			
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}

    }
    
	public class DeleteCommentTask extends AbstractRequestTask {
		
		private int mCommentId;
		
		public DeleteCommentTask(FragmentActivity mActivity) {
			super(mActivity);
		}

		@Override
		public void OnRequest(String text[]) {
			publishProgress("Deleting...");
			RequestExecuter executer = new RequestExecuter(this.getActivity());
			// An empty id string leaves mCommentId at -1, and that value is still sent to the
			// server.
			mCommentId = -1;
			if (!TextUtils.isEmpty(text[0])) {
				mCommentId = Integer.valueOf(text[0]);
			}
			mResponse = executer.deleteComment(mCommentId);
		}

		@Override
		public void OnRequestSuccess(String result) {
			try {
				CommentsActivity activity = (CommentsActivity)getActivity(); 
				// On success the activity receives the image and the deleted id. The catch keeps a
				// missing or wrong-typed activity from crashing the callback.
				activity.refreshUI(mImage, mCommentId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void OnRequestError(String result) {
			
		}
	
		@Override
		public void OnRequestException(String result) {
			
		}
	}

}
