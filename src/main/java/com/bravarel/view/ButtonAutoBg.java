package com.bravarel.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that needs only one background image: it darkens the background while pressed and
 * fades it while disabled, so no state-list drawable is needed.
 */
public class ButtonAutoBg extends Button {

	private static final int PRESSED_COLOR = 0xFF999999;
	private static final int DISABLED_ALPHA = 100;

	public ButtonAutoBg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The background is mutated first, because drawables loaded from one resource share their
	 * state and every other button using it would change too.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable background = getBackground();
		if (background != null) {
			background = background.mutate();
			if (isPressed()) {
				background.setColorFilter(PRESSED_COLOR, PorterDuff.Mode.MULTIPLY);
			} else {
				background.clearColorFilter();
			}
			background.setAlpha(isEnabled() ? 255 : DISABLED_ALPHA);
		}
	}
}
