/*
 * Binds chat messages to two row layouts. A message whose userId matches the current application
 * user gets the right-hand layout, with a delete button and a sending spinner. Every other message
 * gets the left-hand layout, showing the conversation companion's name and avatar. getView picks
 * the layout for each message and reuses a recycled row only when its tag holds the matching
 * holder class. mDeletePosition is the shared state: showDeleteButton toggles it, getView reveals
 * the button only on that row, and a delete click passes the message to the listener and clears
 * it; the change appears only once the list rebinds its rows.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.activity.ProfileActivity;
import com.bravarel.app.ParseUtils;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.Conversation;
import com.bravarel.pojo.Message;
import com.bravarel.pojo.Profile;
import com.bravarel.view.ButtonAutoBg;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<Message> {

    private LayoutInflater mInflater;
    /**
     * Taken from the conversation's companion; it stays null when no conversation is given, and
     * left rows then fall back to an empty name, an empty avatar URL and a user id of
     * Integer.MIN_VALUE.
     */
    private Profile mRecipientProfile;
    private OnActionMessageAdapterListener mListener;

    private DisplayImageOptions mOptions;
    private ImageLoader mImageLoader;
    private ArrayList<Message> mMessageList;
    private Conversation mConversation;
    /**
     * Position whose delete button is visible, or Integer.MIN_VALUE for none; list positions are
     * never negative, so the sentinel cannot collide with a real row.
     */
    private int mDeletePosition = Integer.MIN_VALUE;
    private Context context;

    public MessageAdapter(Activity context, ArrayList<Message> items,
                          Conversation conversation, OnActionMessageAdapterListener listener) {

        // A resource id of 0 is enough because getView inflates its own layouts; the same list is
        // kept in mMessageList and backs the ArrayAdapter, so both see any change to it.
        super(context, 0, items);
        this.mListener = listener;
        this.mMessageList = items;
        this.mConversation = conversation;
        this.context = context;

        if (mConversation != null) {
            mRecipientProfile = mConversation.companionProfile;
        }

        mInflater = LayoutInflater.from(context);

        // Avatars are cached in memory and on disc and drawn with rounded corners of radius 6;
        // resetViewBeforeLoading blanks a recycled ImageView so the previous row's avatar is not
        // shown while the new one loads.
        mOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(6))
                .build();

        mImageLoader = BravaRelApplication.imageLoader;

    }

    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row is type 1, so with 5 messages position 4 is type 1 and positions 0 to
        // 3 are type 0; either type can hold a left or right layout, which is why getView still
        // checks the holder class before reusing a row.
        return position == getCount() - 1 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String userNameRight;
        String imageUrlRight;
        String userNameLeft;
        String imageUrlLeft;
        int userLeft;
        final Message message = mMessageList.get(position);
        // A message goes right only when a current user exists and its userId equals the message's
        // userId; with no current user, every message is drawn on the left.
        if (BravaRelApplication.currentUser != null
                && BravaRelApplication.currentUser.userId == message.userId) {
            userNameRight = BravaRelApplication.currentUser.username;
            imageUrlRight = BravaRelApplication.currentUser.profile.avatarURL;
            ViewHolderRight viewHolderRight;

            // A recycled row is reused only if its tag is a ViewHolderRight; otherwise the right
            // layout is inflated against the parent without attaching it, so the row gets list
            // layout params.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolderRight)) {
                viewHolderRight = new ViewHolderRight();
                convertView = mInflater.inflate(R.layout.item_list_message_right, parent, false);
                viewHolderRight.thumb = (ImageView) convertView.findViewById(R.id.avatar_thumb);
                viewHolderRight.name = (TextView) convertView.findViewById(R.id.user_name);
                viewHolderRight.time = (TextView) convertView.findViewById(R.id.message_time);
                viewHolderRight.description = (TextView) convertView
                        .findViewById(R.id.description);
                viewHolderRight.btnDelete = (ButtonAutoBg) convertView.findViewById(R.id.btn_delete);
                viewHolderRight.spinner = (ProgressBar) convertView
                        .findViewById(R.id.message_progress_bar);

                convertView.setTag(viewHolderRight);
            } else {
                viewHolderRight = (ViewHolderRight) convertView.getTag();
            }

            // An empty avatar URL skips the load, so the ImageView keeps whatever bitmap it
            // already showed.
            if (!TextUtils.isEmpty(imageUrlRight)) {
                mImageLoader.displayImage(imageUrlRight, viewHolderRight.thumb, mOptions);
            }

            // The button shows only on the row at mDeletePosition, fading alpha from 0 to 1 over
            // 500 ms; other right rows hide it as INVISIBLE, which keeps its space in the row.
            if (mDeletePosition == position && position > Integer.MIN_VALUE) {
                final AlphaAnimation fade_out = new AlphaAnimation(0.0f, 1.0f);
                fade_out.setDuration(500);
                viewHolderRight.btnDelete.startAnimation(fade_out);
                viewHolderRight.btnDelete.setVisibility(View.VISIBLE);
            } else {
                viewHolderRight.btnDelete.setVisibility(View.INVISIBLE);
            }
            // Re-attached on every bind and tagged with this row's message, so a click on a
            // recycled row removes the message now bound to it.
            viewHolderRight.btnDelete.setOnClickListener(mDeleteClickListener);
            viewHolderRight.btnDelete.setTag(message);

            viewHolderRight.name.setText(userNameRight);

            // A positive id shows the time and hides the spinner; an id of zero or below swaps the
            // time for the spinner. An empty createdAt still reaches getTimeAgoString as an empty
            // string.
            if (message.id > 0) {

                viewHolderRight.spinner.setVisibility(View.GONE);
                viewHolderRight.time.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(message.createdAt)) {
                    viewHolderRight.time.setText(ParseUtils.getTimeAgoString(message.createdAt));
                } else {
                    viewHolderRight.time.setText(ParseUtils.getTimeAgoString(""));
                }
            } else {
                viewHolderRight.time.setVisibility(View.GONE);
                viewHolderRight.spinner.setVisibility(View.VISIBLE);
            }
            setBody(viewHolderRight.description, message.body);
        } else {
            // Every left row shows the conversation companion rather than a per-message sender.
            userNameLeft = (mRecipientProfile != null) ? mRecipientProfile.username : "";
            userLeft = (mRecipientProfile != null) ? mRecipientProfile.userId : Integer.MIN_VALUE;
            imageUrlLeft = (mRecipientProfile != null) ? mRecipientProfile.avatarURL : "";
            ViewHolderLeft viewHolderLeft;

            if (convertView == null || !(convertView.getTag() instanceof ViewHolderLeft)) {
                viewHolderLeft = new ViewHolderLeft();
                convertView = mInflater.inflate(R.layout.item_list_message_left, parent, false);
                viewHolderLeft.thumb = (ImageView) convertView.findViewById(R.id.avatar_thumb);
                viewHolderLeft.name = (TextView) convertView.findViewById(R.id.user_name);
                viewHolderLeft.time = (TextView) convertView.findViewById(R.id.message_time);
                viewHolderLeft.description = (TextView) convertView
                        .findViewById(R.id.description);
                convertView.setTag(viewHolderLeft);
            } else {
                viewHolderLeft = (ViewHolderLeft) convertView.getTag();
            }
            if (!TextUtils.isEmpty(imageUrlLeft)) {
                mImageLoader.displayImage(imageUrlLeft, viewHolderLeft.thumb, mOptions);
            }
            // Final copies let the click listener capture this bind's name and id.
            final String recipientName = userNameLeft;
            final int recipientId = userLeft;
            View.OnClickListener profileListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty name the click does nothing, so rows without a companion
                    // profile open no profile screen; the Activity cast relies on the constructor
                    // taking an Activity.
                    if (!TextUtils.isEmpty(recipientName)) {
                        // Open the recipient's profile
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("name", recipientName);
                        intent.putExtra("user_id", recipientId);
                        intent.putExtra("btn_back_caption", context.getString(R.string.profile_back_to_conversation));
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.animator.slide_in_right,
                                R.animator.slide_out_left);
                    }

                }
            };
            viewHolderLeft.name.setText(userNameLeft);
            // Only the name text opens the profile; the left avatar has no click listener here.
            viewHolderLeft.name.setOnClickListener(profileListener);

            // Left rows always show a time, with no spinner, whatever the message id.
            if (!TextUtils.isEmpty(message.createdAt)) {
                viewHolderLeft.time.setText(ParseUtils.getTimeAgoString(message.createdAt));
            } else {
                viewHolderLeft.time.setText(ParseUtils.getTimeAgoString(""));
            }

            setBody(viewHolderLeft.description, message.body);
        }

        return convertView;
    }

    /**
     * A null or empty body clears the view's text. Linkify runs after setText because it adds
     * spans to the text already set.
     */
    private void setBody(TextView description, String body) {
        if (!TextUtils.isEmpty(body)) {
            description.setText(body);
            Linkify.addLinks(description, Linkify.WEB_URLS);
        } else {
            description.setText("");
        }
    }

    /**
     * Caches a left row's child views in the row tag so rebinding skips findViewById.
     */
    static class ViewHolderLeft {
        ImageView thumb;
        TextView name;
        TextView time;
        TextView description;
    }

    /**
     * Right-row holder, adding the delete button and the spinner that replaces the time while a
     * message has no positive id.
     */
    static class ViewHolderRight {
        ImageView thumb;
        TextView name;
        TextView time;
        TextView description;
        ButtonAutoBg btnDelete;
        ProgressBar spinner;
    }

    /**
     * Host callbacks; the delete button in this adapter calls OnMessageRemoveClick.
     */
    public static interface OnActionMessageAdapterListener {
        public void OnMessageItemClick(Message message);

        public void OnMessageRemoveClick(Message message);
    }

    /**
     * Reads the message from the button's tag, hands it to the listener, then clears
     * mDeletePosition so the next rebind hides the button; the message list itself is left to the
     * listener.
     */
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Message message = (Message) v.getTag();
            mListener.OnMessageRemoveClick(message);
            mDeletePosition = Integer.MIN_VALUE;
        }
    };

    /**
     * Toggles the delete button. For a non-null main message, an id below zero clears it, no shown
     * button opens it here, and a shown button anywhere closes it, so with the button at 2 a call
     * with 5 leaves none shown. A null or non-main message changes nothing. Integer.MIN_VALUE
     * clears, and any other out-of-range value is only logged.
     */
    public void showDeleteButton(int position) {
        if (position >= 0 && position < mMessageList.size()) {
            Message message = mMessageList.get(position);
            if (message != null && message.isMain()) {
                if (message.id < 0) {
                    mDeletePosition = Integer.MIN_VALUE;
                } else if (!isShownDeleteButton()) {
                    mDeletePosition = position;
                } else {
                    mDeletePosition = Integer.MIN_VALUE;
                }
            }
        } else if (position == Integer.MIN_VALUE) {
            mDeletePosition = Integer.MIN_VALUE;
        } else {
            Log.e("MessageAdapter", "Show delete button position error: [" + position + "]"
                    + "from [" + mMessageList.size() + "]");
        }
    }

    public boolean isShownDeleteButton() {
        // True while any delete position is set.
        return mDeletePosition != Integer.MIN_VALUE;
    }
}
