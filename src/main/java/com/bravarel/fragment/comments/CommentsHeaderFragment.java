/*
 * A header for the comments screen with one button whose taps go to the host activity through
 * OnActionCommentsHeaderListener. onAttach checks that the host implements it. On every resume the
 * button's label is reloaded from the "btn_back_caption" string extra of the host's launch intent.
 */
package com.bravarel.fragment.comments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.activity.CommentsActivity;
import com.bravarel.app.R;

public class CommentsHeaderFragment  extends Fragment {

  public interface OnActionCommentsHeaderListener {
    void OnPhotoClick();
  }
  
  OnActionCommentsHeaderListener mListener;
  
  
  private Button btnPhotoButton = null;
  
  
public static final CommentsHeaderFragment newInstance() {
  CommentsHeaderFragment f = new CommentsHeaderFragment(); 
  return f;
}
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The cast fails unless the host implements the interface. The exception is rethrown with a
      // message naming the activity, so attaching to any other activity stops at once.
      mListener = (OnActionCommentsHeaderListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnActionCommentsHeaderListener");
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.work_header_comments, container, false);
    btnPhotoButton = (Button) v.findViewById(R.id.btn_photo);
    btnPhotoButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // mListener is set in onAttach, which runs before the view exists, so it is already set
        // when a tap arrives.
        mListener.OnPhotoClick();
        
      }
    });
    return v;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // onCreateView has run by now, so btnPhotoButton is set. The cast means only a
    // CommentsActivity host works here.
    btnPhotoButton.setText(((CommentsActivity)getActivity()).getIntent().getStringExtra("btn_back_caption"));
  }
  
}
