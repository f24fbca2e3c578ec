/*
 * Searches users by a typed query and shows the results in a list that loads more pages as the
 * user scrolls. Pressing the search key stores the query, clears the shared result list and
 * installs fresh adapters. The endless wrapper then calls cacheInBackground, which starts a
 * LoadUsersTask for the next page. The task's rows flow back through onItemsReady into mUserList
 * and onDataReady. The static MAX_LIMIT is raised after each successful page, onPause cancels an
 * unfinished task so onResume can ask for that page again, and a profile returned through
 * onActivityResult replaces the matching row.
 */
package com.bravarel.fragment.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.bravarel.activity.FriendListActivity;
import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.FriendsListAdapter;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.User;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFriendsContentFragment extends Fragment implements FriendsListAdapter.OnActionFriendsListAdapterListener
{
    public interface IItemsReadyListener {
        void onItemsReady(ArrayList<User> items);
    }

    /**
     * Wraps the FriendsListAdapter and fetches pages on demand; data is the same list the fragment
     * keeps in mUserList, so its size is the offset of the next page.
     */
    class UsersEndlessAdapter extends EndlessAdapter implements IItemsReadyListener
    {
        private ArrayList<User> data;
        /**
         * The loading row, inflated by getPendingView or lazily by onItemsReady; it is hidden once
         * a page comes back empty or the cap is reached.
         */
        private View mProgress;

        public void hideProgress() {
            mProgress.setVisibility(View.GONE);
        }
        public UsersEndlessAdapter(FriendsListAdapter usersAdapter, ArrayList<User> array) {
            super(usersAdapter);
            this.data = array;
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            mProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_loading_view, null);
            return mProgress;
        }

        /**
         * Called from LoadUsersTask on the UI thread. A non-empty page is appended to mUserList
         * and the fragment's current endless adapter is told the data is ready. A null or empty
         * page only hides the loading row and does not call onDataReady, so no further page is
         * requested from here.
         */
        @Override
        public void onItemsReady(ArrayList<User> data) {
            if (data != null && data.size() != 0) {
                // The row may not exist yet if the wrapper has not asked for its pending view.
                if (mProgress == null) {
                    mProgress = LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
                }
                mProgress.setVisibility(View.VISIBLE);
                mUserList.addAll(data);
                mUsersEndlessAdapter.onDataReady();
            } else {
                mProgress.setVisibility(View.GONE);
            }
        }

        @Override
        protected boolean cacheInBackground() {
            // Pages are requested while the wrapped count is under MAX_LIMIT. Example: at start
            // the count is 0 and the cap is 36, so 36 rows are asked for at offset 0; after 36
            // rows arrive the cap becomes 36+36+1 = 73, so the next call, with a count of 36, asks
            // for offset 36.
            if (getWrappedAdapter().getCount() < MAX_LIMIT) {
            	// Offline, nothing is started and false is returned with the loading row left as
            	// it is.
            	if (ConnectionDetector.isConnectingToInternet(getActivity())) {
                    // The request runs in an AsyncTask; its rows arrive later through onItemsReady
                    // rather than through appendCachedData, which is empty.
                    mLoadUsersTask = new LoadUsersTask(mQuery, data.size(), MAX_REQUEST, this);
                    mLoadUsersTask.execute();
                    return true;
            	}
            } else {
                mProgress.setVisibility(View.GONE);
            }
            return false;
        }

        @Override
        protected void appendCachedData() {
        }
    }

    public static final String TAG = SearchFriendsContentFragment.class.getName();
    /**
     * Page size of every request.
     */
    public static final int MAX_REQUEST = 36;
    /**
     * Row cap checked by cacheInBackground; being static, it is shared by all instances and keeps
     * the value left by an earlier search.
     */
    public static int MAX_LIMIT = MAX_REQUEST;

    /**
     * Request code matched in onActivityResult.
     */
    public static final int RESULT_PROFILE = 1;

    /**
     * Result rows, shared by reference with the list adapter and the endless wrapper; a new search
     * clears it in place rather than replacing it.
     */
    private ArrayList<User> mUserList;

    private FriendsListAdapter mAdapter;
    private ListView mListView;

    private EditText mSearchText;
    private UsersEndlessAdapter mUsersEndlessAdapter;
    private LoadUsersTask mLoadUsersTask;
    private InfoDialog mInfoDialog;
    private String mQuery;
    /**
     * Set by onPause when it cancels an unfinished task, so onResume knows to request the page
     * again.
     */
    private boolean mLoadCancelled;

    public static final SearchFriendsContentFragment newInstance() {
        SearchFriendsContentFragment f = new SearchFriendsContentFragment();
        return f;
    }
    public SearchFriendsContentFragment() {}

    public void setData(Intent data) {}

    @Override
    public void onResume() {
        super.onResume();
        // A stored query is put back into an empty search field; with no query, leftover text is
        // cleared.
        if (mQuery != null && !TextUtils.isEmpty(mQuery)) {
            if (mSearchText != null && mSearchText.getText().toString().isEmpty()) {
                mSearchText.setText(mQuery);
            }
        } else if (mSearchText != null && !mSearchText.getText().toString().isEmpty() && mSearchText.length() > 0) {
            TextKeyListener.clear(mSearchText.getText());
        }
        // A page load cut short by onPause is requested again.
        if (mLoadCancelled && mUsersEndlessAdapter != null) {
            mLoadCancelled = false;
            mUsersEndlessAdapter.onDataReady();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        hideSoftKeyboard();
        // Only an unfinished task sets mLoadCancelled; a finished one is just dropped.
        if (mLoadUsersTask != null) {
            if (mLoadUsersTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadCancelled = true;
            }
            mLoadUsersTask.cancel(true);
            mLoadUsersTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.work_content_search_users, container, false);
        mListView = (ListView) rootView.findViewById(R.id.listview_users);
        mSearchText = (EditText) rootView.findViewById(R.id.tvSearch);
        mSearchText.setCursorVisible(true);
        mSearchText.setFocusable(true);
        mSearchText.setFocusableInTouchMode(true);
        // With no results to show, focus goes to the search field and the keyboard is raised. The
        // post defers this until after onCreateView returns, so the clearFocus and
        // hideSoftKeyboard calls below run first and do not undo it.
        if (mUserList == null || mUserList.size() == 0) {
            mSearchText.requestFocus();
            mSearchText.post( new Runnable(){
                public void run() {
                    mSearchText.requestFocusFromTouch();
                    showSoftKeyboard();
                }
            });
        }
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; an empty field starts nothing but
                // still hides the keyboard and consumes the action, while other actions return
                // false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    if (!mSearchText.getText().toString().isEmpty()) {
                        // A page still loading for the previous query is cancelled so it does not
                        // deliver rows into the cleared list.
                        if (mLoadUsersTask != null) {
                            mLoadUsersTask.cancel(true);
                            mLoadUsersTask = null;
                        }
                        mQuery = mSearchText.getText().toString();
                        if (mUserList == null) {
                            mUserList = new ArrayList<User>();
                        } else {
                            mUserList.clear();
                        }
                        mAdapter = new FriendsListAdapter(getActivity(), SearchFriendsContentFragment.this, mUserList);
                        // The new wrapper starts empty, so its first page is requested through
                        // cacheInBackground with offset 0.
                        mUsersEndlessAdapter = new UsersEndlessAdapter(mAdapter, mUserList);
                        mUsersEndlessAdapter.setRunInBackground(false);
                        mListView.setAdapter(mUsersEndlessAdapter);
                    }
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
        mSearchText.clearFocus();
        // First creation makes only the list adapter, leaving the view without one, so the block
        // below installs the endless wrapper.
        if (mUserList == null) {
            mUserList = new ArrayList<User>();
            mAdapter = new FriendsListAdapter(getActivity(), this, mUserList);
        } else {
            // The view is rebuilt while the fragment kept its rows, so new adapters wrap the same
            // rows and the host, cast to MainActivity, is given the stored query.
            mAdapter = new FriendsListAdapter(getActivity(), this, mUserList);
            mUsersEndlessAdapter = new UsersEndlessAdapter(mAdapter, mUserList);
            mUsersEndlessAdapter.setRunInBackground(false);
            mListView.setAdapter(mUsersEndlessAdapter);
            if (mQuery != null) {
                ((MainActivity) getActivity()).searchUsers(mQuery);
            }
        }
        // When the branch above set no adapter, the view gets an empty list and new adapters.
        if (mListView.getAdapter() == null) {
            if (mUserList == null) {
                mUserList = new ArrayList<User>();
            } else {
                mUserList.clear();
            }
            mAdapter = new FriendsListAdapter(getActivity(), this, mUserList);
            mUsersEndlessAdapter = new UsersEndlessAdapter(mAdapter, mUserList);
            mUsersEndlessAdapter.setRunInBackground(false);
            mListView.setAdapter(mUsersEndlessAdapter);
        }
        hideSoftKeyboard();
        return rootView;
    }

    /**
     * Needs the fragment attached and the view from onCreateView, since it uses getActivity and
     * mSearchText's window token.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    public void showSoftKeyboard() {
        if (mSearchText != null) {
            InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Called after each successful page; it has no body.
     */
    public void refresh() {
    }

    /**
     * Fetches one page of search results off the UI thread and hands it to an IItemsReadyListener,
     * or shows an error dialog instead.
     */
    public class LoadUsersTask extends AsyncTask<Void, Void, ArrayList<User>>
    {
        public static final String STATUS_SUCCESS = "success";
        public static final String STATUS_ERROR = "error";

        private IItemsReadyListener mListener;
        private int mOffset;
        private int mLimit;
        private String mQuery;
        /**
         * Handed to searchFriends and returned as the result, so it holds whatever rows that call
         * put into it.
         */
        private ArrayList<User> mList = new ArrayList<User>();
        private String mErrorMessage;          
        /**
         * Set when any exception is thrown in doInBackground.
         */
        private boolean mFailed;

        public LoadUsersTask(String query, int offset, int limit, IItemsReadyListener listener)
        {
            super();
            mOffset = offset;
            mLimit = limit;
            mQuery = query;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<User> doInBackground(Void... arg0)
        {
            try {
                RequestExecuter executer = new RequestExecuter(getActivity());
                String response = executer.searchFriends(mQuery, mOffset, mLimit, mList);
                JSONObject jobject = new JSONObject(response);
                // A status other than success takes the first entry of the errors array as the
                // message; getString and getJSONArray throw when their key is missing, which lands
                // in the catch below.
                String status = jobject.getString("status");
                if (!status.equals(STATUS_SUCCESS))
                {
                    JSONArray errorsArray = jobject.getJSONArray("errors");
                    if (errorsArray != null && errorsArray.length() > 0) {
                        mErrorMessage = errorsArray.getString(0);
                    }
                }
            } catch (Exception e) {
                // The list comes back as filled so far, possibly empty, and onPostExecute shows a
                // generic error.
                e.printStackTrace();
                mFailed = true;
            }
            return mList;
        }

        @Override
        protected void onPostExecute(ArrayList<User> result)
        {
            super.onPostExecute(result);
            // An error message, from the server or the generic one, wins: the dialog is shown, and
            // the rows are neither appended nor counted toward MAX_LIMIT.
            if (mFailed && mErrorMessage == null) {
                mErrorMessage = getString(R.string.error_occurred);
            }
            if (mErrorMessage != null) {
                showErrorDialog(mErrorMessage);
            } else {
                if (result != null) {
                    mListener.onItemsReady(result);
                    mUsersEndlessAdapter.notifyDataSetChanged();
                }
                // The cap is one more than a full page past the current total, e.g. 50 rows give
                // 50+36+1 = 87.
                MAX_LIMIT = mUserList.size()+MAX_REQUEST + 1;
                refresh();
            }
        }
    }

    /**
     * Replaces the row whose userId matches the given user, stopping at the first match; a null
     * user or no match only redraws the list.
     */
    public void refresh(User user) {
        if (user != null) {

            int count = mUserList.size();
            for (int i=0; i<count; i++) {
                User local_user = mUserList.get(i);
                if (local_user.userId == user.userId)
                {
                    // Replace the entry with a parcel copy of the updated user
                    Parcel parcel = Parcel.obtain();
                    user.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    mUserList.set(i, User.CREATOR.createFromParcel(parcel));
                    parcel.recycle();
                    break;
                }
            }
        }
        if (mUsersEndlessAdapter != null) {
            mUsersEndlessAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_PROFILE:
                // Only a successful result that carries data updates a row; other request codes
                // are ignored.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    User user = data.getParcelableExtra("user");
                    refresh(user);
                }
                break;
        }
    }
    /**
     * Adapter callback for a tapped profile; the host activity is cast to FriendListActivity.
     */
    @Override
    public void OnProfileClick(User user) {
        ((FriendListActivity)getActivity()).setUser(user);
    }
    /**
     * Shows the message in an InfoDialog with the close caption. Only the negative button acts,
     * dismissing the dialog and dropping the reference; dismissAllowingStateLoss lets that happen
     * even after the activity saved its state.
     */
    private void showErrorDialog(String message){
        mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message, getString(R.string.report_close), null,
                new InfoDialog.OnDialogClickListener() {
            @Override
            public void OnCancelClick() {
            }
            @Override
            public void OnButtonPositiveClick(String value) {
            }
            @Override
            public void OnButtonNegativeClick() {
                mInfoDialog.dismissAllowingStateLoss();
                mInfoDialog = null;
            }
        });
        mInfoDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
    }
}
