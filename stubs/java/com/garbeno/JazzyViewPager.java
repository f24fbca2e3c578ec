package com.garbeno;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Replacement for library JazzyViewPager: a support ViewPager whose CubeOut effect turns the pages
 * like the outer faces of a cube while swiping. Swiping works whatever setEnabled says.
 */
public class JazzyViewPager extends ViewPager {

	public static enum TransitionEffect {
		Standard, CubeOut
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		setPageTransformer(false, effect == TransitionEffect.CubeOut ? new CubeOutTransformer() : null);
	}

	private static class CubeOutTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			// position is -1 for the page on the left, 0 for the current one, 1 for the right one.
			page.setPivotX(position < 0 ? page.getWidth() : 0);
			page.setPivotY(page.getHeight() * 0.5f);
			page.setRotationY(90f * position);
		}
	}
}
