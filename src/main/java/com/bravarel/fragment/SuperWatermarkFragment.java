/*
 * Sizes a watermark image from the screen width, widening its right and bottom padding when a
 * frame is enabled.
 */
package com.bravarel.fragment;

import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravarel.app.R;

public class SuperWatermarkFragment extends Fragment {
    protected ImageView mImageWater;
    protected boolean frameEnabled;
    protected int width;
    protected int basePadding;
    protected int framePadding;

    /**
     * Before initWatermark the image is null, so the flag is only stored and applied at init.
     */
    public void frameEnabled(boolean flag) {
        frameEnabled = flag;
        updateWatermark();
    }

    protected void initWatermark(View v) {
        mImageWater = (ImageView) v.findViewById(R.id.image_watermark);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        // Multiplying before dividing keeps integer precision: a 1080-pixel screen gives
        // basePadding 32 and framePadding 118.
        basePadding = width * 3 / 100;
        framePadding = width * 11 / 100;

        updateWatermark();
        // Hidden after sizing; callers must make it visible.
        mImageWater.setVisibility(View.GONE);
    }

    private void updateWatermark() {
        if (mImageWater != null) {
            int baseSize = width / 5;
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mImageWater.getLayoutParams();
            int padding = frameEnabled ? framePadding : basePadding;
            // A fifth of the width, by a third of that, plus padding: 1080 wide with a frame gives
            // 334 by 190.
            layoutParams.width = baseSize + padding;
            layoutParams.height = baseSize / 3 + padding;
            mImageWater.setPadding(0, 0, padding, padding);
            mImageWater.setLayoutParams(layoutParams);
        }
    }
    
}
