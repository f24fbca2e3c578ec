/*
 * Hosts a header fragment and a content fragment for creating an album, both fed the launching
 * intent, and hands the created album back to the caller. onCreate builds the pair and commits
 * them into the two layout containers; the fragments then call back through the
 * OnActionAlbumsListener methods. Saving is left to the content fragment, and only
 * OnCreateAlbumFinished with a non-null album closes the screen with that album. Back, from the
 * device key or the header button, closes the screen with a null album.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bravarel.app.R;
import com.bravarel.fragment.albums.AlbumsNewContentFragment;
import com.bravarel.fragment.albums.AlbumsNewHeaderFragment;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.Album;
import com.bravarel.view.InfoDialog;

public class NewAlbumActivity extends SuperFragmentActivity implements OnActionAlbumsListener	{
	private static final String TAG = "NewAlbumActivity";

    /**
     * Container view ids in activity_tag that updateFragments fills with the header and the
     * content fragment.
     */
    public static int ID_HEADER                         = R.id.incTagHeader;
    public static int ID_CONTENT                        = R.id.incTagContent;
    
    public static final int RESULT_DETAILS				= 1;
	
	private FragmentManager mFragmentManager            = null;

    private AlbumsNewHeaderFragment mHeader           = null;
    private AlbumsNewContentFragment mContent           = null;

	/**
	 * Message dialog currently shown, if any; it is cleared again when its close button is
	 * pressed.
	 */
	private InfoDialog mInfoDialog                      = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);

        mFragmentManager = getSupportFragmentManager();
        mHeader = AlbumsNewHeaderFragment.newInstance();
        mContent = AlbumsNewContentFragment.newInstance(this);

        // Both fragments get the same launching intent before updateFragments attaches them.
        mHeader.setData(getIntent());
        mContent.setData(getIntent());
        
        updateFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fragments are rebuilt and committed only when either reference is null; onCreate sets
        // both, so an ordinary resume only logs.
        if (mHeader != null && mContent != null) {
            Log.d(TAG, "Refreshing not needed");
        } 
        else {
        	mHeader = AlbumsNewHeaderFragment.newInstance();
            mContent = AlbumsNewContentFragment.newInstance(this);
            updateFragments();
        }
    }

    @Override
    protected void onPause() { super.onPause(); }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data);	}

    /**
     * The result data is the launching intent itself with an "album" extra added, so the caller
     * gets back its own extras plus the album. When this activity is embedded in a parent
     * activity, the result is set on the parent instead.
     */
    private void setResult(Album album)		{
        Intent data = getIntent();
        data.putExtra("album", album);
        
        if(getParent() == null) { setResult(RESULT_OK, data); }
        else { getParent().setResult(RESULT_OK, data); }        
	}

    /**
     * On this path the result code is still RESULT_OK but the "album" extra is null, so the code
     * alone does not tell a caller whether an album was created.
     */
    private void returnBackScreen()	{
        setResult(null);
		finish();
        // The transition is set right after finish so it applies to this screen's closing
        // animation.
        overridePendingTransition(R.animator.slide_out_bottom, R.animator.slide_in_top);
	}    
    
    private void returnBackScreen(Album album)	{
        setResult(album);
		finish();
        overridePendingTransition(R.animator.slide_out_bottom, R.animator.slide_in_top);
	}    

    /**
     * Both containers are replaced in one transaction, so header and content are swapped together.
     */
    private void updateFragments()	{
        mFragmentManager.beginTransaction()
        	.replace(ID_HEADER, mHeader)
            .replace(ID_CONTENT, mContent)
        .commit();
    }

	@Override
	public void onBackPressed()	{ returnBackScreen(); }
	
    private void showMessageDialog(String text) {
    	// The dialog has a single close button; the positive and cancel callbacks do nothing, so
    	// only the close button dismisses it through this listener and clears the field.
    	mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, text, getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
            @Override
            public void OnButtonPositiveClick(String message) {}

            @Override
            public void OnButtonNegativeClick() {
            	mInfoDialog.dismissAllowingStateLoss();
            	mInfoDialog = null;
            }
        
            @Override
            public void OnCancelClick() {}
        });
		mInfoDialog.show(getSupportFragmentManager(), "messageDialog");
    }
    
	@Override
	public void OnBackButtonClick() { returnBackScreen(); }

	@Override
	public void OnAddAlbumButtonClick() {}

	@Override
	public void OnEditButtonClick() {}

	@Override
	public void OnAddImagesButtonClick(Album album) {}

	@Override
	public void OnRemoveImagesButtonClick() {}

	@Override
	public void OnDoneButtonClick() {}

	/**
	 * Saving is left to the content fragment; this screen closes only once OnCreateAlbumFinished
	 * reports an album.
	 */
	@Override
	public void OnSaveAlbumButtonClick() { mContent.saveAlbum(); }

	@Override
	public void OnRefreshAlbumImages(boolean is_remove_state_able, boolean is_remove_state_visible)	{}

	/**
	 * The same message is shown for any album passed in; the album is not inspected.
	 */
	@Override
	public void OnChooseCoverAlbumClick(Album album) { showMessageDialog("Album don't have any images.\nPlease add images first."); }

	@Override
	public void OnUpdateAlbumFinished(Album album) {}

	@Override
	public void OnCreateAlbumFinished(Album album) {
		// A null album leaves the screen open.
		if(album != null)
		{
			returnBackScreen(album);
		}
	}
}
