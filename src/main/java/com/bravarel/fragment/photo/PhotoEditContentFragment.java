/*
 * Loads one selected photo, from a content stream URI when the intent gives one and otherwise from
 * a file path, into a GestureImageView under a screen-wide square overlay. onCreateView decodes
 * with a sample size aimed at about 1024 px, applies the EXIF rotation, and gives the view a copy
 * whose shorter side is at most 1024 px. myBitmap keeps the decoded, rotated bitmap for
 * getCachedBitmap until onDestroy recycles it. If nothing can be decoded it shows a toast and
 * finishes the activity.
 */
package com.bravarel.fragment.photo;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravarel.app.R;
import com.bravarel.pojo.FilterMask;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PhotoEditContentFragment extends Fragment {
    private static final String TAG = "PhotoEditContentFragment";
    private RelativeLayout mOverlayLayout;

    private GestureImageView mImageView;

    private Bitmap myBitmap;

    private View view;

    public static final PhotoEditContentFragment newInstance() {

        PhotoEditContentFragment f = new PhotoEditContentFragment();
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the EXIF orientation tag, or ORIENTATION_NORMAL when the tag is absent; throws
     * IOException when the file cannot be read.
     */
    private int resolveBitmapOrientation(File bitmapFile) throws IOException {
        ExifInterface exif = new ExifInterface(bitmapFile.getAbsolutePath());
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Only the three rotation tags map to degrees; any other value gives 0. createBitmap may hand
     * back the source itself, which is why the caller compares the result before recycling.
     */
    private Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        int rotate = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.work_content_photo_edit, container, false);
        mImageView = (GestureImageView) view.findViewById(R.id.image_view);
        mImageView.setScaleType(ImageView.ScaleType.CENTER);

        String filePath = getActivity().getIntent().getExtras().getString("selected_photo_path");
        filePath = filePath.substring(7);

        BitmapFactory.Options options = new  BitmapFactory.Options();
        Uri streamUri = getActivity().getIntent().getParcelableExtra("stream");

        // The bounds pass reads the same source as the real decode: the stream URI when given,
        // otherwise the file path.
        options.inJustDecodeBounds = true;
        if (streamUri != null) {
            try {
                InputStream bis = getActivity().getContentResolver().openInputStream(streamUri);
                try {
                    BitmapFactory.decodeStream(bis, null, options);
                } finally {
                    bis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            BitmapFactory.decodeFile(filePath, options);
        }
        // The sample size is chosen from the bounds pass so that the real decode lands near
        // 1024x1024 instead of full resolution.
        options.inSampleSize = FilterMask.calculateInSampleSize(options, 1024, 1024);
        options.inJustDecodeBounds = false;

        File imgFile = new File(filePath);
        // Either an existing file or a stream URI is enough to try decoding; with neither, the
        // view stays empty and only the overlay is set up.
        if(imgFile.exists() || streamUri != null){
            myBitmap = null;
            if (streamUri == null) {
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            } else {
                ContentResolver cr = getActivity().getContentResolver();
                try {
                    InputStream is = cr.openInputStream(streamUri);
                    try {
                        myBitmap = BitmapFactory.decodeStream(is, new Rect(), options);
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            try {
                // Orientation is always read from the file path, even when pixels came from the
                // stream; a read failure leaves ORIENTATION_UNDEFINED, which skips rotation.
                orientation = resolveBitmapOrientation(imgFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (myBitmap == null) {
                Toast.makeText(getActivity(), "Files are available to a choice: .jpg, .jpeg, .png", Toast.LENGTH_LONG).show();
                getActivity().finish();
                return null;
            }
            if (orientation !=  ExifInterface.ORIENTATION_NORMAL && orientation !=  ExifInterface.ORIENTATION_UNDEFINED) {
                Bitmap result =  null;
                try {
                    result = applyOrientation(myBitmap, orientation);
                    // The old bitmap is recycled only when rotation produced a new one, so the
                    // returned bitmap is never freed by mistake.
                    if (result != myBitmap) {
                        myBitmap.recycle();
                    }
                    myBitmap = result;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (myBitmap != null)  {
                // For a 3000x2048 bitmap, k = 1024/2048 = 0.5 and the view gets a 1500x1024 copy,
                // while myBitmap keeps the larger original for getCachedBitmap.
                int minSize = Math.min(myBitmap.getWidth(), myBitmap.getHeight());
                if (minSize > 1024) {
                    float k = (float)1024/(float)minSize;
                    int newWidth = (int)(myBitmap.getWidth() * k);
                    int newHeight = (int)(myBitmap.getHeight() * k);
                    Bitmap newBmp = Bitmap.createScaledBitmap(myBitmap, newWidth, newHeight, true);
                    mImageView.setImageBitmap(newBmp);
                } else {
                    mImageView.setImageBitmap(myBitmap );
                }

                mImageView.calcEnoughScale();
            }
        }

        mImageView.postInvalidate();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;

        mOverlayLayout = (RelativeLayout) view.findViewById(R.id.visible_overlay);
        // The overlay is made a square whose side is the screen width in pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mOverlayLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        mOverlayLayout.setLayoutParams(layoutParams);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After recycling, the field is nulled so getCachedBitmap falls back to the bitmap held by
        // the view.
        if (myBitmap != null && !myBitmap.isRecycled()) {
            myBitmap.recycle();
            myBitmap = null;
        }
    }

    /**
     * When the shorter side exceeded 1024 the view holds a scaled copy, so the larger myBitmap is
     * passed in; otherwise the view's own bitmap is used.
     */
    public Bitmap getCachedBitmap() {

        Bitmap bitmap = null;

        if (myBitmap == null) {
            bitmap = mImageView.getSelectedImageFullSize();
        } else {
            int minSize = Math.min(myBitmap.getWidth(), myBitmap.getHeight());
            if (minSize > 1024) {
                bitmap = mImageView.getSelectedImageFullSize(myBitmap);
            } else {
                bitmap = mImageView.getSelectedImageFullSize();
            }
        }

        return bitmap;
    }
}
