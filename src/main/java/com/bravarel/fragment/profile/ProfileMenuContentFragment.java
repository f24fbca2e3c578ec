/*
 * Provides the action menu for a profile: open URL, send message, block or unblock, and cancel,
 * each only forwarded to the host activity. onAttach requires the host to implement
 * OnActionProfileContentListener. onResume also casts the host to ProfileMenuActivity to fetch the
 * shown user, so the host must be both. Each resume reshapes the menu: on the signed-in user's own
 * profile the block and message buttons are hidden, and otherwise the block button is styled by
 * the current block state.
 */
package com.bravarel.fragment.profile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bravarel.activity.ProfileMenuActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.User;

public class ProfileMenuContentFragment extends Fragment implements View.OnClickListener {
    
    /**
     * All activities having this fragment must listen
     * to this callback
     */
    public interface OnActionProfileContentListener {
        public void OnProfileCancelClick     ();
        public void OnProfileBlockUserClick  ();
        public void OnProfileOpenUrlClick    ();
        public void OnProfileSendMessageClick();
    }
    
    
    
    
    
    // Instance variables
    OnActionProfileContentListener  mListener;
    /**
     * Set in onCreateView and used by onResume, which the fragment lifecycle always runs after the
     * view exists.
     */
    private Button                  btnProfileBlockUser;
    private Button                  btnProfileOpenUrl;
    private Button                  btnProfileCancel;
    private Button                  btnProfileSendMessage;
    
    
    
    
    
    // Factory method
    public static final ProfileMenuContentFragment newInstance() {
        ProfileMenuContentFragment f = new ProfileMenuContentFragment();
        return f;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, with its own name in the message, before
            // any click is handled.
            mListener = (OnActionProfileContentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActionProfileContentListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View changeView = inflater.inflate(R.layout.work_content_profile_menu, container, false);
        btnProfileBlockUser     = (Button) changeView.findViewById (R.id.btn_profile_block);
        btnProfileOpenUrl       = (Button) changeView.findViewById (R.id.btn_profile_url);
        btnProfileCancel        = (Button) changeView.findViewById (R.id.btn_profile_cancel);
        btnProfileSendMessage   = (Button) changeView.findViewById (R.id.btn_profile_send_message);
        
        btnProfileBlockUser.setOnClickListener   (this);
        btnProfileOpenUrl.setOnClickListener     (this);
        btnProfileCancel.setOnClickListener      (this);
        btnProfileSendMessage.setOnClickListener (this);
        return changeView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so a block state changed by the host shows when the menu
        // reappears. With no user, the buttons keep their layout defaults.
        User user = ((ProfileMenuActivity) (this.getActivity())).getShownUser();
        if (user == null) {
            return;
        }
        if ((user != null) && (BravaRelApplication.currentUser != null) && (user.userId == BravaRelApplication.currentUser.userId)) {
            // Current user
            btnProfileBlockUser.setVisibility(View.GONE);
            btnProfileSendMessage.setVisibility(View.GONE);
            // Converts 24 dp to pixels, adding 0.5 so the int cast rounds to nearest. Density 2.0
            // gives 48.5, stored as 48, and density 1.5 gives 36.5, stored as 36.
            final float scale = getActivity().getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btnProfileOpenUrl.getLayoutParams();
            layoutParams.topMargin = (int) (24 * scale + 0.5f);
            btnProfileOpenUrl.setLayoutParams(layoutParams);
        } else {
            // Other user
            if (!user.isBlockedByCurrentUser) {
                // Not blocked gives a red background with white Block text. Both branches set
                // text, colour and background together, so nothing of the other state lingers when
                // the view is reused across resumes.
                btnProfileBlockUser.setBackgroundResource(R.drawable.btn_share_selector_red);
                btnProfileBlockUser.setText(R.string.profile_block_user);
                btnProfileBlockUser.setTextColor(Color.WHITE);
                btnProfileBlockUser.setVisibility(View.VISIBLE);
            } else {
                btnProfileBlockUser.setBackgroundResource(R.drawable.btn_share_selector_grey);
                btnProfileBlockUser.setText(R.string.profile_unblock_user);
                btnProfileBlockUser.setTextColor(Color.BLACK);
                btnProfileBlockUser.setVisibility(View.VISIBLE);
            }
            // Set visible explicitly, like the block button, so a button hidden on an earlier
            // own-profile resume comes back.
            btnProfileSendMessage.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onClick(View view) {
        // Maps each button id to exactly one listener callback; ids not listed are ignored.
        switch (view.getId()) {
            case R.id.btn_profile_url:
                mListener.OnProfileOpenUrlClick();
                break;
            case R.id.btn_profile_send_message:
                mListener.OnProfileSendMessageClick();
                break;
            case R.id.btn_profile_block:
                mListener.OnProfileBlockUserClick();
                break;
            case R.id.btn_profile_cancel:
                mListener.OnProfileCancelClick();
                break;
        }
    }
}
