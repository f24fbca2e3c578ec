package com.polites.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Replacement for library gesture-imageview (GestureImageView), with the app's own additions:
 * an ImageView that draws its bitmap panned and zoomed by touch (drag, pinch; a tap is a click).
 * The frame the image must cover is the whole view, or after calcEnoughScale() the centred square
 * as wide as the view's shorter side, whose part of the image getSelectedImageFullSize() returns.
 */
public class GestureImageView extends ImageView {

	private static final float MAX_ZOOM = 10.0f;

	private Bitmap mBitmap;
	private float mScale = 1.0f;
	/** The bitmap point shown at the centre of the view. */
	private float mCenterX, mCenterY;
	private boolean mSquareFrame;
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public GestureImageView(Context context) {
		this(context, null);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mCenterX += distanceX / mScale;
				mCenterY += distanceY / mScale;
				updateTransform();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setScale(mScale * detector.getScaleFactor());
				return true;
			}
		});
	}

	/**
	 * A new bitmap is shown at its own size (ScaleType CENTER) and centred, or larger if that is
	 * needed to cover the frame.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mBitmap = bm;
		mScale = 1.0f;
		if (bm != null) {
			mCenterX = bm.getWidth() / 2f;
			mCenterY = bm.getHeight() / 2f;
		}
		updateTransform();
	}

	public void setScale(float scale) {
		mScale = scale;
		updateTransform();
	}

	/**
	 * Makes the centred square the frame and zooms out as far as the image still covers it.
	 */
	public void calcEnoughScale() {
		mSquareFrame = true;
		mScale = 0;
		updateTransform();
	}

	/**
	 * The square part of the shown bitmap under the centred square; null when none is shown.
	 */
	public Bitmap getSelectedImageFullSize() {
		return mBitmap == null ? null : getSelectedImageFullSize(mBitmap);
	}

	/**
	 * The same region as getSelectedImageFullSize(), taken from full, a larger copy of the shown
	 * bitmap.
	 */
	public Bitmap getSelectedImageFullSize(Bitmap full) {
		float k = (float) full.getWidth() / mBitmap.getWidth();
		float half = Math.min(getWidth(), getHeight()) / 2f / mScale;
		int side = Math.min((int) (2 * half * k), Math.min(full.getWidth(), full.getHeight()));
		int x = Math.max(0, Math.min(Math.round((mCenterX - half) * k), full.getWidth() - side));
		int y = Math.max(0, Math.min(Math.round((mCenterY - half) * k), full.getHeight() - side));
		return Bitmap.createBitmap(full, x, y, side, side);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateTransform();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}
		canvas.save();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		canvas.scale(mScale, mScale);
		canvas.translate(-mCenterX, -mCenterY);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
	}

	/**
	 * Keeps the zoom between covering the frame and MAX_ZOOM times that, and the frame on the
	 * image. Before layout the frame is unknown and values are kept as they are.
	 */
	private void updateTransform() {
		int frameWidth = mSquareFrame ? Math.min(getWidth(), getHeight()) : getWidth();
		int frameHeight = mSquareFrame ? frameWidth : getHeight();
		if (mBitmap != null && frameWidth > 0 && frameHeight > 0) {
			float minScale = Math.max((float) frameWidth / mBitmap.getWidth(), (float) frameHeight / mBitmap.getHeight());
			mScale = Math.max(minScale, Math.min(mScale, minScale * MAX_ZOOM));
			float halfWidth = frameWidth / 2f / mScale;
			float halfHeight = frameHeight / 2f / mScale;
			mCenterX = Math.max(halfWidth, Math.min(mCenterX, mBitmap.getWidth() - halfWidth));
			mCenterY = Math.max(halfHeight, Math.min(mCenterY, mBitmap.getHeight() - halfHeight));
		}
		invalidate();
	}
}
