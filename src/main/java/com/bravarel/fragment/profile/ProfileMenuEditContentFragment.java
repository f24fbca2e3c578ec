/*
 * Offers a menu of three buttons, camera, library and cancel, and forwards each tap straight to
 * the host activity. The host must implement OnActionProfileMenuEditContentListener, or onAttach
 * throws. The fragment holds no state of its own, and onCreate and onResume only call through to
 * the superclass.
 */
package com.bravarel.fragment.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

public class ProfileMenuEditContentFragment extends Fragment implements View.OnClickListener {
    
    /**
     * All activities having this fragment must listen
     * to this callback
     */
    public interface OnActionProfileMenuEditContentListener {
        public void OnProfileCancelClick        ();
        public void OnCaptureFromCameraClick    ();
        public void OnChooseFromLibraryClick    ();
    }
    
    
    
    
    
    // Instance variables
    OnActionProfileMenuEditContentListener   mListener;
    /**
     * Assigned in onCreateView and read nowhere else; the click handler works from the view id
     * instead of these references.
     */
    private Button                          btnCaptureFromCamera;
    private Button                          btnChooseFromLibrary;
    private Button                          btnProfileCancel;
    
    
    
    
    
    // Factory method
    public static final ProfileMenuEditContentFragment newInstance() {
        ProfileMenuEditContentFragment f = new ProfileMenuEditContentFragment();
        return f;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting the host at attach time makes a missing interface fail at once, with the
            // host's name in the message, rather than on the first tap.
            mListener = (OnActionProfileMenuEditContentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActionProfileMenuEditContentListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All three buttons share this fragment as their listener, which is why onClick must
        // switch on the view id.
        View changeView = inflater.inflate(R.layout.work_content_profile_menu_edit, container, false);
        btnCaptureFromCamera    = (Button) changeView.findViewById (R.id.btn_profile_camera);
        btnChooseFromLibrary    = (Button) changeView.findViewById (R.id.btn_profile_library);
        btnProfileCancel        = (Button) changeView.findViewById (R.id.btn_profile_cancel);
        
        btnCaptureFromCamera.setOnClickListener (this);
        btnChooseFromLibrary.setOnClickListener (this);
        btnProfileCancel.setOnClickListener     (this);
        return changeView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onClick(View view) {
        // Each id maps to one callback; an id not listed does nothing.
        switch (view.getId()) {
            case R.id.btn_profile_camera:
                mListener.OnCaptureFromCameraClick();
                break;
            case R.id.btn_profile_library:
                mListener.OnChooseFromLibraryClick();
                break;
            case R.id.btn_profile_cancel:
                mListener.OnProfileCancelClick();
                break;
        }
    }
}
