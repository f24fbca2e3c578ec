/*
 * Draws a white gradient mask over an image to show where a circular or band-shaped blur leaves
 * the picture sharp, and lets the user drag, pinch-resize and, for the band, twist that area.
 * Touches move a pixel centre (blurPositionC or blurPositionH) and edit sizes and angle directly
 * in the shared ImageEffects. On release the centre is saved back as fractions of the view size
 * and the listener is told. The mask fades in on touch and out on release through a FadeTask
 * reposted every 30 ms. init must be called before any touch or draw, since both read effects.
 */
package com.bravarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bravarel.pojo.ImageEffects;

public class BlurPreview extends View implements View.OnTouchListener {
	private static final String TAG = "picblur";

	/**
	 * Pinch limits and blur-to-size ratios: a circle grows to radius 1.2 at most with blur size
	 * equal to its radius, and a band grows to height 0.9 with blur size 0.7 of that height.
	 */
	private static final float CIRCULAR_BLUR_PERCENT = 1f;
	private static final float CIRCULAR_MAX_SIZE = 1.2f;
	private static final float HORIZONTAL_BLUR_PERCENT = 0.7f;
	private static final float HORIZONTAL_MAX_SIZE = 0.9f;

	private static final int FADE_RENEW_PERIOD = 30;
	private static final int FADE_MAX_ALPHA = 255;
	private static final int FADE_STEP = 15;
	/**
	 * 255 / 15 gives 17 alpha per tick, so a full fade takes 15 ticks of 30 ms, about 450 ms.
	 */
	private static final int FADE_STEP_SIZE = FADE_MAX_ALPHA / FADE_STEP;

	/**
	 * secondUp marks that a second finger has lifted so the next one-finger move rebases its start
	 * point; moved stops onMeasure from recentring the blur after the first touch.
	 */
	private boolean firstPressed = false;
	private boolean secondPressed = false;
	private boolean secondUp = false;
	private boolean moved = false;

	private PointF firstPosition = new PointF();
	private PointF secondPosition = new PointF();

	/**
	 * Blur centres in view pixels for the circle and the band; blurPositionPrevs holds the active
	 * one at touch-down, and drags add the finger offset to it.
	 */
	private PointF blurPositionC = new PointF();
	private PointF blurPositionH = new PointF();
	private PointF blurPositionPrevs = new PointF();
	private PointF initFirstPosition = new PointF();
	private PointF initSecondPosition = new PointF();
	private PointF zoomRotatePosition1 = new PointF();
	private PointF zoomRotatePosition2 = new PointF();

	private int colors[] = new int[4];
	private float pos[] = new float[4];
	private Paint paint;

	private FadeType fadeType;
	private int fadeAlpha;

	public interface OnBlurChangedListener {
		public void onBlurChanged();
	}

	private ImageEffects effects;
	private OnBlurChangedListener listener;

	/**
	 * Captured when a second finger lands; a pinch scales initRadius by current over initial
	 * finger distance.
	 */
	private double initDistance;
	private float initRadius;
	private float initAngle;

	private enum FadeType {
		FADE_IN, FADE_OUT;
	}

	public BlurPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		setOnTouchListener(this);
	}

	public void init(ImageEffects defaultEffects, OnBlurChangedListener listener) {
		this.effects = defaultEffects;
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);

		firstPosition.x = width / 2;
		firstPosition.y = height / 2;
		if (!moved) {
			blurPositionC.x = width / 2;
			blurPositionC.y = height / 2;
			blurPositionH.x = width / 2;
			blurPositionH.y = height / 2;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every handled action returns on the first pass, so the switch acts once per event; other
		// actions fall through to return false.
		for (int i = 0; i < event.getPointerCount(); i++) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				// first pressed
				if (blurDisabled())
					return false;
				// Returning false above when no blur is on declines the rest of the gesture; from
				// here on, the centre saved below is the base for translation.
				moved = true;
				firstPressed = true;
				firstPosition.x = event.getX(0);
				firstPosition.y = event.getY(0);
				initFirstPosition.set(firstPosition);

				if (effects.isCircularBlurEnabled) {
					blurPositionPrevs.x = blurPositionC.x;
					blurPositionPrevs.y = blurPositionC.y;
				} else {
					blurPositionPrevs.x = blurPositionH.x;
					blurPositionPrevs.y = blurPositionH.y;
				}

				fadeIn();
				// fadeIn moved firstPosition to the stored centre; a second finger measures from this one.
				firstPosition.set(initFirstPosition);

				Log.d(TAG, "ACTION_DOWN " + firstPosition.toString());
				invalidate();
				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				if (!secondPressed) {
					// move out of pinch to zoom or rotate
					firstPosition.x = event.getX();
					firstPosition.y = event.getY();

					// After a pinch the finger left down may not be the one that began the drag,
					// so its start point is rebased to keep the current offset: prevs 100, centre
					// 160 and finger 300 give a start of 240, a move of 60 and no jump.
					if (secondUp) {
						if (effects.isCircularBlurEnabled) {
							initFirstPosition.x = event.getX()
									+ blurPositionPrevs.x - blurPositionC.x;
							initFirstPosition.y = event.getY()
									+ blurPositionPrevs.y - blurPositionC.y;
						} else {
							initFirstPosition.x = event.getX()
									+ blurPositionPrevs.x - blurPositionH.x;
							initFirstPosition.y = event.getY()
									+ blurPositionPrevs.y - blurPositionH.y;
						}
						secondUp = false;
					}

					// translate
					float moveX = firstPosition.x - initFirstPosition.x;
					float moveY = firstPosition.y - initFirstPosition.y;

					if (effects.isCircularBlurEnabled) {
						blurPositionC.x = blurPositionPrevs.x + moveX;
						blurPositionC.y = blurPositionPrevs.y + moveY;
					} else {
						blurPositionH.x = blurPositionPrevs.x + moveX;
						blurPositionH.y = blurPositionPrevs.y + moveY;
					}
				} else {
					zoomRotatePosition1.x = event.getX(0);
					zoomRotatePosition1.y = event.getY(0);
					zoomRotatePosition2.x = event.getX(1);
					zoomRotatePosition2.y = event.getY(1);

					Log.d(TAG, "ACTION_MOVE 0 " + zoomRotatePosition1.toString());
					Log.d(TAG, "ACTION_MOVE 1 " + zoomRotatePosition2.toString());

					// Scale is current over initial finger distance: radius 0.4 with the fingers
					// going from 200 to 300 px apart gives 0.6.
					double distance = distance() / initDistance;
					final float newSize = (float) (initRadius * distance);
					Log.d(TAG, "NEW SIZE " + newSize);
					if (effects.isCircularBlurEnabled) {
						// A size over the limit is ignored, leaving the last accepted size in
						// place rather than clamping to the limit.
						if (newSize <= CIRCULAR_MAX_SIZE) {
							effects.circularExcludeCircleRadius = newSize;
							effects.circularExcludeBlurSize = effects.circularExcludeCircleRadius
									* CIRCULAR_BLUR_PERCENT;
						}
					} else {
						if (newSize <= HORIZONTAL_MAX_SIZE) {
							effects.horizontalExcludeAreaHeight = (float) (initRadius * distance);
							effects.horizontalExcludeBlurSize = effects.horizontalExcludeAreaHeight
									* HORIZONTAL_BLUR_PERCENT;
						}

						// Applied as a delta since the last move, with initAngle advanced each
						// time, so turning accumulates; calcAngle works from the slope, so it lies
						// within plus or minus pi/2.
						float newAngle = calcAngle(zoomRotatePosition1,
								zoomRotatePosition2);
						effects.horizontalExcludeAngle += (newAngle - initAngle);
						initAngle = newAngle;
						Log.d(TAG, "ANGLE " + effects.horizontalExcludeAngle);
					}
				}

				invalidate();
				return true;
			}

			case MotionEvent.ACTION_UP: {
				firstPressed = false;
				firstPosition.x = event.getX();
				firstPosition.y = event.getY();

				// Stored as fractions of the view size, e.g. x 540 in a 1080-wide view becomes
				// 0.5, so it maps onto the image at any resolution.
				if (effects.isCircularBlurEnabled) {
					effects.circularExcludeCirclePoint = new PointF(
							blurPositionC.x / getWidth(), blurPositionC.y
									/ getHeight());
				} else {
					effects.horizontalExcludeAreaCenterHeight = blurPositionH.y
							/ getHeight();
					effects.horizontalExcludeAreaCenterWidth = blurPositionH.x
							/ getWidth();
				}

				listener.onBlurChanged();

				Log.d(TAG, "ACTION_UP " + firstPosition.toString());
				fadeOut();
				invalidate();
				return true;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {
				// second pressed
				secondPressed = true;
				// Index 1 is the second pointer; if it reads the same as the first finger's last
				// point, index 0 is used instead.
				secondPosition.x = event.getX(1);
				secondPosition.y = event.getY(1);

				if (secondPosition.equals(firstPosition.x, firstPosition.y)) {
					secondPosition.x = event.getX(0);
					secondPosition.y = event.getY(0);
				}

				initSecondPosition.set(secondPosition);

				// firstPosition here is the first finger's latest point, set by the down or move
				// handlers.
				initDistance = Math.sqrt(Math.pow(
						(firstPosition.x - secondPosition.x), 2)
						+ Math.pow((firstPosition.y - secondPosition.y), 2));

				if (effects.isCircularBlurEnabled) {
					initRadius = effects.circularExcludeCircleRadius;
				} else {
					initRadius = effects.horizontalExcludeAreaHeight;
					initAngle = calcAngle(firstPosition, secondPosition);
				}

				Log.d(TAG, "ACTION_POINTER_DOWN " + secondPosition.toString()
						+ " initDist: " + initDistance);
				invalidate();
				return true;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				secondPressed = false;
				secondUp = true;
				invalidate();
				return true;
			}
			}
		}

		return false;
	}

	private double distance() {
		return Math.sqrt(Math.pow((zoomRotatePosition1.x - zoomRotatePosition2.x), 2)
				+ Math.pow((zoomRotatePosition1.y - zoomRotatePosition2.y), 2));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn at rest; the mask shows only while the first finger is down or a fade
		// is running.
		if (firstPressed || fadeType != null) {
			if (effects.isCircularBlurEnabled) {
				drawCircle(canvas);
			} else {
				drawRect(canvas);
			}
		}
	}

	private void drawCircle(Canvas canvas) {
		// Stops are fractions of a gradient radius of twice the width: radius 0.4 with equal blur
		// size gives 0, 0, 0.2 and 1, so the centre stays clear and the mask is fully white 0.4
		// widths out.
		final float translucentX = (effects.circularExcludeCircleRadius - effects.circularExcludeBlurSize) / 2;
		final float translucentY = effects.circularExcludeCircleRadius / 2;

		colors[0] = Color.TRANSPARENT;
		colors[1] = Color.TRANSPARENT;
		if (fadeType == null) {
			colors[2] = Color.WHITE;
			colors[3] = Color.WHITE;
		} else {
			colors[2] = Color.argb(fadeAlpha, 255, 255, 255);
			colors[3] = Color.argb(fadeAlpha, 255, 255, 255);
		}

		pos[0] = 0.0f;
		pos[1] = translucentX;
		pos[2] = translucentY;
		pos[3] = 1.0f;

		paint.setShader(new RadialGradient(blurPositionC.x, blurPositionC.y,
				getWidth() * 2, colors, pos, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

	private void drawRect(Canvas canvas) {

		float borderLen = effects.horizontalExcludeBlurSize;
		float translucentLen = effects.horizontalExcludeAreaHeight
				- borderLen;
		
		// The zero floor keeps the stops ascending when the blur size exceeds the band height.
		if (translucentLen < 0)
			translucentLen = 0;

		colors[0] = Color.TRANSPARENT;
		colors[1] = Color.TRANSPARENT;
		if (fadeType == null) {
			colors[2] = Color.WHITE;
			colors[3] = Color.WHITE;
		} else {
			colors[2] = Color.argb(fadeAlpha, 255, 255, 255);
			colors[3] = Color.argb(fadeAlpha, 255, 255, 255);
		}

		pos[0] = 0.0f;
		pos[1] = translucentLen;
		pos[2] = translucentLen + borderLen;
		pos[3] = 1.0f;
		// Two gradients run outward from the band centre in opposite directions, each 1.5 widths
		// long. CLAMP keeps each transparent behind its start, so each whitens one side. At angle
		// 0 they point straight up and down, giving a horizontal band: height 0.3 with blur 0.21
		// turns fully white 0.45 widths from the centre line.
		int rad = getWidth() * 3 / 2;
		float p1X = blurPositionH.x + rad
				* (float) (Math.sin(effects.horizontalExcludeAngle));
		float p1Y = blurPositionH.y - rad
				* (float) (Math.cos(effects.horizontalExcludeAngle));
		float p2X = blurPositionH.x - rad
				* (float) (Math.sin(effects.horizontalExcludeAngle));
		float p2Y = blurPositionH.y + rad
				* (float) (Math.cos(effects.horizontalExcludeAngle));

		paint.setShader(new LinearGradient(blurPositionH.x, blurPositionH.y,
				p1X, p1Y, colors, pos, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setShader(new LinearGradient(blurPositionH.x, blurPositionH.y,
				p2X, p2Y, colors, pos, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

	private boolean blurDisabled() {
		return !effects.isCircularBlurEnabled
				&& !effects.isHorizontalBlurEnabled;
	}

	private float calcAngle(PointF first, PointF second) {
		// The slope gives the same value when the two points are swapped.
		return (float) Math.atan((first.y - second.y) / (first.x - second.x));
	}

	public void fadeOut() {
		fadeAlpha = FADE_MAX_ALPHA;
		fadeType = FadeType.FADE_OUT;
		startFadeTask();
	}

	/**
	 * Overwrites firstPosition with the stored centre. A touch puts its finger back afterwards, so
	 * translation and a pinch still follow the fingers.
	 */
	public void fadeIn() {
		if (effects.isCircularBlurEnabled) {
			firstPosition.x = effects.circularExcludeCirclePoint.x
					* getWidth();
			firstPosition.y = effects.circularExcludeCirclePoint.y
					* getHeight();
		} else {
			firstPosition.x = effects.horizontalExcludeAreaCenterWidth
					* getWidth();
			firstPosition.y = effects.horizontalExcludeAreaCenterHeight
					* getHeight();
		}

		fadeAlpha = 0;
		fadeType = FadeType.FADE_IN;
		startFadeTask();
	}

	private void startFadeTask() {
		if (fadeType != null) {
			postDelayed(new FadeTask(), FADE_RENEW_PERIOD);
		}
	}

	/**
	 * Moves the sharp area's centre one quadrant clockwise by mirroring one axis, top-left to
	 * top-right to bottom-right to bottom-left, e.g. (0.3, 0.2) becomes (0.7, 0.2), and turns the
	 * band's angle by pi/2. Pixel centres are recomputed from the new fractions, and the circle
	 * point is changed in place.
	 */
	public void rotateBlur90() {
		if (effects.isHorizontalBlurEnabled) {
			if (effects.horizontalExcludeAreaCenterHeight > 0.5
					&& effects.horizontalExcludeAreaCenterWidth > 0.5)
				effects.horizontalExcludeAreaCenterWidth = 1 - effects.horizontalExcludeAreaCenterWidth;
			else if (effects.horizontalExcludeAreaCenterHeight <= 0.5
					&& effects.horizontalExcludeAreaCenterWidth > 0.5)
				effects.horizontalExcludeAreaCenterHeight = 1 - effects.horizontalExcludeAreaCenterHeight;
			else if (effects.horizontalExcludeAreaCenterHeight > 0.5
					&& effects.horizontalExcludeAreaCenterWidth <= 0.5)
				effects.horizontalExcludeAreaCenterHeight = 1 - effects.horizontalExcludeAreaCenterHeight;
			else if (effects.horizontalExcludeAreaCenterHeight <= 0.5
					&& effects.horizontalExcludeAreaCenterWidth <= 0.5)
				effects.horizontalExcludeAreaCenterWidth = 1 - effects.horizontalExcludeAreaCenterWidth;
			blurPositionH.x = getWidth() * effects.horizontalExcludeAreaCenterWidth;
			blurPositionH.y = getHeight() * effects.horizontalExcludeAreaCenterHeight;
			effects.horizontalExcludeAngle += (float) Math.PI / 2f;
		}
		if (effects.isCircularBlurEnabled) {
			if (effects.circularExcludeCirclePoint.y > 0.5
					&& effects.circularExcludeCirclePoint.x > 0.5)
				effects.circularExcludeCirclePoint.x = 1 - effects.circularExcludeCirclePoint.x;
			else if (effects.circularExcludeCirclePoint.y <= 0.5
					&& effects.circularExcludeCirclePoint.x > 0.5)
				effects.circularExcludeCirclePoint.y = 1 - effects.circularExcludeCirclePoint.y;
			else if (effects.circularExcludeCirclePoint.y > 0.5
					&& effects.circularExcludeCirclePoint.x <= 0.5)
				effects.circularExcludeCirclePoint.y = 1 - effects.circularExcludeCirclePoint.y;
			else if (effects.circularExcludeCirclePoint.y <= 0.5
					&& effects.circularExcludeCirclePoint.x <= 0.5)
				effects.circularExcludeCirclePoint.x = 1 - effects.circularExcludeCirclePoint.x;
			blurPositionC.x = getWidth() * effects.circularExcludeCirclePoint.x;
			blurPositionC.y = getHeight() * effects.circularExcludeCirclePoint.y;
		}
	}

	/**
	 * Each run moves fadeAlpha 17 toward its end, redraws and reposts itself; once the end is
	 * reached fadeType becomes null, so the next run does nothing and the chain stops.
	 */
	private class FadeTask implements Runnable {

		@Override
		public void run() {
			if (fadeType != null) {
				if (fadeType == FadeType.FADE_IN) {
					fadeAlpha += FADE_STEP_SIZE;
					if (fadeAlpha >= FADE_MAX_ALPHA) {
						fadeAlpha = FADE_MAX_ALPHA;
						fadeType = null;
					}
				} else {
					fadeAlpha -= FADE_STEP_SIZE;
					if (fadeAlpha <= 0) {
						fadeAlpha = 0;
						fadeType = null;
					}
				}
				invalidate();
				postDelayed(this, FADE_RENEW_PERIOD);
			}
		}
	}
}
