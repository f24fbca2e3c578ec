package com.bravarel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bravarel.app.R;

/**
 * Lays its children out left to right and starts a new line when the next child doesn't fit the
 * width (or asks for one with layout_newLine). horizontalSpacing goes after each child,
 * verticalSpacing between lines; a child's layout_horizontalSpacing / layout_verticalSpacing
 * override them for that child.
 */
public class FlowLayout extends ViewGroup {

	private int mHorizontalSpacing;
	private int mVerticalSpacing;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
		mVerticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
		a.recycle();
	}

	/**
	 * Positions are worked out here and kept in each child's LayoutParams for onLayout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		boolean wrap = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0, y = 0, width = 0, lineHeight = 0, lineSpacing = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();

			if (x > 0 && (lp.newLine || (wrap && x + childWidth > maxWidth))) {
				y += lineHeight + lineSpacing;
				x = 0;
				lineHeight = 0;
				lineSpacing = 0;
			}
			lp.x = x;
			lp.y = y;
			width = Math.max(width, x + childWidth);
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
			lineSpacing = Math.max(lineSpacing, lp.verticalSpacing >= 0 ? lp.verticalSpacing : mVerticalSpacing);
			x += childWidth + (lp.horizontalSpacing >= 0 ? lp.horizontalSpacing : mHorizontalSpacing);
		}

		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				int left = getPaddingLeft() + lp.x;
				int top = getPaddingTop() + lp.y;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}

	/**
	 * A spacing of -1 means the layout's own spacing.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public boolean newLine = false;
		public int horizontalSpacing = -1;
		public int verticalSpacing = -1;
		private int x;
		private int y;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
			newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
			horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
			verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_verticalSpacing, -1);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
