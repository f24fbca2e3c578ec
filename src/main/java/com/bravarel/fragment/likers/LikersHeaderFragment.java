/*
 * Header for the likers screen: a title with the like count and a button whose click goes to the
 * host activity through OnActionLikersHeaderListener. setData stores captions taken from an
 * intent, and onResume writes them into the views, so setData has to run before the fragment
 * resumes.
 */
package com.bravarel.fragment.likers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;

public class LikersHeaderFragment extends Fragment
{
    private String mBackButtonText;
    private String mHeaderText;
    OnActionLikersHeaderListener mListener;
    private Button btnPhotoButton = null;
    private TextView mViewHeader = null;
    
    public static final LikersHeaderFragment newInstance(){
        LikersHeaderFragment headerFragment = new LikersHeaderFragment();
        return headerFragment;
    }

    /**
     * The host activity must implement OnActionLikersHeaderListener; otherwise attaching fails
     * with a ClassCastException naming the activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mListener = ((OnActionLikersHeaderListener)activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    new StringBuilder(String.valueOf(activity.toString()))
                            .append(" must implement OnActionLikersHeaderListener").toString());
        }
    }

    public void setData(Intent data) {
        this.mBackButtonText = data.getStringExtra("btn_back_caption");
        // header_caption is a format string that receives likers_count as its only argument, so a
        // caption of "%s likes" with a count of "12" gives "12 likes".
        this.mHeaderText = String.format(data.getStringExtra("header_caption"),
                data.getStringExtra("likers_count"));
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.work_header_likers, container,
                false);
        mViewHeader = (TextView) root.findViewById(R.id.header_title);
        btnPhotoButton = (Button) root.findViewById(R.id.btn_photo);
        btnPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                mListener.OnLikersPhotoClick();
            }
        });

        return root;
    }

    /**
     * Captions are applied on every resume rather than once in onCreateView, so values set by
     * setData after the views exist still appear.
     */
    public void onResume() {
        super.onResume();
        btnPhotoButton.setText(this.mBackButtonText);
        mViewHeader.setText(this.mHeaderText);
    }
    
    public interface OnActionLikersHeaderListener
    {
          public void OnLikersPhotoClick();
    }
}
