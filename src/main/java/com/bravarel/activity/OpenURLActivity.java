/*
 * Shows a header fragment and a content fragment in the two containers of activity_open_url and
 * closes on the header's back button or the device back key. Both fragments are created in
 * onCreate and committed together by updateFragments; onResume builds and commits them again only
 * when either reference is missing. Closing uses a slide-out-bottom transition.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.openurl.OpenURLContentFragment;
import com.bravarel.fragment.openurl.OpenURLHeaderFragment;

public class OpenURLActivity extends SuperFragmentActivity implements OpenURLHeaderFragment.OnActionOpenURLHeaderListener {
	private static final String TAG = "OpenURLActivity";

    public static int ID_HEADER                         = R.id.incOpenURLHeader;
    public static int ID_CONTENT                        = R.id.incOpenURLContent;

	private FragmentManager mFragmentManager            = null;

    private OpenURLHeaderFragment mHeader               = null;
    private OpenURLContentFragment mContent             = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_url);

        mFragmentManager = getSupportFragmentManager();
        mHeader = OpenURLHeaderFragment.newInstance();
        mContent = OpenURLContentFragment.newInstance();

        updateFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate always sets both fragments, so an ordinary resume only logs.
        if (mHeader != null && mContent != null) {
            Log.d(TAG, "Refreshing not needed");
        } 
        else {
        	mHeader = OpenURLHeaderFragment.newInstance();
        	mContent = OpenURLContentFragment.newInstance();
            updateFragments();
        }
    }

    @Override
    protected void onPause() { super.onPause(); }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data);	}

    /**
     * The transition is set right after finish so it animates this screen's exit.
     */
    private void returnBackScreen()	{
		finish();
        overridePendingTransition(R.animator.slide_out_bottom, R.animator.slide_in_top);
	}

    /**
     * Both replacements share one transaction, so header and content appear together.
     */
    private void updateFragments()	{
        mFragmentManager.beginTransaction()
        	.replace(ID_HEADER, mHeader)
            .replace(ID_CONTENT, mContent)
        .commit();
    }

	@Override
	public void onBackPressed()	{ returnBackScreen(); }
	
	@Override
	public void OnBackClick() { returnBackScreen(); }
}
