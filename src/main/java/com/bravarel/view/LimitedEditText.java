package com.bravarel.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that takes at most a set number of characters.
 */
public class LimitedEditText extends EditText {

	public LimitedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Typing or pasting past maxChars is cut at maxChars.
	 */
	public void setMaxTextSize(int maxChars) {
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
	}
}
