/*
 * Shows one user's albums in a pull-to-refresh list and lets the user enter a title to create a
 * new album. The albums live in mAlbumsList, which AlbumsAdapter, the EndlessAdapter wrapper and
 * LoadAlbumsTask all read or fill. The wrapper's pending row starts a LoadAlbumsTask; when it
 * finishes, onItemsReady appends its albums and marks the data complete, so one load fetches the
 * whole list. Pulling to refresh clears the list and loads again, onPause cancels a running task
 * and onResume restarts it.
 */
package com.bravarel.fragment.albums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.DoubleTapListView;
import com.bravarel.adapter.AlbumsAdapter;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.User;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.ButtonAutoBg;
import com.bravarel.view.InfoDialog;
import com.bravarel.view.SwipeGestureDetector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumsSelectListContentFragment extends Fragment {

	public interface onCreateClickListener {
	     void onCreateClick(String title);
	}

	private InfoDialog mResultDialog = null;
	private User mUser = null;
	
	private PullToRefreshListView mListView;
	private AlbumsEndlessAdapter mAdapter;
	private ArrayList<Album> mAlbumsList;
	private AlbumsAdapter mAlbumsAdapter;
	
	private LoadAlbumsTask mLoadAlbumsTask;
	private boolean mLoadCancelled = false;

	AlbumsAdapter.OnActionAlbumAdapterListener mAdapterListener;
	onCreateClickListener mCreateClickListener;
	private ButtonAutoBg btnCreate;
	private EditText etTitle;
	
	public static final AlbumsSelectListContentFragment newInstance() {
		AlbumsSelectListContentFragment fragment = new AlbumsSelectListContentFragment();
		return fragment;
	}
	
	/**
	 * A null user leaves mUser unchanged; otherwise the user is written to a Parcel, rewound with
	 * setDataPosition(0) so reading starts at the first byte written, and read back through
	 * User.CREATOR.
	 */
	public void setUser(User user) {
		if (user != null) {
            final Parcel parcel = Parcel.obtain();
            user.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
			mUser = User.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
	}
	
	public void setData(Intent intent) {
		setUser((User)intent.getParcelableExtra("user"));
	}

	
	@Override
    public void onPause() {
       super.onPause();
       // The flag is set only when the task had not finished, so onResume repeats just an
       // interrupted load; the task is cancelled either way and its reference dropped.
       if (mLoadAlbumsTask != null) {
           if (mLoadAlbumsTask.getStatus() != AsyncTask.Status.FINISHED) {
               mLoadCancelled = true;
           }
           mLoadAlbumsTask.cancel(true);
           mLoadAlbumsTask = null;
       }
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mLoadCancelled && mAdapter != null) {
			mLoadCancelled = false;
			mLoadAlbumsTask = new LoadAlbumsTask(mAdapter);
			mLoadAlbumsTask.execute();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement both interfaces; if either cast fails, attaching aborts with a
		// ClassCastException naming the host.
		try {
			mAdapterListener = (AlbumsAdapter.OnActionAlbumAdapterListener) activity;
			mCreateClickListener = (onCreateClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionAlbumsListContentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(
				R.layout.work_content_select_albums_list, container, false);
		etTitle = (EditText) view.findViewById(R.id.etSelectAlbumTitle);
		btnCreate = (ButtonAutoBg) view.findViewById(R.id.btnSelectAlbumCreate);
		btnCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The title is trimmed first, so a title of only spaces counts as empty and shows
				// a toast instead of reaching the host.
				String textTitle = etTitle.getText().toString();
				textTitle = textTitle.trim();
				
				if (textTitle != null && textTitle.length() > 0) {
					mCreateClickListener.onCreateClick(textTitle);
				} else {
					Toast toast = Toast.makeText(getActivity(), "Invalid title", Toast.LENGTH_SHORT);
					toast.show();
				}
				
			}
		});

		mListView = (PullToRefreshListView) view.findViewById(R.id.list);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DoubleTapListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<DoubleTapListView> refreshView) {

						String label = DateUtils.formatDateTime(getActivity()
								.getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// Refresh allows a new load, empties the shared list and sets mReloading,
						// so the pending row shown again by notifyDataSetChanged starts no second
						// task while this one runs.
						if (mAdapter != null) {
							mAdapter.hasMoreData = true;
						}
						
						mAlbumsList.clear();
						if (mAdapter != null) {
							mAdapter.mReloading = true;
							mAdapter.notifyDataSetChanged();
						}
						mLoadAlbumsTask = new LoadAlbumsTask(mAdapter);
				        mLoadAlbumsTask.execute();

					}
				});

		// The list is kept across view recreation and emptied, so the new adapters start blank and
		// the pending row triggers the first load.
		if (mAlbumsList == null) mAlbumsList = new ArrayList<Album>();
		mAlbumsList.clear();
		
		mAlbumsAdapter = new AlbumsAdapter(getActivity(),
				mAdapterListener, mAlbumsList);
        
		mAdapter = new AlbumsEndlessAdapter(mAlbumsAdapter, mAlbumsList);
		// With background running off, EndlessAdapter calls cacheInBackground on the main thread
		// and waits for onDataReady, so the loading itself is left to the LoadAlbumsTask it
		// starts.
		mAdapter.setRunInBackground(false);

		mListView.getRefreshableView().setAdapter(mAdapter);
		
		final GestureDetector gestureDetector = new GestureDetector(getActivity(),
				new SwipeGestureDetector() {
			
					@Override
					public Context getContext() {
						return getActivity();
					}
			
					@Override
					public void onItemClickListener(ListAdapter adapter, int position) {
						
						// Gesture positions are one ahead of the list index and are decremented
						// first, e.g. position 3 opens mAlbumsList.get(2); refresh then redraws
						// the list.
						mAdapterListener.OnAlbumItemClick(mAlbumsList.get(--position), mUser);
						refresh();
					}
				
		@Override
		public void getSwipeItem(boolean isRight, int position) {
				
			// Same shift as for clicks: a swipe on position 3 reveals the delete button of the
			// album at index 2.
			mAlbumsAdapter.showDeleteButton(--position);
			refresh();
		}
		
		@Override
		public ListView getListView() {
			return (ListView) mListView.getRefreshableView();
		}
		
		@Override
		public void onItemLongClickListener(ListAdapter adapter, int position) {
		}
});
		
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
		 public boolean onTouch(View v, MotionEvent event) {
		  return gestureDetector.onTouchEvent(event);
		 }
		};
		
		mListView.getRefreshableView().setOnTouchListener(gestureListener);
		
		return view;
	}

	public void refresh() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mListView != null) {
			mListView.onRefreshComplete();
		}
	}
	
	/**
	 * Removes only the first album whose albumId matches, then redraws; with no match the list is
	 * unchanged.
	 */
	public void refreshAfterDelete(Album obj) {
		if (mAlbumsList != null) {
			for(int i = 0 ; i < mAlbumsList.size(); i++) {
				Album _obj = mAlbumsList.get(i);
				if (_obj.albumId == obj.albumId) {
					mAlbumsList.remove(i);
					break;
				}
			}
			refresh();
		}
	}
	
	/**
	 * Replaces the first album with a matching albumId by one rebuilt from a rewound Parcel; with
	 * no match the list is unchanged.
	 */
	public void refreshAfterUpdate(Album obj) {
		if (mAlbumsList != null) {
			for(int i = 0 ; i < mAlbumsList.size(); i++) {
				Album _obj = mAlbumsList.get(i);
				if (_obj.albumId == obj.albumId) {
		            final Parcel parcel = Parcel.obtain();
		            obj.writeToParcel(parcel, 0);
		            parcel.setDataPosition(0);
					mAlbumsList.set(i, Album.CREATOR.createFromParcel(parcel));
					parcel.recycle();
					break;
				}
			}
			refresh();
		}
	}
	
	/**
	 * A null album is ignored; otherwise it is appended after all loaded albums.
	 */
	public void refreshAfterAdd(Album obj) {
		if (obj != null) {
			if (mAlbumsList == null) mAlbumsList = new ArrayList<Album>();
			mAlbumsList.add(obj);
			refresh();
		}
	}
	
	private void showErrorDialog(String to) {
		mResultDialog = InfoDialog.newInstance(R.layout.dialog_info, to,
				getActivity().getString(R.string.report_close), null,
				new InfoDialog.OnDialogClickListener() {

					@Override
					public void OnCancelClick() {
					}

					@Override
					public void OnButtonNegativeClick() {
						mResultDialog.dismiss();
						mResultDialog = null;
					}

					@Override
					public void OnButtonPositiveClick(String text) {
					}
				});
		mResultDialog.show(getActivity().getSupportFragmentManager(),
				"errorDialog");
	}

	public AdapterView.OnItemClickListener mAlbumClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			// Unlike the gesture path, the position is used as the index unchanged; any exception
			// from the lookup or the host is printed and the click dropped.
			if (position >= 0) {
				try {
					mAdapterListener.OnAlbumItemClick(mAlbumsList
							.get(position), mUser);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private interface IItemsReadyListener {
		public void onItemsReady(ArrayList<Album> items);
	}
	
	/**
	 * Wraps AlbumsAdapter and adds a pending row at the end of the list; that row shows the
	 * loading view, and its appearance triggers cacheInBackground.
	 */
	class AlbumsEndlessAdapter extends EndlessAdapter implements IItemsReadyListener {
    	
		private ArrayList<Album> data = null;
		private View mProgress;
		public boolean hasMoreData = true;
		// True while a reload runs, so the pending row starts no second one.
		private boolean mReloading = false;

		public AlbumsEndlessAdapter(AlbumsAdapter wrapped, ArrayList<Album> array) {
			super(wrapped);
			data = array;
        
		}

		@Override
		public void onItemsReady(ArrayList<Album> list) {
			// The whole album list arrives in one load, so hasMoreData goes false here and the
			// next cacheInBackground returns false, which removes the pending row; onDataReady
			// tells EndlessAdapter the pending work is done.
			mReloading = false;
			hasMoreData = false;
			if (mProgress != null) {
                mProgress.setVisibility(View.GONE);
            }
			
			mAlbumsList.addAll(list);
			mAdapter.onDataReady();
		}
	
		@Override
		protected View getPendingView(final ViewGroup parent) {
			// The loading view is kept in mProgress so cacheInBackground and onItemsReady can hide
			// it.
			mProgress = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.frame_loading_view, null);

			return mProgress;
		}

		@Override
		protected void appendCachedData() {
		}

		@Override
		protected boolean cacheInBackground() {

			// During a pull-to-refresh load, returning true keeps the pending row without starting
			// a second task.
			if (mReloading)
				return true;
			// The return value tells EndlessAdapter whether more rows may come. When offline, no
			// task starts and false is returned.
			if (hasMoreData) {
				if (ConnectionDetector
						.isConnectingToInternet(getActivity())) {
					mLoadAlbumsTask = new LoadAlbumsTask(this);
		            mLoadAlbumsTask.execute();
				} else {
					mProgress.setVisibility(View.GONE);
					return false;
				}
			} else {
				mProgress.setVisibility(View.GONE);
			}
			return hasMoreData;
		}
	}

	public class LoadAlbumsTask extends AsyncTask<Integer, Void, String> {

    	public static final String STATUS_SUCCESS = "success";
    	public static final String STATUS_ERROR = "error";

    	private String mErrorMessage;
    	
        private IItemsReadyListener listener;
        /**
         * mList starts empty for each task and is what onItemsReady receives in onPostExecute.
         */
        private ArrayList<Album> mList;

        public LoadAlbumsTask(IItemsReadyListener listener) {
        	this.listener = listener;
        	mErrorMessage = null;
        	mList = new ArrayList<Album>();
        }

        /**
         * AsyncTask skips onPostExecute for a cancelled task, so onItemsReady is not called; the
         * mLoadCancelled flag set in onPause lets onResume start a fresh task.
         */
        protected void onCancelled() {
    	   super.onCancelled();
        }

        @Override
        protected String doInBackground(Integer... args) {
			// Integer.MIN_VALUE is sent as the user id when no user has been set.
			int userId = Integer.MIN_VALUE;
			if (mUser != null)
				userId = mUser.userId;
        	String resultJson = null;
            try {
                final RequestExecuter request = new RequestExecuter(getActivity());
                resultJson = request.loadAlbums(userId, mList);
                
                JSONObject object = new JSONObject(resultJson);
                final String status = object.getString("status");
                // A non-success status takes the first entry of "errors" as the message; with an
                // empty array the message stays null and the load counts as a success, and a
                // missing "errors" key throws into the catch below.
                if (!status.equals(STATUS_SUCCESS)) {
                    // Report error;
                	JSONArray errors = object.getJSONArray("errors");
                	if (errors!= null && errors.length() > 0) {
                		mErrorMessage = errors.getString(0);
                	}
                }
              
            } catch (final Exception e) {
                // Any exception, from the network or from JSON parsing, returns an error message.
                // onPostExecute then delivers whatever mList holds at that point.
                mErrorMessage = "Unable to load albums";
                return mErrorMessage;
            }
            
            return mErrorMessage; // return error message or null (null means no error)
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // Both branches pass mList to the listener so the pending row is always resolved, and
            // both call onRefreshComplete.
            if (result != null) {
                showErrorDialog(result);
                listener.onItemsReady(mList);
                mListView.onRefreshComplete();
            } else {
            	listener.onItemsReady(mList);
            	if (mAdapter != null) {
            		mAdapter.notifyDataSetChanged();
            	}
            	mListView.onRefreshComplete();
            }
           
        }

    }
	

	
}
