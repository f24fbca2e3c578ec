/*
 * Header for the photo grid that shows the directory name and forwards Cancel and Photos taps to
 * the host activity. onAttach requires the activity to implement OnActionPhotoHeaderListener, and
 * onCreateView binds the title and wires each button to one listener method.
 */
package com.bravarel.fragment.photo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;

public class PhotoHeaderFragment extends Fragment {

    public interface OnActionPhotoHeaderListener {
        public void OnCancelClick();
        public void OnPhotosClick();
    }

    OnActionPhotoHeaderListener mListener;

    private Button btnCancelButton = null;
    private Button btnPhotosButton = null;
    private TextView mViewHeader = null;

    public static final PhotoHeaderFragment newInstance() {
        PhotoHeaderFragment f = new PhotoHeaderFragment();

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that lacks the interface fails with a ClassCastException naming
        // that activity.
        try {
            mListener = (OnActionPhotoHeaderListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnActionPhotoHeaderListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.work_header_photo, container, false);
        mViewHeader = (TextView) view.findViewById(R.id.tv_gallery_name);

        // The title comes from the launching intent's "directory_name" extra, so that intent must
        // carry extras or this line throws.
        mViewHeader.setText(getActivity().getIntent().getExtras().getString("directory_name"));

        btnCancelButton = (Button) view.findViewById(R.id.btn_cancel);
        // Each button gets its own listener and calls exactly one interface method, so the host
        // decides what Cancel and Photos do.
        btnCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnCancelClick();
            }
        });

        btnPhotosButton = (Button) view.findViewById(R.id.btn_photos);
        btnPhotosButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.OnPhotosClick();
            }
        });

        return view;
    }
}
