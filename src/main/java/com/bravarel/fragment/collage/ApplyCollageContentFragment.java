/*
 * Builds a square collage area as wide as the screen and fills the CollageView with one
 * GestureImageView slot per image type in the chosen layout. Tapping a slot records it in
 * mSelectedPhoto and launches NewCameraActivity from the host activity. updatePhoto and
 * updatePhotoFromCamera take the returned Intent, decode the picked file, and pass it to setImage.
 * setImage scales the photo to cover the tapped slot and stores a copy in mListBitmaps at that
 * slot's view id. checkNextButtonState enables the host's next button only when every slot holds a
 * bitmap, and onPause and onDestroy recycle the decoded and stored bitmaps.
 */
package com.bravarel.fragment.collage;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravarel.activity.ApplyCollageActivity;
import com.bravarel.activity.NewCameraActivity;
import com.bravarel.app.R;
import com.bravarel.pojo.FilterMask;
import com.bravarel.pojo.ImageCollage;
import com.bravarel.view.CollageView;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ApplyCollageContentFragment extends Fragment {

	private CollageView mCollageView;
	/**
	 * Bitmap freshly decoded from a picked file; clearTmpBitmap recycles it on pause, on destroy
	 * and after setImage has stored its copy.
	 */
	private Bitmap mPhotoBitmap;
	/**
	 * Number of slots in the current layout; checkNextButtonState inspects only this many entries.
	 */
	private int mPhotoCount;

	/**
	 * Slot view tapped last. Its id is the mListBitmaps index where setImage stores the photo, and
	 * it stays null until the first tap.
	 */
	private GestureImageView mSelectedPhoto;
	/**
	 * Per-slot photos indexed by slot view id, where null means an empty slot. The list is kept
	 * across updateCollageView calls, so placed photos survive a change of layout.
	 */
	private ArrayList<Bitmap> mListBitmaps = new ArrayList<Bitmap>();
	
	public static final ApplyCollageContentFragment newInstance() {

		ApplyCollageContentFragment fragment = new ApplyCollageContentFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_content_collage, container,
				false);

		mCollageView = (CollageView) view.findViewById(R.id.collageView);
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;


		RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.content_collage_overlay);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout
				.getLayoutParams();

		// Makes the overlay a square of screen width, for example 1080x1080 on a display 1080
		// pixels wide.
		layoutParams.width = width;
		layoutParams.height = width;

		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		layout.setLayoutParams(layoutParams);
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Initialises the collage view, then asks an ApplyCollageActivity host to select collage
		// index 0.
		if (mCollageView != null) {
			mCollageView.init(getActivity());
			if(getActivity() != null && getActivity() instanceof ApplyCollageActivity){
				((ApplyCollageActivity)getActivity()).setActiveCollage(0);
			}
		}
	}

	/**
	 * A null bitmap is set at once to clear the slot. Otherwise the scaling is posted so it runs
	 * after the view is measured, because measured sizes are 0 before that. The bitmap is scaled
	 * to cover the view while keeping its aspect ratio. Example: for a 400x300 view and a 1000x500
	 * bitmap, the width becomes 400 and the height 200; since 200 is less than 300, the height
	 * becomes 300 and the width 600.
	 */
	private void setImageToView(final GestureImageView gestureImageView, final Bitmap newBitmap) {
		if (newBitmap == null) {
			gestureImageView.setImageBitmap(newBitmap);
		} else {
			gestureImageView.post(new Runnable() {

				@Override
				public void run() {
					gestureImageView.setScaleType(ImageView.ScaleType.CENTER);
					// Scale the bitmap so that it covers the whole view
					int newW = newBitmap.getWidth();
					int newH = newBitmap.getHeight();
					if (gestureImageView.getMeasuredWidth() > gestureImageView
							.getMeasuredHeight()) {
						if (newW > newH) {
							newW = gestureImageView.getMeasuredWidth();
							newH = Math
									.round((float) newBitmap.getHeight() * newW
											/ newBitmap.getWidth());
							if (newH < gestureImageView.getMeasuredHeight()) {
								newH = gestureImageView.getMeasuredHeight();
								newW = Math
										.round((float) newBitmap.getWidth() * newH
												/ newBitmap.getHeight());
							}
						} else {
							newH = gestureImageView.getMeasuredHeight();
							newW = Math
									.round((float) newBitmap.getWidth() * newH
											/ newBitmap.getHeight());
							if (newW < gestureImageView.getMeasuredWidth()) {
								newW = gestureImageView.getMeasuredWidth();
								newH = Math
										.round((float) newBitmap.getHeight() * newW
												/ newBitmap.getWidth());
							}
						}
					} else {
						if (newW > newH) {
							newH = gestureImageView.getMeasuredHeight();
							newW = Math
									.round((float) newBitmap.getWidth() * newH
											/ newBitmap.getHeight());
							if (newW < gestureImageView.getMeasuredWidth()) {
								newW = gestureImageView.getMeasuredWidth();
								newH = Math
										.round((float) newBitmap.getHeight() * newW
												/ newBitmap.getWidth());
							}
						} else {
							newW = gestureImageView.getMeasuredWidth();
							newH = Math
									.round((float) newBitmap.getHeight() * newW
											/ newBitmap.getWidth());
							if (newH < gestureImageView.getMeasuredHeight()) {
								newH = gestureImageView.getMeasuredHeight();
								newW = Math
										.round((float) newBitmap.getWidth() * newH
												/ newBitmap.getHeight());
							}
						}
					}
					
					try {
	                	// createScaledBitmap throws for a width or height of 0, for instance when
	                	// the view measured 0; the catch then shows the unscaled bitmap.
	                	gestureImageView.setImageBitmap(Bitmap.createScaledBitmap(newBitmap, newW, newH, false));
	                }catch (Exception e){
	                	gestureImageView.setImageBitmap(newBitmap);
	                }
				}
			});
		}
	}

	/**
	 * Rebuilds every slot for a layout. mListBitmaps only grows, so a photo in slot 2 reappears in
	 * slot 2 after switching to another layout that has a slot 2.
	 */
	public void updateCollageView(ImageCollage.CollageData collageData) {
		mCollageView.clear();
		// Guarantees at least four slots, and one slot per image for collages with more images.
		if (mListBitmaps == null || mListBitmaps.size() == 0){
			mListBitmaps = new ArrayList<Bitmap>();
			mListBitmaps.add(null);
			mListBitmaps.add(null);
			mListBitmaps.add(null);
			mListBitmaps.add(null);
		}
		while (mListBitmaps.size() < collageData.imageTypes.size()) {
			mListBitmaps.add(null);
		}
		// Updated before the slots are built, so the next button reflects the new count at once;
		// moving from three filled slots to a four-slot layout disables it.
		mPhotoCount = collageData.imageTypes.size();
		checkNextButtonState();
		for (int i = 0; i < collageData.imageTypes.size(); i++) {

			final GestureImageView gestureImageView = new GestureImageView(
					getActivity());
			if (mListBitmaps.size() > i ){
				Log.e("tag", "Found bitmap for pos: " + i);
				setImageToView(gestureImageView, mListBitmaps.get(i));
				if (mListBitmaps.get(i) != null) {
					gestureImageView.setScale(10.0F);
				}
				if (mListBitmaps.get(i) == null) {
					gestureImageView
					.setBackgroundResource(R.drawable.collage_text_2);
					Log.e("tag", "But its NULL: " + i);
				}
			}else{
				gestureImageView.setImageBitmap(null);
				gestureImageView
				.setBackgroundResource(R.drawable.collage_text_2);
			}

			// The view id equals the slot index, and setImage uses it to index mListBitmaps, so
			// ids must stay within 0..size-1.
			gestureImageView.setId(i);
			gestureImageView.setTag("myObject" + i);
			// Records the tapped slot before launching the picker so the returned photo lands in
			// that slot.
			gestureImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSelectedPhoto = (GestureImageView) v;
					Intent i = new Intent(getActivity(),
							NewCameraActivity.class);
					i.putExtra("collage", true);
					// Started from the activity, so result CODE_TAKE_PICTURE is delivered to the
					// activity's onActivityResult, not this fragment's.
					getActivity().startActivityForResult(i, ApplyCollageActivity.CODE_TAKE_PICTURE);
				}
			});
			// The final argument is true only for the last slot of the layout.
			mCollageView.addPhoto(collageData.imageTypes.get(i), gestureImageView,
					(i == (collageData.imageTypes.size() - 1)));

			gestureImageView.postInvalidate(); 

		}
	}

	/**
	 * Enables next only when each of the first mPhotoCount entries exists and is non-null, so a
	 * count of 0 enables it. The cast requires an ApplyCollageActivity host.
	 */
	private void checkNextButtonState() {
		boolean enable = true;
		for (int i = 0; i < mPhotoCount; i ++){
			if (mListBitmaps.size() > i){
				if (mListBitmaps.get(i) == null){
					enable = false;
				}
			}else{
				enable = false;
			}
		}
		((ApplyCollageActivity)getActivity()).setNextButtonEnabled(enable);
	}

	/**
	 * Recycles the temporary decode and every stored slot bitmap, nulls each entry, then recycles
	 * the bitmap shown in the selected slot.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		clearTmpBitmap();
		for (int i = 0 ; i < mListBitmaps.size(); i ++){
			if (mListBitmaps.get(i) != null){
				mListBitmaps.get(i).recycle();
			}
			mListBitmaps.set(i, null);
		}
		clearImageView();
	}
	
	/**
	 * Only the temporary decode is freed on pause; slot bitmaps are kept for when the fragment
	 * resumes.
	 */
	@Override
	public void onPause() {
		super.onPause();
		clearTmpBitmap();
	}

	/**
	 * Draws the collage view at its current size into a new ARGB_8888 bitmap. The view must be
	 * laid out first, because createBitmap rejects a width or height of 0.
	 */
	public Bitmap getCachedBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(mCollageView.getWidth(),
				mCollageView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		mCollageView.draw(canvas);
		return bitmap;
	}

	/**
	 * Decodes the camera file at full size with no downsampling or EXIF rotation and places it in
	 * the selected slot. A missing file or a failed decode leaves the slot unchanged.
	 */
	public void updatePhotoFromCamera(Intent data) {
		String mFilePath = data.getExtras().getString(
				"selected_photo_path");

		File imgFile = new File(mFilePath);

		if (imgFile.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			mPhotoBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
					opts);

			if (mPhotoBitmap != null) {
				setImage(mPhotoBitmap);
			}

		}
	}
	
	/**
	 * Recycles the bitmap currently displayed in the selected slot before setImage replaces it.
	 */
	private void clearImageView(){
		if (mSelectedPhoto != null && (BitmapDrawable)mSelectedPhoto.getDrawable() != null && ((BitmapDrawable)mSelectedPhoto.getDrawable()).getBitmap() != null){
			((BitmapDrawable)mSelectedPhoto.getDrawable()).getBitmap().recycle();
		}
	}

	/**
	 * A content Uri in the "stream" extra takes precedence over the file and is decoded at a fixed
	 * sample size of 4, a quarter of each dimension. The EXIF orientation is still read from the
	 * path file. A failed decode shows a toast and finishes the host activity.
	 */
	public void updatePhoto(Intent data) {
		String mFilePath = data.getExtras().getString(
				"selected_photo_path");
		// Drops the "file://" prefix of the extra. A shorter string throws.
		mFilePath = mFilePath.substring(7);		
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this fills only outWidth and outHeight, which
        // calculateInSampleSize uses against a 640x640 target.
        BitmapFactory.decodeFile(mFilePath, options);
        options.inSampleSize = FilterMask.calculateInSampleSize(options, 640, 640);
        options.inJustDecodeBounds = false;
        
        Uri uri = data.getParcelableExtra("stream");
        
		File imgFile = new File(mFilePath);

		if (imgFile.exists() || uri != null) {
			if (uri != null){
				ContentResolver cr = getActivity().getContentResolver();
				try {
					InputStream is = cr.openInputStream(uri);
					options.inSampleSize = 4;
					mPhotoBitmap = BitmapFactory.decodeStream(is, new Rect(),
							options);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					

				}
			}else{
				mPhotoBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
						options);
			}

			int exifOrientation = 0;
			try {
				exifOrientation = resolveBitmapOrientation(imgFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (mPhotoBitmap == null){
				Toast.makeText(getActivity(), "Files are available to a choice: .jpg, .jpeg, .png", Toast.LENGTH_LONG).show();
				getActivity().finish();
			}else{
				// The value 0 remains when the EXIF read throws; like NORMAL, it skips rotation.
				if (exifOrientation == ExifInterface.ORIENTATION_NORMAL || exifOrientation == 0){
					setImage(mPhotoBitmap);
				}else{
					// applyOrientation builds a new bitmap, and setImage copies it and then
					// recycles both it and mPhotoBitmap. If the rotation throws, the slot stays
					// unchanged.
					Bitmap rotatedBitmap = null;
					try{
						rotatedBitmap = applyOrientation(mPhotoBitmap, exifOrientation);
					}catch (Exception e){
						e.printStackTrace();
					}
					if (rotatedBitmap != null) {
						setImage(rotatedBitmap);
						if (rotatedBitmap != null) {
							if (!rotatedBitmap.isRecycled()) {
								rotatedBitmap.recycle();
							}
						}
					}
				}
			}
			

		}
	}

	/**
	 * Runs synchronously, so the selected slot must already be measured; mSelectedPhoto must be
	 * set and its id must be a valid mListBitmaps index. The scaling matches setImageToView, and
	 * the mutable copy rather than bm is what is stored.
	 */
	private void setImage(final Bitmap bm) {
		clearImageView();
		Bitmap newBitmap = bm.copy(bm.getConfig(), true);
		mSelectedPhoto.setScaleType(ImageView.ScaleType.CENTER);
		// Scale the bitmap so that it covers the whole view
		int newW = newBitmap.getWidth();
		int newH = newBitmap.getHeight();
		if (mSelectedPhoto.getMeasuredWidth() > mSelectedPhoto
				.getMeasuredHeight()) {
			if (newW > newH) {
				newW = mSelectedPhoto.getMeasuredWidth();
				newH = Math.round((float) newBitmap.getHeight() * newW
						/ newBitmap.getWidth());
				if (newH < mSelectedPhoto.getMeasuredHeight()) {
					newH = mSelectedPhoto.getMeasuredHeight();
					newW = Math.round((float) newBitmap.getWidth() * newH
							/ newBitmap.getHeight());
				}
			} else {
				newH = mSelectedPhoto.getMeasuredHeight();
				newW = Math.round((float) newBitmap.getWidth() * newH
						/ newBitmap.getHeight());
				if (newW < mSelectedPhoto.getMeasuredWidth()) {
					newW = mSelectedPhoto.getMeasuredWidth();
					newH = Math.round((float) newBitmap.getHeight() * newW
							/ newBitmap.getWidth());
				}
			}
		} else {
			if (newW > newH) {
				newH = mSelectedPhoto.getMeasuredHeight();
				newW = Math.round((float) newBitmap.getWidth() * newH
						/ newBitmap.getHeight());
				if (newW < mSelectedPhoto.getMeasuredWidth()) {
					newW = mSelectedPhoto.getMeasuredWidth();
					newH = Math.round((float) newBitmap.getHeight() * newW
							/ newBitmap.getWidth());
				}
			} else {
				newW = mSelectedPhoto.getMeasuredWidth();
				newH = Math.round((float) newBitmap.getHeight() * newW
						/ newBitmap.getWidth());
				if (newH < mSelectedPhoto.getMeasuredHeight()) {
					newH = mSelectedPhoto.getMeasuredHeight();
					newW = Math.round((float) newBitmap.getWidth() * newH
							/ newBitmap.getHeight());
				}
			}
		}
		
		mSelectedPhoto.setImageBitmap(Bitmap
				.createScaledBitmap(newBitmap, newW, newH, false));
		// Frees the slot's previous photo before storing the new one, so repeated picks for one
		// slot do not accumulate bitmaps.
		if (mListBitmaps.get(mSelectedPhoto.getId()) != null){
			mListBitmaps.get(mSelectedPhoto.getId()).recycle();
			mListBitmaps.set(mSelectedPhoto.getId(), null);
		}
		mListBitmaps.set(mSelectedPhoto.getId(), newBitmap);		
		checkNextButtonState();
		clearTmpBitmap();
		// When bm is mPhotoBitmap, clearTmpBitmap has just recycled it, which is why isRecycled is
		// checked first.
		if (bm != null ) {
			if (!bm.isRecycled()){
				bm.recycle();
			}
		}

	}
	
	private void clearTmpBitmap(){
		if (mPhotoBitmap != null){
			mPhotoBitmap.recycle();
			mPhotoBitmap = null;
		}
	}
	
	/**
	 * Returns the EXIF orientation tag, or NORMAL when the tag is absent; it throws IOException
	 * when the file cannot be read.
	 */
	private int resolveBitmapOrientation(File bitmapFile) throws IOException {
		ExifInterface exif = new ExifInterface(bitmapFile.getAbsolutePath());
		return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
	}

	/**
	 * Maps the three rotation tags to degrees, and any other value leaves 0. Filtering is on.
	 * Example: a 3000x4000 bitmap with ROTATE_90 yields a 4000x3000 result.
	 */
	private Bitmap applyOrientation(Bitmap bitmap, int exifOrientation) {
		int rotate = 0;
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
			break;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix mtx = new Matrix();
		mtx.postRotate(rotate);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);

	}
}
