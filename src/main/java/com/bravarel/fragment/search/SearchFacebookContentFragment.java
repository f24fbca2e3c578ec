/*
 * Pages come through UsersEndlessAdapter: its cacheInBackground starts a LoadUsersTask with the
 * current list size as offset, and the task's onPostExecute feeds the page to onItemsReady, which
 * appends it to mUserList. The static MAX_LIMIT is then raised so the next scroll asks for another
 * page. With no connection the load is only flagged in mLoadPending, and retryLoad resumes it on
 * onResume or on a connectivity broadcast. Follow and invite clicks from FriendsAdapter run
 * FollowTask or InviteTask (invite after a message dialog), and each result passes through
 * refresh(Friend), which puts a copy of the friend into the list. onPause unregisters the receiver
 * and cancels the running tasks.
 */
package com.bravarel.fragment.search;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.bravarel.activity.MainActivity;
import com.bravarel.adapter.FriendsAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.home.HomeFooterFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Friend;
import com.bravarel.utils.ConnectionDetector;
import com.bravarel.view.InfoDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists Facebook friends page by page through an EndlessAdapter and handles follow, unfollow and
 * invite. The following and requested id lists of BravaRelApplication.currentUser are updated to
 * match each server answer.
 */
public class SearchFacebookContentFragment extends Fragment implements FriendsAdapter.OnActionFriendsAdapterListener, InfoDialog.OnDialogClickListener {

    public final static String TAG = SearchTwitterContentFragment.class.getName();

    /**
     * Request code that onActivityResult expects for a profile screen returning an edited friend
     * under the "user" extra.
     */
    public static final int RESULT_PROFILE = 1;

    /**
     * Page size sent as the limit of every LoadUsersTask.
     */
    public static final int MAX_REQUEST = 20;
    /**
     * Static, so it is shared by all instances and outlives one. It starts at 20 and after each
     * successful page becomes list size + 21. For example, a first page of 20 sets it to 41, so a
     * count of 20 is still below it and the next load runs.
     */
    public static int MAX_LIMIT = MAX_REQUEST;
    private ArrayList<Friend> mUserList;
    private FriendsAdapter mAdapter;
    private ListView mListView;

    private UsersEndlessAdapter mUsersEndlessAdapter;
    private LoadUsersTask mLoadUsersTask;
    private FollowTask mFollowTask;
    private InviteTask mInviteTask;
    private Friend mCurrentInvitedFriend;
    private InfoDialog mDialog;
    private InfoDialog mInfoDialog;
    /**
     * True when a page could not be requested because the device was offline, or when onPause cut
     * a load short; retryLoad clears it.
     */
    private boolean mLoadPending;
    /**
     * Registered only between onResume and onPause. Any connectivity broadcast that finds a
     * connection calls retryLoad, which does nothing unless a load is pending.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectionDetector.isConnectingToInternet(context)) {
                retryLoad();
            }
        }
    };

    /**
     * mUsersEndlessAdapter is null until onCreateView, so a pending flag set earlier waits for a
     * later call. onDataReady lets the EndlessAdapter resume appending.
     */
    private void retryLoad() {
        if (mLoadPending && mUsersEndlessAdapter != null) {
            mLoadPending = false;
            mUsersEndlessAdapter.onDataReady();
        }
    }

    static public final SearchFacebookContentFragment newInstance() {
        SearchFacebookContentFragment fr = new SearchFacebookContentFragment();
        return fr;
    }

    public void setData(Intent intent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause. The retryLoad call picks up a
        // page that the last pause interrupted.
        getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        retryLoad();
    }

    /**
     * Cancelling stops onPostExecute from running, so no dialog arrives after the pause. A page
     * cut short is requested again on resume, and a follow answer still updates the lists.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mConnectivityReceiver);
        if (mLoadUsersTask != null) {
            // A task that has not FINISHED never delivered its page, so the page is flagged to be
            // requested again on resume.
            if (mLoadUsersTask.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadPending = true;
            }
            // A cancelled task skips onPostExecute, so onItemsReady is not called for the
            // interrupted page.
            mLoadUsersTask.cancel(true);
            mLoadUsersTask = null;
        }
        if (mFollowTask != null) {
            // cancel(false) lets the request run to its end, and the result then arrives in
            // FollowTask.onCancelled instead of onPostExecute.
            mFollowTask.cancel(false);
            mFollowTask = null;
        }
        if (mInviteTask != null) {
            // The invite's onPostExecute is skipped, so the friend is not marked invited and the
            // adapter gets no inviteTaskReady for it.
            mInviteTask.cancel(true);
            mInviteTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list and FriendsAdapter are built once here. onCreateView wraps them in a new
        // endless adapter each time, so loaded rows survive view re-creation.
        mUserList = new ArrayList<Friend>();
        mAdapter = new FriendsAdapter(getActivity(), this, mUserList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_content_search_social, container, false);

        mListView = (ListView) view.findViewById(R.id.listview_users);

        if (mUserList == null) {
            mUserList = new ArrayList<Friend>();
        }

        mUsersEndlessAdapter = new UsersEndlessAdapter(mAdapter, mUserList);
        // With background running off, the EndlessAdapter calls cacheInBackground on the main
        // thread. That method only starts an AsyncTask and returns, and the rows arrive later
        // through onItemsReady.
        mUsersEndlessAdapter.setRunInBackground(false);
        mListView.setAdapter(mUsersEndlessAdapter);

        return view;
    }

    public void refresh() {
    }

    /**
     * Since && binds tighter than ||, an entry matches when both existingUserIDs are positive and
     * equal, or when the uids are equal. For example, ids 0 and 0 with uid "a" on both sides match
     * through the uid. Only the first match is replaced, with a copy built by a parcel round trip.
     * A null user skips the search but still notifies the adapter.
     */
    public void refresh(Friend user) {
        if (user != null) {
            int count = mUserList.size();
            for (int i = 0; i < count; ++i) {
                Friend local_user = mUserList.get(i);
                if (local_user.existingUserID > 0 && user.existingUserID > 0
                        && local_user.existingUserID == user.existingUserID || local_user.uid.equals(user.uid)) {
                    Parcel parcel = Parcel.obtain();
                    user.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    mUserList.set(i, Friend.CREATOR.createFromParcel(parcel));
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
            // Other request codes fall through unhandled; a cancelled result or missing data
            // leaves the list as it is.
            case RESULT_PROFILE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Friend user = data.getParcelableExtra("user");
                    refresh(user);
                }
                break;
        }
    }

    /**
     * The dialog is kept in mInfoDialog so its close button can dismiss it; a later error replaces
     * the reference. Cancelling runs the same path as the close button.
     */
    private void showErrorDialog(String message) {
        mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, message, getActivity().getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
            @Override
            public void OnButtonNegativeClick() {
                if (mInfoDialog != null) {
                    mInfoDialog.dismiss();
                    mInfoDialog = null;
                }
            }

            @Override
            public void OnButtonPositiveClick(String result) {

            }

            @Override
            public void OnCancelClick() {
                OnButtonNegativeClick();
            }
        });
        mInfoDialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
    }

    /**
     * The back caption and the friend's screen name become the header texts of the profile screen,
     * and user_id carries existingUserID.
     */
    @Override
    public void OnProfileClick(Friend user) {
        Intent intentData = new Intent();
        intentData.putExtra("btn_back_caption", "Facebook Friends");
        intentData.putExtra("header_caption", user.screenName);
        intentData.putExtra("user_id", user.existingUserID);
        ((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, MainActivity.DETAILS_USER_PROFILE, intentData);
    }

    @Override
    public void OnFollowClick(Friend user, boolean isFollow) {
        if (user != null) {
            // The flag is set before the request starts and cleared in onFollowRequestReady. A
            // second click overwrites mFollowTask, so onPause cancels only the latest task.
            user.isFollowInProcess = true;
            mFollowTask = new FollowTask(user, isFollow);
            mFollowTask.execute();
        }
    }

    @Override
    public void onFollowRequestReady(Friend user) {
        user.isFollowInProcess = false;
        refresh(user);
    }

    @Override
    public void OnInviteClick(Friend user) {
        // The friend is copied through a parcel so the invite flow works on its own object. The
        // copy is what InviteTask marks as invited, and refresh(Friend) later swaps it into the
        // list by id or uid.
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        mCurrentInvitedFriend = Friend.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        showDialog();
    }

    @Override
    public void onInviteRequestReady(Friend user) {
        Log.e(TAG, "Invite onInviteRequestReady");
        user.isFollowInProcess = false;
        refresh(user);
    }

    ////////////////// Internal interfaces

    public interface IItemsReadyListener {
        public void onItemsReady(ArrayList<Friend> items);
    }


    ////////////////// Internal classes


    public class FollowTask extends AsyncTask<Void, String, Integer> implements DialogInterface.OnCancelListener {
        /**
         * The same Friend object that OnFollowClick received; the result changes its isFollowed
         * and then passes it to refresh.
         */
        private Friend user;
        private boolean isFollow;

        public FollowTask(Friend u, boolean isFollow) {
            user = u;
            this.isFollow = isFollow;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }

        @Override
        protected void onCancelled(Integer result) {
            // A known answer still updates the lists; no dialog is shown while paused.
            if (result != null && result >= 0 && result <= 2) {
                onPostExecute(result);
            } else {
                // A null or unknown result refreshes the row and hands the friend back to the
                // adapter, without the error dialog that onPostExecute would show.
                refresh(user);
                if (mAdapter != null) {
                    mAdapter.followTaskReady(user);
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            Integer result = null;
            try {
                // Any exception leaves result null, which onPostExecute treats as an error.
                RequestExecuter requestExecuter = new RequestExecuter(getActivity());
                if (isFollow) {
                    result = requestExecuter.follow(user.existingUserID);
                } else {
                    result = requestExecuter.unfollow(user.existingUserID);
                }
            } catch (Exception e) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // 0: done, 1: request pending, 2: unfollowed; anything else is an error
            if (result != null && result == 0) {
                // Code 0 on an unfollow drops the id from followingIds.
                if (!isFollow) {
                    int count = BravaRelApplication.currentUser.followingIds.size();
                    for (int i = 0; i < count; ++i) {
                        // Only the first equal id is removed. The loop then stops, because removal
                        // shifts later items and count is no longer the size.
                        if (BravaRelApplication.currentUser.followingIds.get(i) == user.existingUserID) {
                            BravaRelApplication.currentUser.followingIds.remove(i);
                            break;
                        }
                    }
                    user.isFollowed = false;
                } else {
                    // The id is appended without checking whether it is already there, so repeated
                    // follows can store it twice.
                    BravaRelApplication.currentUser.followingIds.add(user.existingUserID);
                    user.isFollowed = true;
                }
            } else if (result != null && result == 1) {
                // Code 1 records a pending request and leaves isFollowed unchanged.
                BravaRelApplication.currentUser.requestedIds.add(user.existingUserID);
            } else if (result != null && result == 2) {
                // Code 2 clears the user from both followingIds and requestedIds, removing the
                // first match in each.
                int count = BravaRelApplication.currentUser.followingIds.size();
                for (int i = 0; i < count; ++i) {
                    if (BravaRelApplication.currentUser.followingIds.get(i) == user.existingUserID) {
                        BravaRelApplication.currentUser.followingIds.remove(i);
                        break;
                    }
                }
                count = BravaRelApplication.currentUser.requestedIds.size();
                for (int i = 0; i < count; ++i) {
                    if (BravaRelApplication.currentUser.requestedIds.get(i) == user.existingUserID) {
                        BravaRelApplication.currentUser.requestedIds.remove(i);
                        break;
                    }
                }
                user.isFollowed = false;
            } else {
                showErrorDialog(getActivity().getString(R.string.error_follow));
            }
            // Runs for every result, including errors, so the row is redrawn and the adapter gets
            // the friend back through followTaskReady.
            refresh(user);
            if (mAdapter != null) {
                mAdapter.followTaskReady(user);
            }
        }
    }

    /**
     * Wraps FriendsAdapter and also receives pages as the IItemsReadyListener of each
     * LoadUsersTask.
     */
    class UsersEndlessAdapter extends EndlessAdapter implements IItemsReadyListener {

        private View mProgress;
        /**
         * Cleared by an empty page, or when the count is not below MAX_LIMIT. cacheInBackground
         * returns it to tell the EndlessAdapter whether to keep asking.
         */
        public boolean hasMoreData = true;
        /**
         * The same list object as mUserList, so data.size() is the offset of the next page.
         */
        private ArrayList<Friend> data;

        public UsersEndlessAdapter(FriendsAdapter usersAdapter, ArrayList<Friend> array) {
            super(usersAdapter);
            data = array;
        }

        public void hideProgress() {
            mProgress.setVisibility(View.GONE);
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // Each call inflates a new loading view and keeps the latest one, which onItemsReady
            // and cacheInBackground show or hide.
            mProgress = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frame_loading_view, null);
            return mProgress;
        }

        @Override
        public void onItemsReady(ArrayList<Friend> data) {
            // A page of 20 is appended and onDataReady asks for the next step. A null or empty
            // page, including one after an error, sets hasMoreData to false and ends paging.
            if (data != null && data.size() != 0) {
                hasMoreData = true;
                if (mProgress == null) {
                    mProgress = LayoutInflater.from(mListView.getContext()).inflate(R.layout.frame_loading_view, null);
                }
                mProgress.setVisibility(View.VISIBLE);
                mUserList.addAll(data);
                mUsersEndlessAdapter.onDataReady();
            } else {
                hasMoreData = false;
                mProgress.setVisibility(View.GONE);
            }
        }

        @Override
        protected boolean cacheInBackground() {

            // The first call has count 0, below 20, so it loads offset 0 with limit 20. It returns
            // true while the task runs, and the rows come later through onItemsReady.
            if (getWrappedAdapter().getCount() < MAX_LIMIT && hasMoreData) {
                if (ConnectionDetector.isConnectingToInternet(getActivity())) {
                    mLoadUsersTask = new LoadUsersTask(data.size(), MAX_REQUEST, this);
                    mLoadUsersTask.execute();
                } else {
                    // Nothing is requested and hasMoreData stays true; retryLoad starts again when
                    // a connection returns or the fragment resumes.
                    mLoadPending = true;
                }
            } else {
                mProgress.setVisibility(View.GONE);
                hasMoreData = false;
            }
            return hasMoreData;
        }

        @Override
        protected void appendCachedData() {}
    }

    public class LoadUsersTask extends AsyncTask<Void, Void, ArrayList<Friend>> {

        public static final String STATUS_SUCCESS = "success";
        public static final String STATUS_ERROR = "error";

        private ArrayList<Friend> mList;
        private int mOffset;
        private int mLimit;
        private IItemsReadyListener mListener;
        private String mErrorMessage;
        private boolean mFailed;

        public LoadUsersTask(int offset, int limit, IItemsReadyListener listener) {
            mList = new ArrayList<Friend>();
            mOffset = offset;
            mLimit = limit;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected ArrayList<Friend> doInBackground(Void... arg0) {
            try {
                RequestExecuter requestExecuter = new RequestExecuter(getActivity());
                // mList is handed to findFriendsFacebook and is what the task returns as the page.
                // A status other than "success" takes the first entry of "errors" as the message.
                String response = requestExecuter.findFriendsFacebook(mOffset, mLimit, mList);
                JSONObject json = new JSONObject(response);
                // A missing "status" or "errors" key throws, which lands in the catch and sets
                // mFailed.
                if (!json.getString("status").equals(STATUS_SUCCESS)) {
                    JSONArray errors = json.getJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        mErrorMessage = errors.getString(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mFailed = true;
            }
            return mList;
        }

        @Override
        protected void onPostExecute(ArrayList<Friend> list) {
            super.onPostExecute(list);
            // A failure without a server message gets the generic error_occurred text.
            if (mErrorMessage == null && mFailed) {
                mErrorMessage = getActivity().getString(R.string.error_occurred);
            }
            if (mErrorMessage != null) {
                // Even on error the list goes to onItemsReady, so an empty list ends paging, but
                // MAX_LIMIT is not raised.
                mListener.onItemsReady(list);
                showErrorDialog(mErrorMessage);
            } else {
                // fill the adapter
                if (list != null) {
                    mListener.onItemsReady(list);
                    mUsersEndlessAdapter.notifyDataSetChanged();
                }
                // For example, 20 rows after the first page gives 20 + 20 + 1 = 41.
                MAX_LIMIT = mUserList.size() + MAX_REQUEST + 1;
            }
        }
    }

    private void showDialog() {
        String defaultMessage = getActivity().getString(R.string.invite_text);
        // This fragment is the dialog's listener, so its buttons come back to
        // OnButtonNegativeClick, OnButtonPositiveClick and OnCancelClick.
        mDialog = InfoDialog.newInstance(R.layout.dialog_invite, "Message", defaultMessage, getActivity().getString(R.string.report_cancel), getActivity().getString(R.string.report_send), this);
        mDialog.show(getActivity().getSupportFragmentManager(), "Invite");
    }

    @Override
    public void OnButtonNegativeClick() {
        Log.e(TAG, "Invite OnButtonNegativeClick");
        // Hands the copied friend back to the adapter so its invite state ends, then forgets the
        // copy and closes the dialog.
        if (mAdapter != null) {
            mAdapter.inviteTaskReady(mCurrentInvitedFriend);
        }
        mCurrentInvitedFriend = null;
        if (mDialog != null) {
            mDialog.hideSoftKeyboard(getActivity());
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void OnButtonPositiveClick(String result) {
        // A null message counts as an error: the error dialog shows and the invite state is
        // released. Otherwise InviteTask sends the message with type "facebook" to the friend's
        // uid.
        if (result == null) {
            showErrorDialog(getActivity().getString(R.string.invite_error_message));
            if (mAdapter != null) {
                mAdapter.inviteTaskReady(mCurrentInvitedFriend);
            }
            mCurrentInvitedFriend = null;
        } else {
            mInviteTask = new InviteTask(mCurrentInvitedFriend, "facebook", mCurrentInvitedFriend.uid, result);
            mInviteTask.execute();
        }
        // The invite dialog closes on both branches; mCurrentInvitedFriend stays set while the
        // task runs.
        if (mDialog != null) {
            mDialog.hideSoftKeyboard(getActivity());
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void OnCancelClick() {
        OnButtonNegativeClick();
    }

    public class InviteTask extends AsyncTask<Void, String, String> implements DialogInterface.OnCancelListener {
        public static final String STATUS_SUCCESS = "success";
        public static final String STATUS_ERROR = "error";

        private String mErrorMessage;
        private Friend user;
        private String type;
        private String uid;
        private String message;

        public InviteTask(Friend u, String type, String uid, String message) {
            user = u;
            this.type = type;
            this.uid = uid;
            this.message = message;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result = null;
            try {
                RequestExecuter requestExecuter = new RequestExecuter(getActivity());
                // Any exception leaves result null. Parsing null in onPostExecute then throws and
                // reaches the generic error branch.
                result = requestExecuter.inviteFriend(type, uid, message);
            } catch (Exception e) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject json = new JSONObject(result);
                // A failed status with an empty "errors" array shows no dialog and leaves
                // isInvited false.
                if (!json.getString("status").equals(STATUS_SUCCESS)) {
                    JSONArray errors = json.getJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        mErrorMessage = errors.getString(0);
                        showErrorDialog(mErrorMessage);
                    }
                } else {
                    // Only success marks the copy invited; refresh then swaps it into the list.
                    user.isInvited = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mErrorMessage = getActivity().getString(R.string.error_occurred);
                showErrorDialog(mErrorMessage);
            }
            // Runs after success, failure and parse errors alike, so the row is always redrawn and
            // the adapter gets inviteTaskReady.
            refresh(user);
            if (mAdapter != null) {
                mAdapter.inviteTaskReady(user);
            }
        }
    }
}
