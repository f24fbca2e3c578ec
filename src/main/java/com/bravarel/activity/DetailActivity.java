/*
 * Shows a swipeable pager of image detail pages, starting at the image and position passed in the
 * launching intent, and routes footer, action bar, key and link events from the current page to
 * other screens or tasks. The pager adapter reads listImages and records the page it makes primary
 * in mContent, which the like, comments and purchase paths then refresh; the page listener keeps
 * swipePosition and mImage in step with the visible page. Reaching the last page starts an
 * ImageListLoadByTypeTask whose callbacks toggle loading, append the new images and rebuild the
 * pager at swipePosition. Billing is set up in onCreate and resumed and torn down with the
 * activity, and a reported purchase is passed to RequestExecuter.sendPurchase by
 * SendPromoPurchaseTask. Results from sign-in, share and comments screens come back through
 * onActivityResult, and leaving the screen hands the list back to the caller when mIsAuth is set.
 */
package com.bravarel.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garbeno.JazzyViewPager;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.auth.AuthManager;
import com.bravarel.fragment.ActionBarFragment;
import com.bravarel.fragment.DetailsFooterFragment;
import com.bravarel.fragment.DetailsFragment;
import com.bravarel.fragment.LoginOptionsPopup;
import com.bravarel.fragment.base.Holder;
import com.bravarel.http.RequestExecuter;
import com.bravarel.iab.IABConfiguration;
import com.bravarel.iab.IABManager;
import com.bravarel.iab.IIABObserver;
import com.bravarel.iab.model.Transaction;
import com.bravarel.iab.utils.IConfiguration;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.listener.LikeImageCallback;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.task.ImageListLoadByTypeTask;
import com.bravarel.task.LikeImageTask;
import com.bravarel.view.InfoDialog;
import com.testflightapp.lib.TestFlight;
import com.walnutlabs.android.ProgressHUD;

import java.util.ArrayList;

/**
 * Implements the listener interfaces itself, so the action bar, footer, like task, billing
 * manager, clickable text and image loader all call back into this one instance.
 */
public class DetailActivity extends SuperFragmentActivity implements ActionBarFragment.OnActionBarListener, DetailsFooterFragment.OnActionDetailsFooterListener,
		LikeImageCallback, IIABObserver, ClickableStringPartListener, ImageListLoadByTypeTask.OnImageListLoaded {

	private static final String 				TAG = "DetailActivity";

	/**
	 * Image of the visible page; setImage stores a parcel-rebuilt copy, while onPageSelected
	 * stores the list element itself.
	 */
	private Image mImage;
	/**
	 * Set only by the adapter's setPrimaryItem, so it stays null until the pager has made a page
	 * primary.
	 */
	private DetailsFragment 					mContent;
	private InfoDialog 							mInfoDialog;
	/**
	 * Non-null exactly while showLoginOptions has added the popup and it has not been removed
	 * again.
	 */
	LoginOptionsPopup 							mLoginOptions;
	public ProgressHUD 							mProgressHUD;
	private FragmentManager 					mFragmentManager;

	/**
	 * Both fields belong to each DetailActivity instance. The inner adapter reads them in
	 * getItem and getCount, and onCreate sets them.
	 */
	private ArrayList<Image> 			listImages;
	/**
	 * Updated by both onPageSelected and onPageScrolled, and reused as the start page whenever the
	 * pager is rebuilt.
	 */
	private int 								swipePosition = 0;
	protected boolean 							loading = false;//Set while more images are being loaded
	
	private JazzyViewPager 						mJazzy;
	private MyFragmentPagerAdapter 				fragmentPagerAdapter;

	private SendPromoPurchaseTask 				mSendPromoPurchaseTask;

	/**
	 * Read from the "is_auth" extra, defaulting to true; when false the like, comments, star,
	 * share and link handlers do nothing and returnBackScreen sends no list back.
	 */
	private boolean 						mIsAuth = true;
	/**
	 * Container view that showLoginOptions adds the login popup into.
	 */
	public static int 							ID_CONTENT = R.id.incContent;

	//Used for loading more images
	private int 								actionType;
	/**
	 * Integer.MIN_VALUE when the "userId" extra is absent; passed as the fourth argument of the
	 * load task.
	 */
	private int 								userId;
	private String 								querry;

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult's switch.
	 */
	public static final int						RESULT_SHARE = 105;
	public static final int						RESULT_COMMENTS = 106;
	public static final int						RESULT_USERS = 107;
	
	public Image getImage() {
		return mImage;
	}

	public void setImage(Image mImage) {
		// Writes the image into a Parcel, rewinds to position 0 so reading starts at the first
		// written byte, and rebuilds it through Image.CREATOR, so the field holds the created
		// object rather than the argument.
		Parcel parcel = Parcel.obtain();
		mImage.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		this.mImage = Image.CREATOR.createFromParcel(parcel);
		parcel.recycle();
	}

	public void refresh() {
		// Delegates to the primary page, so it depends on the pager having set mContent.
		mContent.refresh();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TestFlight.passCheckpoint("RUN: "+this.getClass().getName().toString());

		setContentView(R.layout.activity_photo_details);
		
		mFragmentManager = getSupportFragmentManager();

		// The action bar fragment may be missing from the layout, hence the null check before
		// setting up its back button.
		ActionBarFragment acb = (ActionBarFragment) mFragmentManager.findFragmentById(R.id.act_detail_action_bar);
		if(acb != null){
			acb.hideDoneButton();
			acb.showBackButton(getString(R.string.btnFeed));
		}

		setImage((Image) getIntent().getParcelableExtra("image"));
		mIsAuth = getIntent().getBooleanExtra("is_auth", true);

        // Passing this as the observer is what routes onBillingChecked, onPurchaseStateChanged and
        // onPurchaseFailed into this activity.
        IConfiguration cfg = new IABConfiguration();
        IABManager.init(this, cfg, this);

		listImages = (ArrayList<Image>) this.getIntent().getSerializableExtra("list");
		int position  = this.getIntent().getIntExtra("position", 0); 

		// -1 is the default when no "action" extra is sent, and onPageScrolled treats -1 as "do
		// not load more".
		actionType = this.getIntent().getIntExtra("action", -1);
		userId = this.getIntent().getIntExtra("userId", Integer.MIN_VALUE);
		querry = this.getIntent().getStringExtra("querry");
				
		// Drop images that have neither an url nor a short name
		for (int i = 0; i < listImages.size(); i++) {
			if(listImages.get(i).url == null && listImages.get(i).shortName==null){
				// Removing shifts later images down one index, so a start position past the
				// removed image is moved back to keep pointing at the same image; for example with
				// position 2 and index 0 removed, position becomes 1.
				listImages.remove(i);
				if(i<position){
					position = position-1;
				}
				// Steps back so the element that just slid into index i is checked on the next
				// pass instead of being skipped.
				i--;
			}
		}
		
		this.swipePosition = position;
		setupJazziness(JazzyViewPager.TransitionEffect.CubeOut, position);
	}

	/**
	 * Each call builds a fresh adapter so the pager recreates its pages from the current
	 * listImages; it runs once from onCreate and again after more images are appended.
	 */
	private void setupJazziness(JazzyViewPager.TransitionEffect effect, int pos) {
		mJazzy = (JazzyViewPager) findViewById(R.id.detailViewPager);
		mJazzy.setTransitionEffect(effect);
		fragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		mJazzy.setAdapter(fragmentPagerAdapter);
		mJazzy.setPageMargin(0);
		mJazzy.setCurrentItem(pos);
		mJazzy.setEnabled(false);

		mJazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				 swipePosition = pos;
				 // Keeps mImage in step with the visible page so share, comments, like and
				 // purchase act on it.
				 mImage = listImages.get(pos);
			}

			@Override
			public void onPageScrolled(int pos, float arg1, int arg2) {
				// This callback fires repeatedly during a drag, which is why the load below is
				// guarded by loading; that flag is raised in OnPreExecuteLoading.
				swipePosition = pos;
				// Load the next page of images when the last one is reached
				if(pos == listImages.size()-1 && !loading && actionType != 206 && actionType != -1 && actionType != 212){
					// The offset is the current list size and 20 images are requested, so with 40
					// images loaded the task asks for images 40 to 59 with the stored actionType,
					// userId and querry.
					ImageListLoadByTypeTask	asyncTask  = new ImageListLoadByTypeTask(DetailActivity.this, DetailActivity.this, querry );
					asyncTask.execute(actionType, listImages.size(),20, userId);
					
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
	}

	private void returnBackScreen() {
		// Only an authenticated viewer returns the possibly grown list with RESULT_OK; otherwise
		// the activity finishes without setting a result here.
		if(mIsAuth){
			Intent i = new Intent();
			i.putExtra("list", listImages);
			setResult(RESULT_OK, i);
		}
		finish();
		// Applied after finish so the closing screen uses the slide animations instead of the
		// default transition.
		overridePendingTransition(R.animator.slide_out_right, R.animator.slide_in_left);
	}
	
	@Override
	public void OnBackClick() {
		returnBackScreen();
	}

	@Override
	public void OnDoneClick() {
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu keys are consumed by returning true; menu opens the share screen, and any
		// other key goes to the superclass.
		boolean flag = true;
		switch(keyCode)
		{
        	case KeyEvent.KEYCODE_BACK:
            	onBackPressed();
            	break;
            case KeyEvent.KEYCODE_MENU:
            	OnShareClick();
            	break;
            default:
            	return super.onKeyDown(keyCode, event);
		}

		return flag;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// For a viewer who was not authenticated, the login popup is removed, and if a login has
		// happened meanwhile the screen closes so the caller can reload with a signed-in user.
		if(!mIsAuth){
			hideLoginOptions();
	    	if ( AuthManager.getInstance(this).isLoggedIn() ) {
	    		returnBackScreen();
	    		return;
	    	}
		}
		
		if(mContent != null){
			Log.d(TAG, "Refreshing not needed");
		}
		
		// Makes the pager refresh its pages whenever the screen comes back, for example after the
		// comments screen changed an image.
		if(fragmentPagerAdapter != null){
			fragmentPagerAdapter.notifyDataSetChanged();
		}
		
		try{
			IABManager.onResume();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels any in-flight purchase report and drops the reference so a later purchase
		// creates a new task.
		if(mSendPromoPurchaseTask != null){
			mSendPromoPurchaseTask.cancel(true);
			mSendPromoPurchaseTask = null;
		}
	}

	@Override protected void onDestroy() {
		// Billing is shut down before the superclass so it runs while the activity is still valid;
		// a failure there is only printed so destruction continues.
		try{
			IABManager.onDestroy();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Returns the launching intent itself with RESULT_OK, to the parent activity when this one is
	 * embedded.
	 */
	private void setResult(){
		Intent data = getIntent();
        if (getParent() == null) {
          setResult(RESULT_OK, data);
        } else {
          getParent().setResult(RESULT_OK, data);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			// When the billing controller returns false, the request is logged as handled and the
			// switch below is skipped; if the call throws, the switch still runs.
			if (!IABManager.getInstance().getController().onActivityResult(requestCode, resultCode, data)) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
				return;
			}else{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
        
		String errorMsg;
		
		// Cases RESULT_SIGNIN to RESULT_RESTORE behave alike. Either message extra is shown in a
		// dialog and no result is set. Otherwise RESULT_OK goes back with the launching intent.
		switch (requestCode) {
			// A success message is checked before an error message, so if both extras are present
			// only the success message is shown.
			case BravaRelApplication.RESULT_SIGNIN:
				if(resultCode == RESULT_OK){ 
					if(data != null){
						errorMsg = data.getStringExtra("authenticated_success");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
						errorMsg = data.getStringExtra("authenticated_error");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
	  					setResult();
					}else{
						setResult();
					}
				}
				break;
			case BravaRelApplication.RESULT_SIGNUP:
				if(resultCode == RESULT_OK){
					if(data != null){
						errorMsg = data.getStringExtra("authenticated_success");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
						errorMsg = data.getStringExtra("authenticated_error");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
	  					setResult();
					}else{
						setResult();
					}
				}
				break;
				
			case BravaRelApplication.RESULT_FACEBOOK:
				if(resultCode == RESULT_OK){
					if(data != null){
						errorMsg = data.getStringExtra("authenticated_success");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
						errorMsg = data.getStringExtra("authenticated_error");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
	  					setResult();
					}else{
						setResult();
					}
				}
				break;

			case BravaRelApplication.RESULT_TWITTER:
				if(resultCode == RESULT_OK){
					if(data != null){
						errorMsg = data.getStringExtra("authenticated_success");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
						errorMsg = data.getStringExtra("authenticated_error");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
	  					setResult();
					}else{
						setResult();
					}
					
				}
				break;

			case BravaRelApplication.RESULT_RESTORE:
				if(resultCode == RESULT_OK){
					if(data != null){
						errorMsg = data.getStringExtra("authenticated_success");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
						errorMsg = data.getStringExtra("authenticated_error");
						if(errorMsg != null){
							showErrorDialog(errorMsg);
							break;
						}
	  					setResult();
					}else{
						setResult();
					}
				}
				break;
			// The error dialog and the deletion handling below are independent, so one result can
			// both show an error and close the screen.
			case RESULT_SHARE:
				if(resultCode == RESULT_OK){ 
					if(data != null){
						errorMsg = data.getStringExtra("result_share_error");
						if(errorMsg != null){
							mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, errorMsg, getString(R.string.report_close), null,
									new InfoDialog.OnDialogClickListener() {
								
								@Override
								public void OnCancelClick() {
								}
								
								@Override
								public void OnButtonPositiveClick(String data) {
								}
								
								@Override
								public void OnButtonNegativeClick() {
									mInfoDialog.dismissAllowingStateLoss();
									mInfoDialog = null;
								}
							});
							mInfoDialog.show(mFragmentManager, "ReportInfo");
						}
						// Long.MIN_VALUE marks the extra as absent, so any other id means the
						// shared image was deleted.
						long photo_id = data.getLongExtra("photo_deleted_success", Long.MIN_VALUE);
						if(photo_id != Long.MIN_VALUE){
							// Image was deleted
							Intent it = getIntent();
							it.putExtra("photo_deleted_success", photo_id);
					        if (getParent() == null) {
					          setResult(RESULT_OK, it);
					        } else {
					          getParent().setResult(RESULT_OK, it);
					        }
					        // Closes right away since the deleted image's page should no longer be
					        // shown; the caller receives the id on the launching intent.
					        finish();
						}
					}
				}
				break;
			case RESULT_COMMENTS:
				// The comments screen may send back an updated image, which replaces mImage before
				// the current page redraws.
				if(resultCode == RESULT_OK && data != null){
					try{
						Image image = data.getParcelableExtra("image");
						if(image != null){
							setImage(image);
						}
						if(mContent != null){
							mContent.refresh();
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				break;
			case RESULT_USERS:
			// Results for the user identification screen need no handling here.
			default:
				break;
		}
	}

	/**
	 * Used for both success and error messages from the sign-in flows; the close button dismisses
	 * the dialog and clears the field.
	 */
	private void showErrorDialog(String errorMsg){
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, errorMsg, getString(R.string.report_close), null,
				new InfoDialog.OnDialogClickListener() {
			
			@Override
			public void OnCancelClick() {
			}
			
			@Override
			public void OnButtonPositiveClick(String data) {
			}
			
			@Override
			public void OnButtonNegativeClick() {
				mInfoDialog.dismissAllowingStateLoss();
				mInfoDialog = null;
			}
		});
		mInfoDialog.show(getSupportFragmentManager(), "errorDialog");		
	}
	
	@Override
	public void OnLikeClick() {
		// The page is refreshed before the like request starts, and the task reports back through
		// likeTaskFinished on this activity.
		if(mIsAuth){
			mContent.refresh();
			LikeImageTask likeTask = new LikeImageTask(this, null, mImage, true, this);
			likeTask.execute();
		}
	}

	@Override
	public void OnCommentsClick() {
		if(mIsAuth){
			// Started for a result so onActivityResult can pick up the image as changed by the
			// comments screen.
			Intent i = new Intent(this, CommentsActivity.class);
			i.putExtra("image", mImage);
			i.putExtra("btn_back_caption", "Photo");
			startActivityForResult(i, RESULT_COMMENTS);
			overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		}
	}

	@Override
	public void OnStarClick() {
		// Asks for confirmation first; only the buy button starts a purchase.
		if(mIsAuth){
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_request, getString(R.string.report_buy_promo),
					getString(R.string.report_close), getString(R.string.report_buy), new InfoDialog.OnDialogClickListener() {
				
				@Override
				public void OnCancelClick() {
				}
				
				@Override
				public void OnButtonPositiveClick(String data) {
					try{
						// The purchase outcome does not come back here but through
						// onPurchaseStateChanged or onPurchaseFailed.
						IABManager
							.getInstance()
							.getController()
							.requestPurchase("image_promotion");
					}catch(Exception e){
						e.printStackTrace();
					}
					mInfoDialog.dismissAllowingStateLoss();
					mInfoDialog = null;
				}
				
				@Override
				public void OnButtonNegativeClick() {
					mInfoDialog.dismissAllowingStateLoss();
					mInfoDialog = null;
				}
			});
			mInfoDialog.show(mFragmentManager, "BuyPromo");
		}
	}
	
	@Override
	public void OnShareClick() {
		// Started for a result so the share screen can report an error or a deleted photo.
		if(mIsAuth){
			Intent i = new Intent(this, ShareActivity.class);
			i.putExtra("image", mImage);
			startActivityForResult(i, RESULT_SHARE);
			overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
		}
	}
	
	@Override
	public void OnUsersClick() {
		// Unlike the other footer actions, this one runs whatever mIsAuth holds.
		Intent i = new Intent(this, IdentifyUserActivity.class);
		i.putExtra("image", mImage);
		startActivityForResult(i, RESULT_USERS);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	/** Pager adapter with one details fragment per image. */
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Each page receives the auth flag and its image through an Intent given to setData.
		 */
		@Override
		public Fragment getItem(int position) {
			Intent data = new Intent();
			data.putExtra("auth", mIsAuth);
			data.putExtra("image", listImages.get(position));

			DetailsFragment res = DetailsFragment.newInstance();
			res.setData(data);

			return res;
		}

		@Override
		public int getCount() { 
			return listImages.size();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			mContent = (DetailsFragment) object;
		}

	};

	/**
	 * Loads feed images by offset and count, holding loading raised from construction until it
	 * finishes or is cancelled.
	 */
	public class LoadFeedImages extends AsyncTask<Integer, Void, ArrayList<Image> > {

		public LoadFeedImages(MyFragmentPagerAdapter adapter) {
			loading = true;
		}

		@Override
		protected void onPreExecute() {

			// Touches outside the progress dialog do not close it.
			mProgressHUD = ProgressHUD.show(mFragmentManager, getString(R.string.spinner_loading), true, true, null);
			mProgressHUD.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loading = false;
		}
		
		@Override
		protected ArrayList<Image> doInBackground(Integer... params) {

			Log.i(TAG, "Started to download user feed");
			// The first parameter is the offset into the feed and the second the number of images.
			int offset = params[0];
			int count  = params[1];
			
			ArrayList<Image> lRes = null;
			try{
				RequestExecuter executer = new RequestExecuter(DetailActivity.this);
				lRes = executer.getFeedImages(offset, count);
			}catch (Exception e) {
				e.printStackTrace();
			}
			// Null when the request threw, since lRes keeps its initial value.
			return lRes;
		}

		@Override
		protected void onPostExecute(ArrayList<Image> result) {
			loading = false;
			// The new images are only appended when the progress dialog is still showing at the
			// end of the load.
			if(mProgressHUD != null && mProgressHUD.isShowing()){
				mProgressHUD.dismissAllowingStateLoss();
				super.onPostExecute(result);
				listImages.addAll(result);
				setupJazziness(JazzyViewPager.TransitionEffect.CubeOut, swipePosition);
			}
		}

	}

	/**
	 * Sends a completed purchase together with the current image through RequestExecuter and
	 * reacts to the outcome.
	 */
	public class SendPromoPurchaseTask extends AbstractRequestTask {

		private Transaction mTransaction;

		public SendPromoPurchaseTask(FragmentActivity activity, Transaction transaction) {
			super(activity);
			mTransaction = transaction;
		}

		@Override
		public void OnRequest(String[] args) {
			publishProgress("Please wait...");
			RequestExecuter executer = new RequestExecuter(getActivity());
			// mResponse is the field the base request task evaluates to decide between the
			// success, error and exception callbacks.
			mResponse = executer.sendPurchase(mTransaction, mImage);
		}

		@Override
		public void OnRequestSuccess(String results) {
			try{
				// Only the "image_promotion" product marks mImage as promoted; the page then
				// redraws through the same path a finished like uses.
				if(mTransaction.mSku.equals("image_promotion")){
					mImage.isPromoted = true;
					if(mContent != null){
						mContent.likeTaskFinished(null, mImage);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void OnRequestError(String error) {
			// mErrorMessage comes from the base task, so the dialog shows its message rather than
			// the error argument.
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, mErrorMessage,
					getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {

				@Override
				public void OnCancelClick() {
				}

				@Override
				public void OnButtonPositiveClick(String data) {
				}

				@Override
				public void OnButtonNegativeClick() {
					mInfoDialog.dismissAllowingStateLoss();
					mInfoDialog = null;
				}
			});
			mInfoDialog.show(mFragmentManager, "ReportInfo");
		}

		@Override
		public void OnRequestException(String results) {
			// Same dialog as OnRequestError, again showing the base task's mErrorMessage.
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, mErrorMessage,
					getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {

				@Override
				public void OnCancelClick() {
				}

				@Override
				public void OnButtonPositiveClick(String data) {
				}

				@Override
				public void OnButtonNegativeClick() {
					mInfoDialog.dismissAllowingStateLoss();
					mInfoDialog = null;
				}
			});
			mInfoDialog.show(mFragmentManager, "ReportInfo");
		}

	}

	@Override
	public void likeTaskFinished(Holder holder, Image image) {
		if(mIsAuth){
			mContent.likeTaskFinished(holder, image);
		}
	}
	
	@Override
	public void onBillingChecked(boolean supported) {
	}

	@Override
	public void onSubscriptionChecked(boolean supported) {
	}

	@Override
	public void onPurchaseStateChanged(Transaction transaction) {
		// Every reported purchase state starts a new report task, kept in the field so onPause can
		// cancel it.
		mSendPromoPurchaseTask = new SendPromoPurchaseTask(this, transaction);
		mSendPromoPurchaseTask.execute();
	}

	@Override
	public void onPurchaseFailed() {
		// A failed purchase only shows the store error message; the image is left unchanged.
		mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info, getString(R.string.error_buy_market),
				getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
			
			@Override
			public void OnCancelClick() {
			}
			
			@Override
			public void OnButtonPositiveClick(String data) {
			}
			
			@Override
			public void OnButtonNegativeClick() {
				mInfoDialog.dismissAllowingStateLoss();
				mInfoDialog = null;
			}
		});
		mInfoDialog.show(mFragmentManager, "ReportInfo");
	}

	@Override
	public void onSubscriptionExpired() {
		
	}
	
    /**
     * Toggles the popup: the first call adds it into ID_CONTENT and the next call removes it.
     */
    public void showLoginOptions(){
    	if ( mLoginOptions == null ){
    		mLoginOptions = LoginOptionsPopup.newInstance(true);
    		mFragmentManager
    			.beginTransaction()
    			.add(ID_CONTENT, mLoginOptions)
    			.commit();
    	} else {
    		mFragmentManager
				.beginTransaction()
				.remove( mLoginOptions )
				.commit();
    		mLoginOptions = null;
    	}
    }
    
    /**
     * Unlike showLoginOptions this never adds, so calling it with no popup showing does nothing.
     */
    public void hideLoginOptions(){
    	if(mLoginOptions != null){
    		mFragmentManager
			.beginTransaction()
			.remove( mLoginOptions )
			.commit();
    		mLoginOptions = null;
    	}
    }

	@Override
	public void onClick(User user, String searchString, String part) {
		if(mIsAuth){
			if("users".equals(part)){
				Intent i = new Intent(this, ProfileActivity.class);
				// A leading at sign is dropped before trimming, so "@foo " becomes the profile
				// name "foo".
				if(searchString.startsWith("@")){
					i.putExtra("name", searchString.substring(1).trim());
				}else{
					i.putExtra("name", searchString.trim());
				}
				i.putExtra("btn_back_caption", "Photo");
				this.startActivity(i);
				overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			}else{
				if("tags".equals(part)){
					Intent i = new Intent(this, TagActivity.class);
					i.putExtra("tag_name", searchString.trim());
					i.putExtra("btn_back_caption", "Photo");
					this.startActivity(i);
					overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
				}
			}
		}
	}
	
	/**
	 * Replaces the first list entry whose id matches with a parcel-rebuilt copy of the given
	 * image; with no match or a null list the list stays unchanged.
	 */
	public void updateImage(Image image) {
		if(listImages != null && image != null){
			int count = listImages.size();
			for(int i = 0; i < count; ++i){
				Image im = listImages.get(i);
				if(im.id == image.id){
					Parcel parcel = Parcel.obtain();
					image.writeToParcel(parcel, 0);
					parcel.setDataPosition(0);

					listImages.set(i, Image.CREATOR.createFromParcel(parcel));
					parcel.recycle();
					break;
				}
			}
		}
	}
	
	@Override
	public void OnPreExecuteLoading() {
		loading = true;
		mProgressHUD = ProgressHUD.show(mFragmentManager, getString(R.string.spinner_loading), true, true, null);
		mProgressHUD.setCanceledOnTouchOutside(false);
	}

	@Override
	public void OnPostExecuteLoading(ArrayList<Image> result) {
		loading = false;
		// New images are appended only when the progress dialog is still showing and the result is
		// non-empty, and the pager is then rebuilt at the current page.
		if(mProgressHUD != null && mProgressHUD.isShowing()){
			mProgressHUD.dismissAllowingStateLoss();
			if(result != null &&  result.size() > 0){
				listImages.addAll(result);
				setupJazziness(JazzyViewPager.TransitionEffect.CubeOut, swipePosition);
			}
		}
		
	}

	@Override
	public void OnErrrorCatched(String errorMessage) {
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}
}
