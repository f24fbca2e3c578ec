/*
 * Shows a help screen made of a header fragment and a content fragment placed into two containers;
 * a back press and the header's back click both finish with a slide animation.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.profile.ProfileHelpContentFragment;
import com.bravarel.fragment.profile.ProfileHelpHeaderFragment;

public class ProfileHelp extends SuperFragmentActivity implements ProfileHelpHeaderFragment.OnActionProfileHelpHeaderListener {
    private static final String TAG = "ProfileHelp";
    private FragmentManager mFragmentManager;
    private ProfileHelpHeaderFragment mHeader;
    private ProfileHelpContentFragment mContent;
    
    public static int ID_HEADER = R.id.incProfileHelpHeader;
    public static int ID_CONTENT = R.id.incProfileHelpContent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_help);
        mFragmentManager = getSupportFragmentManager();
        mHeader = ProfileHelpHeaderFragment.newInstance();
        mContent = ProfileHelpContentFragment.newInstance();
        updateFragments();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds and commits the fragments only if either reference is null; normally onCreate
        // already set both.
        if (mHeader == null || mContent == null) {
            mHeader = ProfileHelpHeaderFragment.newInstance();
            mContent = ProfileHelpContentFragment.newInstance();
            updateFragments();
        } else {
            Log.d(TAG, "Refreshing not needed");
        }
    }
    
    @Override
	protected void onPause() {
		super.onPause();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * No result is set before finishing, so a caller that used startActivityForResult gets the
     * default result.
     */
    private void returnBackScreen() {
        finish();
        overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
    }
    private void updateFragments() {
        // Both containers are replaced in one transaction, keeping header and content in step.
        mFragmentManager.beginTransaction()
        .replace(ID_HEADER, mHeader)
        .replace(ID_CONTENT, mContent)
        .commit();
    }
    
    @Override
    public void onBackPressed() {
        returnBackScreen();
    }
	
	@Override
	public void OnBackClick() {
		returnBackScreen();
	}
}
