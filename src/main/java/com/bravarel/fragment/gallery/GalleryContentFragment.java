/*
 * Lists photo folders in a ListView. A background task scans the subdirectories of the media and
 * DCIM folders, keeps those holding JPEG files, and builds one row per folder with its name, a
 * file count and a small thumbnail. Results are gathered in the task's own list and merged into
 * mDirectories on the main thread, where the adapter reads them. Row taps go to the host activity,
 * which can map a position back to a folder with getDirectoryPath and getDirectoryName.
 */
package com.bravarel.fragment.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lightbox.android.photoprocessing.utils.BitmapUtils;
import com.bravarel.app.R;
import com.bravarel.utils.FileSystemHelper;
import com.walnutlabs.android.ProgressHUD;

import java.io.File;
import java.util.ArrayList;

public class GalleryContentFragment extends Fragment
{
	OnActionGalleryContentListener	mListener;

	private LoadTask		mLoadTask;

	private DirectoryAdapter	mAdapter;
	/**
	 * Backing list shared with mAdapter. It is only appended to, from onPostExecute or
	 * onCancelled, so row positions equal indexes here.
	 */
	private ArrayList<DirectoryData>	mDirectories;

	private ListView	mListviewCatalogs;

	public static final GalleryContentFragment newInstance()
	{
		GalleryContentFragment f = new GalleryContentFragment();

		return f;
	}

	public interface OnActionGalleryContentListener
	{
		public void OnItemCatalogClick(AdapterView<?> parent, View view, int position, long id);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (OnActionGalleryContentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnActionGalleryContentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDirectories = new ArrayList<DirectoryData>();
		mAdapter = new DirectoryAdapter(this.getActivity(), mDirectories);

		// The scan starts once per fragment instance here. After onPause cancels it, nothing in
		// this class restarts it.
		mLoadTask = new LoadTask();
		mLoadTask.execute();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mLoadTask != null) {
			if (mLoadTask.mProgressHUD != null)
				mLoadTask.mProgressHUD.dismissAllowingStateLoss();
			// Cancelling still leads to onCancelled once doInBackground returns, and that callback
			// appends whatever folders had been found by then.
			mLoadTask.cancel(true);
			mLoadTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.work_content_gallery, container, false);

		mListviewCatalogs = (ListView)v.findViewById(R.id.listview_catalogs);
		mListviewCatalogs.setAdapter(mAdapter);
		mListviewCatalogs.setOnItemClickListener(mCatalogClickListener);

		return v;
	}

    public AdapterView.OnItemClickListener mCatalogClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The activity handles the tap first and receives the same position that
			// getDirectoryPath and getDirectoryName expect.
			mListener.OnItemCatalogClick(parent, view, position, id);
			mAdapter.notifyDataSetChanged();	
		}
    };

	private class DirectoryData
	{
		public String title;
		public String path;
		public String count;
		public Bitmap thumb;

		public DirectoryData(String path, Bitmap thumb, String title, String count)
		{
			this.path = path;
			this.thumb = thumb;
			this.title = title;
			this.count = count;
		}
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the loaded list.
	 */
	public String getDirectoryPath(int position) {
		return mDirectories.get(position).path;
	}

	public String getDirectoryName(int position) {
		return mDirectories.get(position).title;
	}

	public class LoadTask extends AsyncTask<Void, Void, Void> implements
			DialogInterface.OnCancelListener {
		protected ProgressHUD mProgressHUD;
		/**
		 * Filled on the background thread and copied into mDirectories only from main-thread
		 * callbacks, so the adapter's list is not changed while rows are drawn.
		 */
		private ArrayList<DirectoryData> mLoaded = new ArrayList<DirectoryData>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cancelable progress dialog. This task is its cancel listener, so dismissing the
			// dialog cancels the scan.
			mProgressHUD = ProgressHUD.show(getActivity().getSupportFragmentManager(),
					getActivity().getString(R.string.spinner_loading),
					true, true, this);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressHUD != null)
				mProgressHUD.dismissAllowingStateLoss();

			super.onPostExecute(result);

			mDirectories.addAll(mLoaded);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			mDirectories.addAll(mLoaded);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			String path = FileSystemHelper.getMediaDirectory();
			ArrayList<File> dirs = FileSystemHelper.getDirectories(path);
			path = FileSystemHelper.getDCIMDirectory();
			ArrayList<File> dirs2 = FileSystemHelper.getDirectories(path);
			// Media folders come first, then DCIM folders, which sets the row order.
			dirs.addAll(dirs2);

			int dirCount = dirs.size();

			if (dirCount > 0) {
				for (int i = 0; i < dirCount; i++) {
					File directory = dirs.get(i);

					String title = directory.getName();
					String count;
					Bitmap mThumb = null;

					File[] files = FileSystemHelper.getJpegFiles(directory);
					// Folders with no JPEG files, or where the lookup returns null, get no row.
					if (files != null && files.length > 0) {
						// For example, 12 JPEG files give the count text (12).
						count = "(" + String.valueOf(files.length) + ")";
						try {
							// The thumbnail comes from the last file in the returned array,
							// sampled for a 60 by 60 target. If loading throws, the row is still
							// kept with a null thumb.
							mThumb = BitmapUtils.getSampledBitmap(files[files.length - 1].getAbsolutePath(), 60,60);
						} catch (Exception e) {
							e.printStackTrace();
						}

						DirectoryData mData = new DirectoryData(directory.getAbsolutePath(), mThumb, title, count);
						mLoaded.add(mData);
					}
				}
			}

			return null;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);

			if (mProgressHUD != null)
				mProgressHUD.dismissAllowingStateLoss();
		}
	}

	public class DirectoryAdapter extends ArrayAdapter<DirectoryData> {
		private ArrayList<DirectoryData> mItems;

		public DirectoryAdapter(Context context, ArrayList<DirectoryData> items)
		{
			super(context, 0, items);
			mItems = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_directory, null);
			if (mItems.size() > 0) {
				TextView tvName = (TextView) convertView.findViewById(R.id.name_dir);
				tvName.setText(mItems.get(position).title);

				TextView tvCount = (TextView) convertView.findViewById(R.id.count_files_dir);
				tvCount.setText(mItems.get(position).count);

				// A null thumb leaves the layout's default image in place.
				if (mItems.get(position).thumb != null)
				{
					ImageView ivImage = (ImageView) convertView.findViewById(R.id.thumb_dir);
					ivImage.setImageBitmap(mItems.get(position).thumb);
				}
			}

			return convertView;
		}
	}

}
