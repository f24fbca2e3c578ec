package com.bravarel.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.bravarel.fragment.base.Holder;
import com.bravarel.http.RequestExecuter;
import com.bravarel.listener.LikeImageCallback;
import com.bravarel.pojo.Image;

import org.json.JSONObject;

/**
 * Likes an image, or with the like button toggles the like. A double tap on a liked image sends
 * nothing. The image takes the server's like state, and the callback always runs, so the caller
 * can restore its like icon.
 */
public class LikeImageTask extends AsyncTask<Void, Void, Image> {

	private Activity mActivity;
	private Holder mHolder;
	private Image mImage;
	private boolean mToggle;
	private LikeImageCallback mCallback;

	public LikeImageTask(Activity activity, Holder holder, Image image, LikeImageCallback callback) {
		this(activity, holder, image, false, callback);
	}

	public LikeImageTask(Activity activity, Holder holder, Image image, boolean toggle, LikeImageCallback callback) {
		mActivity = activity;
		mHolder = holder;
		mImage = image;
		mToggle = toggle;
		mCallback = callback;
	}

	@Override
	protected Image doInBackground(Void... params) {
		if (mImage.isLiked && !mToggle)
			return null;
		try {
			RequestExecuter executer = new RequestExecuter(mActivity);
			String response = mImage.isLiked ? executer.unlikeImage(mImage.shortName)
					: executer.likeImage(mImage.shortName);
			JSONObject json = new JSONObject(response);
			if (ServerRequestHelperTask.STATUS_SUCCESS.equals(json.getString("status")))
				return new Image(json.getJSONObject("image"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Image result) {
		super.onPostExecute(result);
		if (result != null) {
			mImage.isLiked = result.isLiked;
			mImage.likesCount = result.likesCount;
			if (result.likes != null)
				mImage.likes = result.likes;
		}
		mCallback.likeTaskFinished(mHolder, mImage);
	}
}
