/*
 * Fetches one page of images in the background and hands it, or null with an error text, to the
 * listener. The executer returns feed pages as a list. For the other types it fills the list
 * passed in and returns the raw reply, whose status decides between that list and null.
 * onPostExecute reports any error before passing the result on.
 */
package com.bravarel.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Image;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the next page of the list the detail pager was opened from. Params: action type, offset,
 * limit, and the user id (the album id for albums). Tag and search pages use the query.
 */
public class ImageListLoadByTypeTask extends AsyncTask<Integer, Void, ArrayList<Image>> {

	public interface OnImageListLoaded {
		void OnPreExecuteLoading();

		void OnPostExecuteLoading(ArrayList<Image> result);

		void OnErrrorCatched(String errorMessage);
	}

	private Activity mActivity;
	private OnImageListLoaded mListener;
	private String mQuery;
	private String mErrorMessage;

	public ImageListLoadByTypeTask(Activity activity, OnImageListLoaded listener, String query) {
		mActivity = activity;
		mListener = listener;
		mQuery = query;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mListener.OnPreExecuteLoading();
	}

	@Override
	protected ArrayList<Image> doInBackground(Integer... params) {
		// All four params are required, even for types that ignore the id, and they are read
		// before the try.
		int type = params[0];
		int offset = params[1];
		int limit = params[2];
		int id = params[3];
		ArrayList<Image> list = new ArrayList<Image>();
		try {
			RequestExecuter executer = new RequestExecuter(mActivity);
			String response = null;
			switch (type) {
			case 205:
				list = executer.getFeedImages(offset, limit);
				// A null feed page gives null with the generic error.
				if (list == null)
					mErrorMessage = mActivity.getString(R.string.error_occurred);
				return list;
			case 207:
				response = executer.loadForUserId(id, offset, limit, list);
				break;
			case 208:
				response = executer.loadLikedImagesForUserId(id, offset, limit, list);
				break;
			case 209:
				response = executer.loadImagesWithTag(mQuery, offset, limit, list);
				break;
			case 210:
				response = executer.searchImages(mQuery, offset, limit, list);
				break;
			case 211:
				response = executer.loadImagesAlbum(id, offset, limit, list);
				break;
			// An unknown type gives an empty list and no error.
			default:
				return list;
			}

			// A reply that isn't a JSON object with a status throws here and ends in the catch
			// with the generic error.
			JSONObject json = new JSONObject(response);
			if (!ServerRequestHelperTask.STATUS_SUCCESS.equals(json.getString("status"))) {
				JSONArray errors = json.optJSONArray("errors");
				mErrorMessage = errors != null && errors.length() > 0 ? errors.getString(0)
						: mActivity.getString(R.string.error_occurred);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = mActivity.getString(R.string.error_occurred);
			return null;
		}
		return list;
	}

	@Override
	protected void onPostExecute(ArrayList<Image> result) {
		super.onPostExecute(result);
		// On failure the listener gets the error first, then OnPostExecuteLoading with null.
		if (mErrorMessage != null)
			mListener.OnErrrorCatched(mErrorMessage);
		mListener.OnPostExecuteLoading(result);
	}
}
