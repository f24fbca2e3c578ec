/*
 * Footer for the photo edit screen whose Cancel and Choose buttons forward taps to the host
 * activity through OnActionPhotoEditFooterListener. onAttach requires the activity to implement
 * that interface, and onCreateView wires both buttons to this fragment's onClick, which dispatches
 * by view id.
 */
package com.bravarel.fragment.photo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.app.R;

public class PhotoEditFooterFragment extends Fragment implements View.OnClickListener {

    public interface OnActionPhotoEditFooterListener {
        public void OnCancelClick();
        public void OnChooseClick();
    }

    OnActionPhotoEditFooterListener mListener;

    public static final PhotoEditFooterFragment newInstance() {

        PhotoEditFooterFragment f = new PhotoEditFooterFragment();
        return f;
    }

    private Button btnCancel;
    private Button btnChoose;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that lacks the interface fails with a ClassCastException naming
        // that activity.
        try {
            mListener = (OnActionPhotoEditFooterListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnActionPhotoEditFooterListener");
        }
    }

    @Override
    public void onClick(View view) {
        // Ids other than the two buttons registered in onCreateView fall to the default branch and
        // are ignored.
        switch (view.getId()) {
        case R.id.btnCancel:
            mListener.OnCancelClick();
            break;
        case R.id.btnChoose:
            mListener.OnChooseClick();
            break;
        default:
            // do nothing
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View changeView = inflater.inflate(R.layout.work_footer_photo_edit, container, false);

        btnCancel = (Button) changeView.findViewById(R.id.btnCancel);
        btnChoose = (Button) changeView.findViewById(R.id.btnChoose);

        btnCancel.setOnClickListener(this);
        btnChoose.setOnClickListener(this);

        return changeView;
    }

}
