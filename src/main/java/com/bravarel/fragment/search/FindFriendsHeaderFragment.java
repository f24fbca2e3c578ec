/*
 * Shows a back button and a title whose texts come from the "btn_back_caption" and
 * "header_caption" extras of an Intent. setData only stores the two strings; refresh and onResume
 * copy them into the views once onCreateView has created those views, so setData may be called
 * before or after the view exists. A back click goes to the hosting activity, which must implement
 * OnListener.
 */
package com.bravarel.fragment.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;
import com.bravarel.fragment.base.Header;

public class FindFriendsHeaderFragment extends Header {

    public interface OnListener {
        public void OnBackClick();
    }

    static public final FindFriendsHeaderFragment newInstance() {
        FindFriendsHeaderFragment fr = new FindFriendsHeaderFragment();
        return fr;
    }

    /**
     * Bound in onAttach; the back button's click handler calls it.
     */
    OnListener mListener;

    /**
     * Filled by setData and kept across view re-creation, so onResume can reapply the text to
     * freshly inflated views.
     */
    private String mBackButtonText;
    private String mHeaderText;
    private Button btnBackButton = null;
    private TextView tvHeader = null;

    /**
     * A missing extra leaves the matching field null, and that null is what later reaches setText.
     */
    public void setData(Intent intent) {
        mBackButtonText = intent.getStringExtra("btn_back_caption");
        mHeaderText = intent.getStringExtra("header_caption");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnListener fails here, at attach time, with its name
            // in the message.
            mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_header_profile_search, container, false);

        tvHeader = (TextView) view.findViewById(R.id.tv_info);
        btnBackButton = (Button) view.findViewById(R.id.btn_back);

        btnBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnBackClick();
            }
        });

        return view;
    }

    /**
     * The views are null until onCreateView runs; before then this call changes nothing and
     * onResume applies the stored text later.
     */
    public void refresh() {
        if (btnBackButton != null) {
            btnBackButton.setText(mBackButtonText);
        }
        if (tvHeader != null) {
            tvHeader.setText(mHeaderText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies whatever setData stored most recently, which covers setData calls made while no
        // view existed.
        if (btnBackButton != null) {
            btnBackButton.setText(mBackButtonText);
        }
        if (tvHeader != null) {
            tvHeader.setText(mHeaderText);
        }
    }

}
