/*
 * Password change screen built from a header fragment with Back and Save and a content fragment
 * holding the current, new and confirm fields. Save hides the keyboard and passes the work to the
 * content fragment's savePassword. When the content fragment reports OnSaveSuccessful, the screen
 * closes and a confirmation toast appears. Back hides the keyboard and closes the screen.
 */
package com.bravarel.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bravarel.app.R;
import com.bravarel.fragment.password.PasswordChangeContentFragment;
import com.bravarel.fragment.password.PasswordChangeHeaderFragment;

public class PasswordChangeActivity extends SuperFragmentActivity implements PasswordChangeHeaderFragment.OnActionPasswordChangeHeaderListener, PasswordChangeContentFragment.OnActionPasswordChangeContentListener {
	private static final String TAG = PasswordChangeActivity.class.getSimpleName();

    public static int ID_HEADER                         = R.id.incPasswordChangeHeader;
    public static int ID_CONTENT                        = R.id.incPasswordChangeContent;

	private FragmentManager mFragmentManager            = null;

    private PasswordChangeHeaderFragment mHeader        = null;
    private PasswordChangeContentFragment mContent      = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        mFragmentManager = getSupportFragmentManager();
        mHeader = PasswordChangeHeaderFragment.newInstance();
        mContent = PasswordChangeContentFragment.newInstance();

        updateFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate sets both fragments, so an ordinary resume only logs; both are rebuilt and
        // committed only when either reference is null.
        if (mHeader != null && mContent != null) {
            Log.d(TAG, "Refreshing not needed");
        } 
        else {
        	mHeader = PasswordChangeHeaderFragment.newInstance();
        	mContent = PasswordChangeContentFragment.newInstance();
            updateFragments();
        }
    }

    @Override
    protected void onPause() { super.onPause(); }

    /**
     * Reads the three EditText fields straight from the content fragment, so its views must
     * already exist; each field's window token is passed so the keyboard is hidden whichever field
     * had focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mContent.mEtConfirm.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mContent.mEtCurrent.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mContent.mEtNew.getWindowToken(), 0);
    }

    private void returnBackScreen()	{ 
		finish();
        overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}

    /**
     * One transaction replaces both containers, so header and content are attached together.
     */
    private void updateFragments()	{
        mFragmentManager.beginTransaction()
            .replace(ID_HEADER, mHeader)
            .replace(ID_CONTENT, mContent)
        .commit();
    }

	@Override
	public void OnBackClick() { 
		// The keyboard is hidden before the screen closes, while the content fragment's fields
		// still exist.
		hideSoftKeyboard();
		returnBackScreen();
	}

	@Override
	public void OnSaveClick() { 
		// The keyboard is hidden before saving, so it is gone whether or not the save succeeds.
		hideSoftKeyboard();
		mContent.savePassword();
	}

	@Override
	public void OnSaveSuccessful() {
		returnBackScreen();
        Toast.makeText(this, "Your password updated successfully.", Toast.LENGTH_SHORT).show();
	}
}
