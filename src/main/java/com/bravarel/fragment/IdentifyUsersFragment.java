/*
 * Shows one photo with its author's name, avatar and age, and lays tag views (UserIdentifyView)
 * over the photo inside its RelativeLayout, keeping them in arrayListUsersData. On each resume the
 * image's tags are fetched by UserTaggingsLoadTask, and one view is built per tagging before the
 * overlay is redrawn. On the owner's photo a tap adds an empty tag, and selecting it opens the
 * friend list. A tag view that gets a user is uploaded; dragging a stored tag sends an update, and
 * deleting one sends a destroy request. Each request runs in a UserTaggingsUploadTask, which
 * writes the server's tagging back into the view or shows the first server error in a dialog.
 */
package com.bravarel.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.activity.FriendListActivity;
import com.bravarel.activity.ProfileActivity;
import com.bravarel.app.ParseUtils;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Holder;
import com.bravarel.http.RequestExecuter;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;
import com.bravarel.pojo.UserTagging;
import com.bravarel.view.InfoDialog;
import com.bravarel.view.SquareImageView;
import com.bravarel.view.UserIdentifyView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyUsersFragment extends Fragment {

	/**
	 * Used as the request code when FriendListActivity is started, and compared against the result
	 * code in onActivityResult.
	 */
	public static final int CODE_USER_SELECTED = 101;

	private View mView;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options,avatarOptions;
	private ClickableStringPartListener mListener;
	private FragmentManager mFragmentManager;
	/**
	 * Created once in onCreateView and reused; refresh skips its work while it is null, and
	 * refreshTags dereferences it, so it must exist first.
	 */
	private ImageHolder mHolder = null;
	private Image mImage = null;
	private InfoDialog mInfoDialog = null;
	/**
	 * Most recent upload task; checkTaskState drops the reference before each new request, and a
	 * successful onPostExecute clears it.
	 */
	private UserTaggingsUploadTask uploadTask;
	/**
	 * Tag views for the current image; refreshTags re-adds them all to the image layout, after the
	 * image itself.
	 */
	private ArrayList<UserIdentifyView> arrayListUsersData;
	/**
	 * Tag view last sent to the friend list or last dragged; onActivityResult writes the chosen
	 * user into it.
	 */
	private UserIdentifyView clickedUser;

	/**
	 * Opens the author's profile by name, with "Photo" as the back caption and a slide-left
	 * transition.
	 */
	private View.OnClickListener mProfileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),ProfileActivity.class);
			intent.putExtra("btn_back_caption", "Photo");
			intent.putExtra("name", mImage.authorName);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);	
		}
	};


	/**
	 * Listener and image are set on the instance, not in arguments, so a recreated fragment loses
	 * both and onCreateView falls back to the host intent's image.
	 */
	public static final IdentifyUsersFragment newInstance(ClickableStringPartListener listener,Image image){
		IdentifyUsersFragment fragment = new IdentifyUsersFragment();
		fragment.setListener(listener);
		fragment.setImage(image);
		return fragment;
	}

	public void setListener(ClickableStringPartListener listener){
		mListener = listener;
	}

	public void setImage(Image image){
		mImage = image;
	}


	/**
	 * Binds author name, avatar, time-ago status and photo, using the medium-size URL when it is
	 * non-empty and the full URL otherwise. Does nothing until both the image and the holder
	 * exist.
	 */
	public void refresh(){
		if(mImage!=null && mHolder != null){
			mHolder.authorNameView.setText(mImage.authorName);
			mHolder.authorPictureView.setOnClickListener(mProfileListener);
			buildStatus(mHolder.statusView,mImage);
			mImageLoader.displayImage(mImage.authorAvatar, mHolder.authorPictureView, avatarOptions);

			if(!TextUtils.isEmpty(mImage.mediumURL)){
				mImageLoader.displayImage(mImage.mediumURL, mHolder.imageView, options);
			}else{
				mImageLoader.displayImage(mImage.url, mHolder.imageView, options);	
			}
			refreshTags();
		}		
	}

	private void refreshTags() {
		// keep the first child (the image), drop all tag views
		int cnt = mHolder.relativeLayoutImage.getChildCount();
		mHolder.relativeLayoutImage.removeViews(1, cnt-1);
		// Each kept view is marked selected, redrawn for owner or viewer, and given fresh
		// callbacks before it goes back into the layout.
		for(UserIdentifyView userView:arrayListUsersData){
			UserTagging userTagging = userView.getUserTagging();
			userView.notifyUserSelected();
			userView.refresh(mImage.isMyImage());
			userViewSetListeners(userView);
			// A failed addView is only logged, and the loop goes on with the next tag.
			try{
				mHolder.relativeLayoutImage.addView(userView);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Installs the select, delete, drag and user-selected callbacks; called for each tag view,
	 * whether new, loaded or redrawn.
	 */
	private void userViewSetListeners(UserIdentifyView userIdentifyView) {
		userIdentifyView.setOnButtonsClickListener(new UserIdentifyView.onButtonsClickListener() {

			@Override
			public void onUserSelectClick(UserIdentifyView userView,boolean isMyPic) {
				// Owner: an empty tag (no user and no stored tagging) opens the friend list and is
				// remembered in clickedUser, while a filled tag only shows a toast. Viewer: only a
				// stored tagging with a profile opens that profile.
				if(isMyPic){ //my own picture allow user select
					if(userView.getUser()==null && userView.getUserTagging() == null){ //No friend is selected
						Intent intent = new Intent(getActivity(),FriendListActivity.class);
						clickedUser = userView;
						startActivityForResult(intent, CODE_USER_SELECTED);				
					}else{
						Toast.makeText(getActivity(), "User already selected", Toast.LENGTH_SHORT).show();
					}						
				}else{
					if(userView.getUserTagging()!=null && userView.getUserTagging().getProfile()!=null){ //only if selected
						Intent intent = new Intent(getActivity(),ProfileActivity.class);
						intent.putExtra("name", userView.getUserTagging().getProfile().username);
						intent.putExtra("btn_back_caption", "Photo");
						startActivity(intent);	
						getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
					}				
				}

			}

			@Override
			public void onDeleteClick(UserIdentifyView userView) {
				//check if userview already on server
				if(userView.getUserTagging()!=null){
					// Only tags with a server tagging need a destroy request; a tag never uploaded
					// is just dropped locally. Removal from the list and the layout does not wait
					// for the request.
					deleteUserFromServer(userView);
				}
				arrayListUsersData.remove(userView);
				mHolder.relativeLayoutImage.removeView(userView);
			}
		});

		userIdentifyView.setOnDragFinishListener(new UserIdentifyView.onDragFinishListener() {

			@Override
			public void onDragFinish(UserIdentifyView userIdentifyView) {
				// Positions are sent only for stored tags; an unsaved tag keeps its new position
				// until it is uploaded with a user.
				if(userIdentifyView.getUserTagging() != null){ //check if already on server
					updateUserOnServer(userIdentifyView);
				}
				clickedUser = userIdentifyView;

			}
		});

		userIdentifyView.setOnUserSelectedListener(new UserIdentifyView.OnUserSelectedListener() {

			@Override
			public void onUserSelected(UserIdentifyView userIdentifyView) {
				// A new tag is uploaded here once a user has been set on its view.
				if(userIdentifyView.getUser()!=null){
					uploadUserToServer(userIdentifyView);
				}				
			}
		});
	}


	@Override
	public void onResume() {
		super.onResume();
		// Tags are reloaded from the server on every resume, posted after the image measuring in
		// onCreateView, since their views need imageInfo. refresh draws the current list now, and
		// the loaded tags redraw it again when they arrive.
		mView.post(new Runnable() {
			@Override
			public void run() {
				loadUserTags();
			}
		});
		refresh();
	}

	private void loadUserTags() {
		if(arrayListUsersData == null){
			arrayListUsersData = new ArrayList<UserIdentifyView>();
		}else {
			arrayListUsersData.clear();
		}
		UserTaggingsLoadTask userTaggingsLoadTask = new UserTaggingsLoadTask(mImage,arrayListUsersData,new OnTagsLoadedListener() {

			@Override
			public void onTagsLoaded(String data) {
				// Cleared again on arrival, so tag views added by touch while the request ran are
				// dropped from the list, and refreshTags then removes them from the layout as
				// well.
				if(arrayListUsersData!=null){
					arrayListUsersData.clear();
				}
				try{			
					JSONObject json = new JSONObject(data);			
					// A response lacking "status" or "user_taggings" throws JSONException, which
					// is logged; the list stays empty and the layout is not redrawn.
					if(json.getString("status").equals(UserTaggingsUploadTask.STATUS_SUCCESS)){				
						JSONArray jsonArray = json.getJSONArray("user_taggings");
						for(int i=0;i<jsonArray.length();i++){
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// Each view needs the imageInfo measured in onCreateView, which is why
							// the load is posted rather than started directly.
							UserIdentifyView userIdentifyView = new UserIdentifyView(getActivity(),imageInfo,mImage.isMyImage());
							UserTagging userTagging = new UserTagging(jsonObject);
							userIdentifyView.setUserTagging(userTagging);
							userIdentifyView.refresh(mImage.isMyImage());
							userViewSetListeners(userIdentifyView);
							arrayListUsersData.add(userIdentifyView);
						}
						refreshTags();
					}
				}catch(JSONException e){
					e.printStackTrace();				
				}		

			}
		});
		userTaggingsLoadTask.execute();		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentManager = getChildFragmentManager();
		arrayListUsersData = new ArrayList<UserIdentifyView>(); 
	}

	/**
	 * Set by the runnable posted in onCreateView; null until that runnable has run.
	 */
	UserIdentifyView.ImageInfo imageInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A fragment the system recreates skips newInstance; it shows the host's image.
		if(mImage == null){
			mImage = getActivity().getIntent().getParcelableExtra("image");
		}

		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		avatarOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(6))
		.build();
		mImageLoader = BravaRelApplication.imageLoader;	
		mView = inflater.inflate(R.layout.fragment_users_identify, container, false);

		// The holder outlives view recreation, but its fields are rebound to the newly inflated
		// views every time.
		if(mHolder == null){
			mHolder = new ImageHolder();
		}
		// init the item view's
		mHolder.authorNameView = (TextView) mView.findViewById(R.id.author_name);
		mHolder.authorPictureView = (ImageView) mView.findViewById(R.id.author_picture);
		mHolder.imageView = (SquareImageView) mView.findViewById(R.id.image_view);
		mHolder.statusView = (TextView) mView.findViewById(R.id.status_view);
		mHolder.topProgressBar = (ProgressBar) mView.findViewById(R.id.like_top_progress_bar);
		mHolder.relativeLayoutImage = (RelativeLayout) mView.findViewById(R.id.rlImage);

		// measure the image view once laid out, to map tag positions between image and view
		mView.post(new Runnable() {

			@Override
			public void run() {

				// The scales map view pixels to image pixels, and viewCoords holds the layout's
				// screen offset. Example: a 1000x800 image shown in a 500x400 view gives
				// scaleWidth = 2.0 and scaleHeight = 2.0.
				int[] viewCoords = new int[2];
				mHolder.relativeLayoutImage.getLocationOnScreen(viewCoords);
				int imageHeigh = mHolder.imageView.getHeight();
				int imageWidth = mHolder.imageView.getWidth();
				float scaleHeight = (float)mImage.height / (float)mHolder.imageView.getHeight();
				float scaleWidth = (float)mImage.width / (float)mHolder.imageView.getWidth();
				imageInfo = new UserIdentifyView.ImageInfo(imageHeigh,imageWidth,viewCoords[0],viewCoords[1],scaleWidth,scaleHeight);

			}
		});

		// Only the owner can add tags by tapping the photo.
		if(mImage.isMyImage()){
			mHolder.imageView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// A tag is placed on finger-up, with each coordinate clamped so that it starts
					// at most 50 px before the right and bottom edges. Example: a layout 400 wide
					// and a tap at x=380 gives 380+50=430 > 400, so posX = 350; a tap at x=100
					// stays 100.
					if(motionEvent.getAction() == MotionEvent.ACTION_UP ){
						int posX;
						int posY;
						if(mHolder.relativeLayoutImage.getWidth()<(int)motionEvent.getX()+50){
							posX = mHolder.relativeLayoutImage.getWidth()-50;
						}else{
							posX = (int)motionEvent.getX();	
						}
						if(mHolder.relativeLayoutImage.getHeight()<(int)motionEvent.getY()+50){
							posY = mHolder.relativeLayoutImage.getHeight()-50;
						}else{
							posY = (int)motionEvent.getY();	
						}	

						UserIdentifyView userIdentifyView = new UserIdentifyView(getActivity(),posX,posY,imageInfo,mImage.isMyImage());

						userViewSetListeners(userIdentifyView);
						arrayListUsersData.add(userIdentifyView);
						mHolder.relativeLayoutImage.addView(userIdentifyView);
					}
					// No mater what, it's returning true, as we don't want to
					// release our control over touch events.
					return true;
				}
			});
		}

		// Draws the current list into the new layout; on first creation the list is empty, so only
		// the image child remains.
		refreshTags();
		
		return mView;
	}


	/**
	 * Each of the delete, update and upload helpers starts a fresh task, so requests for several
	 * tags can run at the same time.
	 */
	private void deleteUserFromServer(UserIdentifyView userIdentifyView) {
		checkTaskState();	
		uploadTask = new UserTaggingsUploadTask(RequestType.DestroyUser,userIdentifyView,mImage);			
		uploadTask.execute();	
	}

	/**
	 * At most one upload task is tracked. The previous one is not cancelled, so its request still
	 * runs and its result is applied in onPostExecute.
	 */
	private void checkTaskState() {
		if(uploadTask!=null){//keep old task running
			Log.i("TASK", "*PREVIOUS UPLOAD*");
			uploadTask = null;
		}
		Log.i("TASK", "+ NEW TASK +");
	}

	private void updateUserOnServer(UserIdentifyView userIdentifyView) {
		checkTaskState();	
		uploadTask = new UserTaggingsUploadTask(RequestType.Update,userIdentifyView,mImage);			
		uploadTask.execute();	
	}

	private void uploadUserToServer(UserIdentifyView userIdentifyView) {
		checkTaskState();	
		uploadTask = new UserTaggingsUploadTask(RequestType.NewUser,userIdentifyView,mImage);			
		uploadTask.execute();						
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Only a result code equal to CODE_USER_SELECTED is handled; the request code is not
		// checked, and the chosen user goes to clickedUser.
		if(resultCode==CODE_USER_SELECTED){
			User user = data.getParcelableExtra("user");
			clickedUser.setUser(user);
			clickedUser.notifyUserSelected();

		}

	}

	/**
	 * Status text is only the time-ago string of the image's createdAt.
	 */
	private void buildStatus(TextView view, Image image) {
		String timeAgo = ParseUtils.getTimeAgoString(image.createdAt);
		String status;
		status = timeAgo;
		view.setText(status);
	}

	public static class ImageHolder extends Holder
	{
		TextView authorNameView = null;
		TextView statusView = null;
		ImageView authorPictureView = null;
		SquareImageView imageView = null;
		ProgressBar topProgressBar = null;
		RelativeLayout relativeLayoutImage = null;
		public ImageHolder()
		{
			super();
		}
	}

	public void showErrorDialog(String message) {
		// Does nothing for a null message. The one-element array lets the callback dismiss its own
		// dialog, and mInfoDialog is cleared only if it still points to that dialog, so a newer
		// dialog's reference is kept.
		if (message != null)
		{
			final InfoDialog[] shown = new InfoDialog[1];
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
					message,
					getActivity().getString(R.string.report_close),
					null,
					new InfoDialog.OnDialogClickListener() {
				public void OnButtonPositiveClick(String email) {}
				public void OnCancelClick() {}
				public void OnButtonNegativeClick()
				{
					shown[0].dismissAllowingStateLoss();
					if (mInfoDialog == shown[0]) {
						mInfoDialog = null;
					}
				}
			});
			shown[0] = mInfoDialog;
			mInfoDialog.show(getActivity().getSupportFragmentManager(), "ReportInfo");
		}
	}

	enum RequestType{
		NewUser,
		Update,
		DestroyUser
	}

	/**
	 * Runs one create, update or destroy request in the background. On success, create and update
	 * store the response's "user_tagging" on the view; on failure the first entry of "errors"
	 * becomes the message. Destroy responses are not parsed.
	 */
	public class UserTaggingsUploadTask extends AsyncTask<Void,Void,Void>{		
		public static final String STATUS_SUCCESS = "success";
		public static final String STATUS_ERROR = "error";

		private RequestType requestType;
		private UserIdentifyView userIdentifyView;
		private Image image;
		private String mErrorMessage;

		public UserTaggingsUploadTask(RequestType requestType,UserIdentifyView userIdentifyView,Image image) {
			this.requestType = requestType;
			this.userIdentifyView = userIdentifyView;
			this.image = image;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(!isCancelled()){
				try {						
					RequestExecuter executer = new RequestExecuter(getActivity());							
					String response = "";
					// Exactly one executer call is made per request type: NewUser and DestroyUser
					// in the first chain, Update in the second.
					if(requestType == RequestType.NewUser){//new user
						response = executer.taggingNewUser(userIdentifyView,image);
					}else if(requestType ==  RequestType.DestroyUser){//destroy
						response = executer.taggingDestroyUser(userIdentifyView,image);
					}

					if(requestType ==  RequestType.Update){//update tag
						response = executer.taggingUpdateUser(userIdentifyView,image);
					}	
					if(!isCancelled() && (requestType == RequestType.NewUser || requestType == RequestType.Update)){

						try {
							JSONObject json = new JSONObject(response);
							if(json.getString("status").equals(STATUS_SUCCESS)){
								UserTagging userTagging = new UserTagging(json.optJSONObject("user_tagging"));
								userIdentifyView.setUserTagging(userTagging);
							}else{																
								JSONArray errors = json.getJSONArray("errors");
								if(errors!=null && errors.length()>0){
									mErrorMessage = errors.getString(0);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}						
					}

				} catch (Exception e) {
					e.printStackTrace();
					// An exception outside the inner JSON catch reports its toString, unless a
					// server error message was already taken.
					if(mErrorMessage==null){
						mErrorMessage = e.toString();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(!isCancelled()){
				if(mErrorMessage!=null){
					showErrorDialog(mErrorMessage);					
				}else{
					// After NewUser the view is marked selected and redrawn, and after Update it
					// is only redrawn; DestroyUser needs nothing, since the view was already
					// removed.
					if(requestType.equals(RequestType.NewUser)){
						userIdentifyView.notifyUserSelected();
						userIdentifyView.refresh(mImage.isMyImage());
					}
					if(requestType.equals(RequestType.Update)){
						userIdentifyView.refresh(mImage.isMyImage());
					}
					// Cleared only on success. After an error, the finished task stays referenced
					// until the next checkTaskState drops it.
					uploadTask = null;
				}
			}			
		}								
	}

	public interface OnTagsLoadedListener{
		void onTagsLoaded(String data);
	}
	/**
	 * Fetches all tags of an image in the background and returns the raw response. If the status
	 * is not success, the first entry of "errors" becomes the message shown in place of the
	 * result.
	 */
	public class UserTaggingsLoadTask extends AsyncTask<Void,Void,String>{

		public static final String STATUS_SUCCESS = "success";
		public static final String STATUS_ERROR = "error";

		private Image image;
		private ArrayList<UserIdentifyView> list;
		private OnTagsLoadedListener onTagsLoadedListener;
		private String mErrorMessage;


		public UserTaggingsLoadTask(Image image, ArrayList<UserIdentifyView> list,OnTagsLoadedListener onTagsLoadedListener) {
			this.image = image;
			this.list = list;
			this.onTagsLoadedListener = onTagsLoadedListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String response = null;
			try {						
				RequestExecuter executer = new RequestExecuter(getActivity());							
				response = executer.taggingGetTags(getActivity(), list, image);

				JSONObject json = new JSONObject(response);
				if(!json.getString("status").equals(STATUS_SUCCESS)){
					JSONArray errors = json.getJSONArray("errors");
					if(errors!=null && errors.length()>0){
						mErrorMessage = errors.getString(0);
					}
				}
				
			} catch (Exception e) {
				// If the request itself fails, response stays null and onPostExecute does nothing;
				// if only parsing fails, the string is still passed to the listener.
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String data) {
			super.onPostExecute(data);
			if(mErrorMessage!=null){
				showErrorDialog(mErrorMessage);					
			}else if(data != null){
				// The listener receives data only when a response arrived and no error message was extracted.
				onTagsLoadedListener.onTagsLoaded(data);
			}		
		}								
	}

}
