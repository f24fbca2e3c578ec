package com.bravarel.fragment.photo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.FilterMask;
import com.bravarel.utils.FileSystemHelper;
import com.walnutlabs.android.ProgressHUD;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoContentFragment extends Fragment {

    private GridView mGridView;
    private LoadTask mLoadTask;
    private PhotoGridAdapter mAdapter;
    private ArrayList<String> mImageList;

    private DisplayImageOptions options;
    private ImageLoader mImageLoader;

    /**
     * Column count and pixel gap used in getView to size each square cell, so they must match the
     * grid layout's column and spacing settings.
     */
    private static final int PHOTO_COLUMNS = 4;
    private static final int PHOTO_SPACE = 5;

    public interface OnActionPhotoContentListener {
        public void OnItemPhotoClick(AdapterView<?> parent, View view, int position, long id);
    }

    OnActionPhotoContentListener mListener;

    public static final PhotoContentFragment newInstance() {
        PhotoContentFragment f = new PhotoContentFragment();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ImageLoader is an app-wide singleton. This fragment tears it down and re-inits it with
        // its own gallery config. onDestroy re-inits it through BravaRelApplication.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.destroy();
        ImageLoaderConfiguration imageLoaderGalleryConfig = new ImageLoaderConfiguration.Builder(getActivity())
                .threadPoolSize(5)
                .imageDecoder(new ImageDecoder() {
                    @Override
                    public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageDecodingInfo.getImageUri().substring(7), options);
                        options.inSampleSize = FilterMask.calculateInSampleSize(options, 100, 100);
                        options.outHeight = 100;
                        options.outWidth = 100;
                        options.inJustDecodeBounds = false;
                        return BitmapFactory.decodeFile(imageDecodingInfo.getImageUri().substring(7), options);
                    }
                })
                .build();
        ImageLoader.getInstance().init(imageLoaderGalleryConfig);

        //Set options
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        // These options go to every displayImage and loadImage call in the adapter; RGB_565 stores
        // two bytes per pixel instead of four, halving thumbnail memory.
        decodingOptions.inSampleSize = 32;
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .decodingOptions(decodingOptions)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_content_photo, container, false);

        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(mPhotoClickListener);

        return view;
    }

    /**
     * Scales dp by the display density and truncates to int; for example 5 dp at density 2.0 gives
     * 10 px.
     */
    public static int convertDpToPixels(float dp, Context context) {

        Resources resources = context.getResources();

        DisplayMetrics metrics = resources.getDisplayMetrics();

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task runs on every resume, so the directory is rescanned and the adapter rebuilt
        // each time the fragment comes back to the foreground.
        mLoadTask = new LoadTask();
        mLoadTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The HUD is dismissed before cancelling so its dialog does not outlive the pause; after
        // cancel(true) onPostExecute does not run, so the grid keeps its previous adapter.
        if(mLoadTask != null) {
            if (mLoadTask.mProgressHUD != null) {
                mLoadTask.mProgressHUD.dismissAllowingStateLoss();
            }
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Re-inits the shared loader with the application config so other screens stop decoding
        // through this fragment's 100 px gallery decoder.
        BravaRelApplication.initImageLoader();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnActionPhotoContentListener; otherwise attaching fails
        // with a ClassCastException naming the activity.
        try {
            mListener = (OnActionPhotoContentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnActionPhotoContentListener");
        }
    }

    private AdapterView.OnItemClickListener mPhotoClickListener =new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
            // Forwards the raw click unchanged; the position equals the index into mImageList,
            // which getPathToPhoto reads.
            mListener.OnItemPhotoClick(parent, convertView, position, id);
        }
    };


    public String getPathToPhoto(int selectedPosition) {
        String pathToPhoto = null;
        if (mImageList != null && selectedPosition < mImageList.size()) {
            pathToPhoto = mImageList.get(selectedPosition);
        }

        return pathToPhoto;
    }

    // Task to load gallery structure
    private class LoadTask extends AsyncTask<Void, Void, ArrayList<String>> implements DialogInterface.OnCancelListener {
        /**
         * Spinner shown while scanning; onPause reaches into this field to dismiss it when the
         * task is abandoned.
         */
        protected ProgressHUD mProgressHUD;

        public LoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The HUD is cancelable and this task is its cancel listener, so backing out of the
            // spinner cancels the scan.
            mProgressHUD = ProgressHUD.show(getActivity().getSupportFragmentManager(), getActivity().getString(R.string.spinner_loading), true, true, this);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (mProgressHUD != null)
                mProgressHUD.dismissAllowingStateLoss();

            super.onPostExecute(result);

            // A null result (directory missing) or an empty one keeps the previous list; only the
            // first run falls back to an empty list, so the adapter never receives null.
            if (result != null && result.size() > 0) {
                mImageList = result;
            } else if (mImageList == null) {
                mImageList = new ArrayList<String>();
            }

            // A fresh adapter is created each time, and its constructor re-queues every image
            // through cacheImageList.
            mAdapter = new PhotoGridAdapter(getActivity(), mImageList);

            mGridView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            File extDir = new File(getActivity().getIntent().getExtras().getString("directory_path"));

            ArrayList<String> resultList = new ArrayList<String>();

            // null tells onPostExecute the directory is missing, while an existing directory with
            // no JPEGs, or a null listing, yields an empty list instead.
            if (!extDir.exists()) {
                resultList = null;
            } else {
                //Get all jpg files
                File[] files = FileSystemHelper.getJpegFiles(extDir);

                if (files != null) {
                    int size = files.length;
                    for (int i =  0; i < size; i++) {
                        resultList.add("file://" + files[i].getAbsolutePath());
                    }
                }

            }

            return resultList;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling with true may interrupt doInBackground, and onPostExecute is then
            // skipped, so the grid is left as it was.
            LoadTask.this.cancel(true);
            if (mProgressHUD != null) {
                mProgressHUD.dismissAllowingStateLoss();
            }
        }
    }

    // GridView Adapter
    public class PhotoGridAdapter extends ArrayAdapter<String> {
        ArrayList<String> mImageList;
        private LayoutInflater mInflater;


        public PhotoGridAdapter(Context context, ArrayList<String> images) {
            // Resource id 0 is passed because getView inflates its own cell layout instead of
            // using the ArrayAdapter default.
            super(context, 0, images);

            mImageList = images;
            mInflater = LayoutInflater.from(context);

            // Every image is queued right away, before any cell is shown, with a listener that
            // ignores the results.
            cacheImageList(mImageList, options);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            View view = convertView;
            // Recycled cells reuse the ViewHolder stored in the tag, so sizing and starting the
            // spinner only happen on first inflate.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_list_photo_thumb, null);

                viewHolder = new ViewHolder();

                viewHolder.photo = (ImageView) view.findViewById(R.id.photo_view);

                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

                // The screen width minus PHOTO_COLUMNS + 1 gaps is split into equal columns; a
                // 1080 px wide screen gives (1080 - 5*6) / 4 = 262 px, used for both width and
                // height.
                int itemWidht = (dm.widthPixels - PHOTO_SPACE*(PHOTO_COLUMNS + 1)) / PHOTO_COLUMNS;

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidht, itemWidht);
                viewHolder.photo.setLayoutParams(layoutParams);

                // The cell layout must give photo_view an AnimationDrawable background or this
                // cast throws; the animation runs behind the image until the loader fills it.
                AnimationDrawable spinner = (AnimationDrawable) viewHolder.photo.getBackground();
                spinner.start();
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }


            // resetViewBeforeLoading clears the recycled cell first, so an old thumbnail does not
            // linger at the new position while this one loads.
            mImageLoader.displayImage(mImageList.get(position), viewHolder.photo, options);

            return view;
        }

        public void cacheImageList(ArrayList<String> imageList, DisplayImageOptions options) {
            for (int i = 0; i < imageList.size(); i++) {
                mImageLoader.loadImage(imageList.get(i), options, new SimpleImageLoadingListener() {
                });
            }
        }

        class ViewHolder {
            ImageView photo;
        }

    }

    /**
     * Counts down an expected number of loads, showing a HUD on the first start and dismissing it
     * when the count reaches zero.
     */
    private class CombinedImageLoadingListener extends SimpleImageLoadingListener implements DialogInterface.OnCancelListener {
        protected ProgressHUD mProgressHUD;
        private int imageCount;

        public CombinedImageLoadingListener(int imageCount) {
            this.imageCount = imageCount;
        }

        public void changeImageCount(int imageCount) {
            this.imageCount = imageCount;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if(mProgressHUD == null) {
                mProgressHUD = ProgressHUD.show(getActivity().getSupportFragmentManager(), getActivity().getString(R.string.spinner_loading), true, true, this);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A failure counts as finished so a bad image cannot hold the HUD open; the > 0 guard
            // keeps the count from going negative.
            if (imageCount > 0)
                imageCount--;

            if (imageCount == 0 && mProgressHUD != null) {
                mProgressHUD.dismissAllowingStateLoss();
                mProgressHUD = null;
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (imageCount > 0)
                imageCount--;

            if (imageCount == 0 && mProgressHUD != null) {
                mProgressHUD.dismissAllowingStateLoss();
                mProgressHUD = null;
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // Cancelling drops the whole batch: the HUD closes and the count resets to zero, so
            // later completions cannot dismiss anything.
            if (mProgressHUD != null) {
                mProgressHUD.dismissAllowingStateLoss();
                mProgressHUD = null;
            }
            imageCount = 0;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mProgressHUD != null) {
                mProgressHUD.dismissAllowingStateLoss();
                mProgressHUD = null;
            }
            imageCount = 0;
        }
    }

}
