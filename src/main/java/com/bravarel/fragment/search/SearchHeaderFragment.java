/*
 * Shows a header with a back button and a caption, both texts taken from the host activity's
 * intent extras, and reports back presses to the host through OnHeaderListener.
 */
package com.bravarel.fragment.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravarel.app.R;

public class SearchHeaderFragment extends Fragment
{
    private Button btnBackButton = null;
    private TextView tvHeader = null;
    OnHeaderListener mListener;

    public static final SearchHeaderFragment newInstance() {
        SearchHeaderFragment f = new SearchHeaderFragment();
        return f;
    }

    public interface OnHeaderListener
    {
        public void OnBackClick();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            mListener = (OnHeaderListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeaderListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.work_header_profile_search, container, false);
        btnBackButton = (Button) rootView.findViewById(R.id.btn_back);
        btnBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // mListener is set in onAttach, which runs before the view is created, so it is in
                // place for any click.
                mListener.OnBackClick();

            }
        });
        tvHeader = (TextView) rootView.findViewById(R.id.tv_info);

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Captions are read again on each resume from the extras btn_back_caption and
        // header_caption; a missing extra gives null from getStringExtra.
        btnBackButton.setText(getActivity().getIntent().getStringExtra("btn_back_caption"));
        tvHeader.setText(getActivity().getIntent().getStringExtra("header_caption"));
    }
}
