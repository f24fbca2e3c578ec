/*
 * Runs the filter screen's footer: a horizontal strip of filter thumbnails, plus tab buttons that
 * switch filter, brightness, contrast and blur panels inside one container. The host activity must
 * implement both listener interfaces and must be an ApplyFilterActivity, whose current filter
 * position and frame state the footer reads. Item taps and the purchase and cancel buttons call
 * OnActionFilterFooterListener. Frame, rotate, slider releases and blur toggles call
 * OnActionTabButtonsListener. The host pushes state back by setting the pending purchase position
 * and asking for a rebind or selection, and each item is rebuilt from the application's filter
 * names and thumbnail assets.
 */
package com.bravarel.fragment.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravarel.activity.ApplyFilterActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.view.ButtonAutoBg;
import com.bravarel.view.HorizontalListView;

import java.io.IOException;
import java.io.InputStream;

public class ApplyFilterFooterFragment extends Fragment {

    /**
     * Item actions from the filter strip. OnItemPurchaseClick receives the filter name, which is
     * null when the current position falls outside the filter list, and the position.
     */
    public interface OnActionFilterFooterListener {
        void OnItemFilterClick(AdapterView<?> av, View v, int position, long id);

        void OnItemPurchaseClick(String text, int ProductId);

        void OnItemCancelClick();
    }

    /**
     * Tab actions. The brightness and contrast values arrive only when a slider is released,
     * already scaled as computed in onProgressChanged.
     */
    public interface OnActionTabButtonsListener {
        void OnFrameClick();

        void OnRotateClick();

        void OnBrightChanged(int d);

        void OnContrastChanged(int d);

        void OnHorizontalBlurClicked(boolean checked);

        void OnCircularBlurClicked(boolean checked);
    }

    static class ViewHolder {
        public ImageView thumb;
        public ImageView marker;
        public TextView title;

    }

    /**
     * When true, the next strip item click is ignored and the flag is cleared. Only the purchase
     * and cancel button listeners set it to true.
     */
    private boolean isDisableItemClick;
    private Bitmap mBadge = null;

    OnActionFilterFooterListener mListener;
    OnActionTabButtonsListener mListenerTab;

    private HorizontalListView mListviewFilters;
    /**
     * Position of the item drawn with the purchase layout. Integer.MIN_VALUE means none, and no
     * adapter position can equal it.
     */
    private int mPendingPurchaseItem = Integer.MIN_VALUE;

    private ImageButton mBtnFilters;
    private ImageButton mBtnFrame;
    private ImageButton mBtnRotate;
    private ImageButton mBtnBrightnes;
    private ImageButton mBtnContrast;
    private ImageButton mBtnBlur;

    private SeekBar mSeekBrightnes;
    private SeekBar mSeekContrast;
    private ToggleButton mBlurLine;
    private ToggleButton mBlurPen;
    private ToggleButton mBlurCircle;

    private TextView mCurrentBrightnes;
    private TextView mCurrentContrast;

    /**
     * Last values computed from the sliders. They are sent to the host only in
     * onStopTrackingTouch.
     */
    private int mBrightnes = 0;
    private int mContrast = 0;

    private RelativeLayout rlContent;

    /**
     * Ids of the panels inside rlContent. setActiveTab shows one of them and hides every other
     * child.
     */
    protected static final int TAB_FILTERS = R.id.contentFilters;
    protected static final int TAB_BRIGHTNES = R.id.contentBrightnes;
    protected static final int TAB_CONTRAST = R.id.contentContrast;
    protected static final int TAB_BLUR = R.id.contentBlur;

    private View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnActionFilterFooterListener) activity;
            // Both interfaces are cast from the same activity, so the host must implement both or
            // attaching fails.
            mListenerTab = (OnActionTabButtonsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActionFilterFooterListener");
        }
    }

    public static final ApplyFilterFooterFragment newInstance() {
        ApplyFilterFooterFragment f = new ApplyFilterFooterFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decoded once per fragment instance and recycled in onDestroy.
        mBadge = BitmapFactory.decodeResource(getResources(), R.drawable.filter_pro_badge);
        isDisableItemClick = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBadge != null) {
            mBadge.recycle();
            mBadge = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.work_footer_filter, container, false);
        mListviewFilters = (HorizontalListView) view.findViewById(R.id.listview);
        // The adapter and its item listener are fields, so each recreated view reuses the same
        // objects.
        mListviewFilters.setAdapter(mAdapter);

        mListviewFilters.setOnItemClickListener(mFilterClickListener);
        mListviewFilters.setClickable(true);

        rlContent = (RelativeLayout) view.findViewById(R.id.contentContainer);

        mBtnFilters = (ImageButton) view.findViewById(R.id.iBtnFilters);
        mBtnFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(TAB_FILTERS, R.id.iBtnFilters);
            }
        });

        mBtnFrame = (ImageButton) view.findViewById(R.id.iBtnFrame);
        mBtnFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListenerTab.OnFrameClick();
                // The icon follows the activity's isFrameEnabled state, read right after the
                // callback, so the icon is correct only if the callback changes that state before
                // returning.
                mBtnFrame.setImageResource(((ApplyFilterActivity) getActivity()).isFrameEnabled() ? R.drawable.image_processing_frame_c : R.drawable.btn_ip_frame);
            }
        });
        // Sets the frame icon to the current state when the view is first built.
        mBtnFrame.setImageResource(((ApplyFilterActivity) getActivity()).isFrameEnabled() ? R.drawable.image_processing_frame_c : R.drawable.btn_ip_frame);

        mBtnRotate = (ImageButton) view.findViewById(R.id.iBtnRotate);
        mBtnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListenerTab.OnRotateClick();
            }
        });

        mBtnContrast = (ImageButton) view.findViewById(R.id.iBtnContrast);
        mBtnContrast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(TAB_CONTRAST, R.id.iBtnContrast);
            }
        });

        mBtnBrightnes = (ImageButton) view.findViewById(R.id.iBtnLight);
        mBtnBrightnes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(TAB_BRIGHTNES, R.id.iBtnLight);
            }
        });

        mBtnBlur = (ImageButton) view.findViewById(R.id.iBtnBlur);
        mBtnBlur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(TAB_BLUR, R.id.iBtnBlur);
            }
        });

        mCurrentBrightnes = (TextView) view.findViewById(R.id.textViewCurrentBrightnes);
        mCurrentBrightnes.setText(String.format("%d", 0));

        mSeekBrightnes = (SeekBar) view.findViewById(R.id.seekBarBrightnes);
        mSeekBrightnes.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The host is told only when the thumb is released, not on every step of a drag.
                mListenerTab.OnBrightChanged(mBrightnes);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the progress to a signed offset that is halved for the host but shown
                // unhalved. For example, progress 150 gives 25 for the host and shows "50".
                // Progress 51 gives -49/2 = -24, since integer division truncates toward zero, and
                // shows "-49".
                mBrightnes = (progress - 100) / 2;
                mCurrentBrightnes.setText(String.format("%d", progress - 100));
            }
        });

        mCurrentContrast = (TextView) view.findViewById(R.id.textViewCurrentContrast);
        mCurrentContrast.setText(String.format("%d", 0));

        mSeekContrast = (SeekBar) view.findViewById(R.id.seekBarContrast);
        mSeekContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // As with brightness, the host gets the value only on release.
                mListenerTab.OnContrastChanged(mContrast);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Contrast is passed on as the raw progress, so progress 150 sends 150 while the
                // label shows "50".
                mContrast = progress;
                mCurrentContrast.setText(String.format("%d", progress - 100));
            }
        });

        mBlurLine = (ToggleButton) view.findViewById(R.id.btnTogBlurLine);
        mBlurLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked state is read after the click has toggled it. Clicking one blur
                // toggle unchecks the other. setChecked does not fire the other toggle's click
                // listener, so the host is not told about that toggle being switched off.
                mListenerTab.OnHorizontalBlurClicked(mBlurLine.isChecked());
                mBlurCircle.setChecked(false);
            }
        });

        mBlurPen = (ToggleButton) view.findViewById(R.id.btnTogBlurPen);
        // The pen blur toggle is hidden, so only line and circle blur can be chosen.
        mBlurPen.setVisibility(View.GONE);

        mBlurCircle = (ToggleButton) view.findViewById(R.id.btnTogBlurCircle);
        mBlurCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListenerTab.OnCircularBlurClicked(mBlurCircle.isChecked());
                mBlurLine.setChecked(false);

            }
        });

        // Runs after every tab button has been found, because setActiveTab resets all four of
        // them.
        setActiveTab(TAB_FILTERS, R.id.iBtnFilters);

        return view;
    }

    /**
     * Shows one panel and highlights one button. Every child of rlContent is hidden first. If no
     * view has the activeTab id, the panels stay hidden.
     */
    @SuppressLint("NewApi")
    private void setActiveTab(int activeTab, int selectedBtnId) {
        for (int i = 0; i < rlContent.getChildCount(); i++) {
            View child = rlContent.getChildAt(i);
            child.setVisibility(View.INVISIBLE);
        }

        View activeTabView = view.findViewById(activeTab);
        if (activeTabView != null) {
            activeTabView.setVisibility(View.VISIBLE);
        }

        // Only the blur, brightness, contrast and filters buttons are reset here. The frame and
        // rotate icons are left as they are.
        resetButtonState(mBtnBlur, R.drawable.btn_ip_blur);
        resetButtonState(mBtnBrightnes, R.drawable.btn_ip_brightnes);
        resetButtonState(mBtnContrast, R.drawable.btn_ip_contrast);
        resetButtonState(mBtnFilters, R.drawable.btn_ip_filters);

        ImageButton btn = (ImageButton) view.findViewById(selectedBtnId);
        // Raises findViewById's null result to a NullPointerException if selectedBtnId is not in
        // this view.
        btn.setBackgroundColor(Color.parseColor("#66000000"));

        // Picks the highlighted icon for the selected button. An id matching no case leaves res at
        // -1, so the icon keeps the normal image set by the reset.
        int res = -1;
        switch (selectedBtnId) {
            case R.id.iBtnBlur:
                res = R.drawable.image_processing_blur_b;
                break;

            case R.id.iBtnContrast:
                res = R.drawable.image_processing_contrast_b;
                break;

            case R.id.iBtnLight:
                res = R.drawable.image_processing_brightnes_b;
                break;
            case R.id.iBtnRotate:
                res = R.drawable.image_processing_rotate_b;
                break;
            case R.id.iBtnFrame:
                res = R.drawable.image_processing_frame_b;
                break;
            case R.id.iBtnFilters:
                res = R.drawable.image_processing_filters_b;
                break;
        }

        if (res != -1)
            btn.setImageResource(res);
    }

    /**
     * setBackground exists only from API 16 on, hence the check for SDK_INT > 15. Older versions
     * fall back to setBackgroundDrawable. The lint warning is suppressed because the branch guards
     * the newer call.
     */
    @SuppressLint("NewApi")
    private void resetButtonState(ImageButton b, int resId) {
        b.setImageResource(resId);
        if (Build.VERSION.SDK_INT > 15) {
            b.setBackground(null);
        } else {
            b.setBackgroundDrawable(null);
        }
    }

    public AdapterView.OnItemClickListener mFilterClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Swallows one click after a purchase or cancel button press and re-enables normal
            // clicks.
            if (isDisableItemClick) {
                isDisableItemClick = false;
            } else {
                // A normal item click drops any pending purchase layout before the host is told.
                mPendingPurchaseItem = Integer.MIN_VALUE;
                mListener.OnItemFilterClick(av, v, position, id);
            }
        }
    };

    public View.OnClickListener mFilterPurchaseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            isDisableItemClick = true;
            int filterPosition = ((ApplyFilterActivity) getActivity()).getCurrentPosition();
            String filterName = null;
            // The name stays null when the activity's position is outside the filter names, but
            // the host is still called with that position.
            if (filterPosition >= 0 && filterPosition < BravaRelApplication.getImageFilter().Filters.length) {
                filterName = BravaRelApplication.getImageFilter().Filters[filterPosition];
            }
            mListener.OnItemPurchaseClick(filterName, filterPosition);
        }
    };

    public View.OnClickListener mFilterCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel drops the pending purchase layout. The host must call update or a similar
            // rebind for the strip to show the change.
            isDisableItemClick = true;
            mPendingPurchaseItem = Integer.MIN_VALUE;
            mListener.OnItemCancelClick();
        }
    };

    /**
     * Rebinds all items, then posts the selection to the list's message queue so it runs after
     * this call returns and the list has handled the data change.
     */
    public void selectedItem(final int position) {
        mAdapter.notifyDataSetChanged();
        mListviewFilters.post(new Runnable() {
            public void run() {
                mListviewFilters.setSelection(position);
            }
        });
    }

    /**
     * Same rebind, but posts invalidateLayout instead of a selection change.
     */
    public void invalidateItems() {
        mAdapter.notifyDataSetChanged();
        mListviewFilters.post(new Runnable() {
            public void run() {
                mListviewFilters.invalidateLayout();
            }
        });
    }

    /**
     * Takes effect on the next rebind, for example through update. Passing Integer.MIN_VALUE
     * clears it.
     */
    public void setPendingPurchaseItem(int position) {
        this.mPendingPurchaseItem = position;
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        // One item per filter name. getView also indexes ThumbFrames by position, so that array
        // must be at least as long as Filters.
        public int getCount() {
            return BravaRelApplication.getImageFilter().Filters.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // convertView is ignored, so each call inflates a fresh item and decodes its thumbnail
        // from assets again. The pending purchase position gets the purchase layout and every
        // other position gets the normal one.
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            if (mPendingPurchaseItem == position) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_filter_purchase, null);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_filter, null);
            }

            ImageView mImageViewFeatured = (ImageView) v.findViewById(R.id.image_thumb);
            Bitmap mThumb = getBitmapFromAssets(BravaRelApplication.getImageFilter().ThumbFrames[position]);
            mImageViewFeatured.setImageBitmap(mThumb);

            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(BravaRelApplication.getImageFilter().Filters[position]);

            ImageView mImageViewMarkerSelected = (ImageView) v.findViewById(R.id.image_mark);
            // The selection marker shows only on the item at the activity's current filter
            // position.
            if (((ApplyFilterActivity) getActivity()).getCurrentPosition() == position) {
                mImageViewMarkerSelected.setVisibility(View.VISIBLE);
            } else {
                mImageViewMarkerSelected.setVisibility(View.INVISIBLE);
            }

            // purchase
            try {
                // Only the purchase layout is expected to have these buttons. findViewById returns
                // null in the normal layout, and buttons that are not ButtonAutoBg get no
                // listener.
                View btn = v.findViewById(R.id.btn_purchase);
                if (btn != null) {
                    if (btn instanceof ButtonAutoBg) {
                        ButtonAutoBg b = (ButtonAutoBg) btn;
                        b.setOnClickListener(mFilterPurchaseClickListener);
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            // The cancel button is handled the same way. Any exception while wiring it is printed
            // and the item is still returned.
            try {
                View btn = v.findViewById(R.id.btn_cancel_purchase);
                if (btn != null) {
                    if (btn instanceof ButtonAutoBg) {
                        ButtonAutoBg b = (ButtonAutoBg) btn;
                        b.setOnClickListener(mFilterCancelClickListener);
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            return v;
        }

        // Returns null when the asset cannot be opened, and decodeStream itself may return null.
        // The ImageView then shows no thumbnail. The stream is closed in the finally block whether
        // or not decoding succeeded.
        private Bitmap getBitmapFromAssets(String name) {
            Bitmap bitmap = null;
            AssetManager assetManager = getActivity().getAssets();
            InputStream is = null;
            try {
                is = assetManager.open(name);
                bitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return bitmap;
        }


    };

    /**
     * Rebinds every item, so changes to the pending purchase or the current position show up.
     */
    public void update() {
        mAdapter.notifyDataSetChanged();
    }

    public void reset() {
        // Moves both sliders to mid-range. With a max of 200 that is progress 100, which the
        // labels show as 0. The SeekBar listener updates the fields and labels, but no host
        // callback fires, because that happens only when a touch ends.
        mSeekBrightnes.setProgress(mSeekBrightnes.getMax() / 2);
        mSeekContrast.setProgress(mSeekContrast.getMax() / 2);


    }

}
