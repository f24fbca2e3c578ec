/*
 * Shows four help buttons and, on a tap, opens OpenURLActivity on the page that matches that
 * button. It passes a fixed Back caption and the address under the extras btn_back_caption and
 * open_url. The fragment is the click listener for all four buttons, so onClick tells them apart
 * by view id, and it needs no host interface.
 */
package com.bravarel.fragment.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravarel.activity.OpenURLActivity;
import com.bravarel.app.R;

public class ProfileHelpContentFragment extends Fragment implements View.OnClickListener {
    
    private Button btnAbout;
    private Button btnFAQ;
    private Button btnTerms;
    private Button btnPrivacy;
    
    
    public static final ProfileHelpContentFragment newInstance() {
        ProfileHelpContentFragment f = new ProfileHelpContentFragment();
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Each id looked up below must exist in this layout; a missing one gives null, and the
        // following setOnClickListener call then throws.
        View view = inflater.inflate(R.layout.work_content_profile_help, container, false);
        btnAbout = (Button) view.findViewById(R.id.btnAbout);
        btnFAQ = (Button) view.findViewById(R.id.btnFAQ);
        btnTerms = (Button) view.findViewById(R.id.btnTerms);
        btnPrivacy = (Button) view.findViewById(R.id.btnPrivacy);
        
        btnAbout.setOnClickListener(this);
        btnFAQ.setOnClickListener(this);
        btnTerms.setOnClickListener(this);
        btnPrivacy.setOnClickListener(this);
        return view;
    }
    
    @Override
    public void onClick(View view) {
        // Reassigned in each case; an id outside the four cases falls through the switch and
        // starts nothing.
        String mOpenUrl = "";
        Intent intent;
        
        switch (view.getId()) {
            
            // Each case repeats the same steps and differs only in the address; the caption key is
            // the same one that ProfileHeaderFragment.setData reads.
            case R.id.btnAbout:
                mOpenUrl = "http://m.sample-photos.example/about";
                intent = new Intent(getActivity(), OpenURLActivity.class);
                intent.putExtra("btn_back_caption", "Back");
                intent.putExtra("open_url", mOpenUrl);
                getActivity().startActivity(intent);
                // Called right after startActivity, so the slide-in-bottom and slide-out-top
                // animations replace the default transition for this launch.
                getActivity().overridePendingTransition(R.animator.slide_in_bottom,  R.animator.slide_out_top);
                
                break;
                
                
            case R.id.btnFAQ:
                mOpenUrl = "http://m.sample-photos.example/faq";
                intent = new Intent(getActivity(), OpenURLActivity.class);
                intent.putExtra("btn_back_caption", "Back");
                intent.putExtra("open_url", mOpenUrl);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.animator.slide_in_bottom,  R.animator.slide_out_top);
                break;
                
                
            case R.id.btnTerms:
                mOpenUrl = "http://m.sample-photos.example/terms";
                intent = new Intent(getActivity(), OpenURLActivity.class);
                intent.putExtra("btn_back_caption", "Back");
                intent.putExtra("open_url", mOpenUrl);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.animator.slide_in_bottom,  R.animator.slide_out_top);
                break;
                
                
            case R.id.btnPrivacy:
                mOpenUrl = "http://m.sample-photos.example/policy";
                intent = new Intent(getActivity(), OpenURLActivity.class);
                intent.putExtra("btn_back_caption", "Back");
                intent.putExtra("open_url", mOpenUrl);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.animator.slide_in_bottom,  R.animator.slide_out_top);
                break;
                
        }
    }
    
}
