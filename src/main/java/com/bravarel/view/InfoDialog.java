/*
 * Shows a small dialog built from a caller-supplied layout with header text, one or two buttons
 * and an optional text field, and reports clicks and cancels to an OnDialogClickListener.
 * Instances come from the newInstance overloads, which store their values straight in fields
 * rather than in fragment arguments, so the dialog is retained across configuration changes unless
 * notRetain is set. onCreateView binds whichever of the buttons and edit field the layout has.
 * btn1Content labels the negative action and btn2Content the positive one; below API 11 they
 * appear on swapped buttons, and onClick swaps the actions to match.
 */
package com.bravarel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravarel.app.R;

/**
 * Silences the lint check for fragments that are given a constructor with arguments.
 */
@SuppressLint("ValidFragment")
public class InfoDialog extends DialogFragment implements View.OnClickListener {

	private int mResId;
	private Button mButton1;
	private Button mButton2;
	private TextView mText; // main text
	private EditText mEdit;
	private String mTextContent;
	private String mButton1Content;
	private String mButton2Content;
	/**
	 * False by default, which means the instance is retained.
	 */
	private boolean notRetain;

	/**
	 * Only the overload taking defaultEditText sets this prefill.
	 */
	private String mDefaultEditText;

	/**
	 * Listener which can handle the dialog button inputs.
	 */
	private OnDialogClickListener mListener;

	public InfoDialog() {
		super();
	}

	public InfoDialog(boolean notRetain) {
		super();
		this.notRetain = notRetain;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps the fields set by newInstance across a configuration change, since they
		// are held nowhere else.
		if (!notRetain) {
			setRetainInstance(true);
		}
	}

	public static InfoDialog newInstance(int resource, String text,
			String btn1Content, String btn2Content,
			OnDialogClickListener listener) {

		InfoDialog frag = new InfoDialog();
		frag.mResId = resource;

		frag.mTextContent = text;
		frag.mButton1Content = btn1Content;
		frag.mButton2Content = btn2Content;
		frag.mListener = listener;

		// Theme 0 lets the style choose its default theme; cancellation through back then reaches
		// onCancel.
		frag.setStyle(DialogFragment.STYLE_NORMAL, 0);
		frag.setCancelable(true);

		return frag;
	}

	public static InfoDialog newInstance(int resource, String text,
			String btn1Content, String btn2Content,
			OnDialogClickListener listener, boolean notRetain) {

		InfoDialog frag = new InfoDialog(notRetain);
		frag.mResId = resource;

		frag.mTextContent = text;
		frag.mButton1Content = btn1Content;
		frag.mButton2Content = btn2Content;
		frag.mListener = listener;

		frag.setStyle(DialogFragment.STYLE_NORMAL, 0);
		frag.setCancelable(true);

		return frag;
	}

	public static InfoDialog newInstance(int resource, String text,
			String defaultEditText, String btn1Content, String btn2Content,
			OnDialogClickListener listener) {

		InfoDialog frag = new InfoDialog();
		frag.mResId = resource;

		frag.mTextContent = text;
		frag.mDefaultEditText = defaultEditText;
		frag.mButton1Content = btn1Content;
		frag.mButton2Content = btn2Content;
		frag.mListener = listener;

		frag.setStyle(DialogFragment.STYLE_NORMAL, 0);
		frag.setCancelable(true);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().setTitle("Enter a reason");

		// The layout must contain txt_header, because mText is used without a null check; both
		// buttons and the edit field are optional.
		View v = inflater.inflate(mResId, container, false);

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
		// Touches outside the dialog do not dismiss it, though back still cancels because the
		// dialog is cancelable.
		getDialog().setCanceledOnTouchOutside(false);
		int sdk = android.os.Build.VERSION.SDK_INT;

		// if exists add Button 1
		mButton1 = (Button) v.findViewById(R.id.btn_button1);
		// if exists add button 2
		mButton2 = (Button) v.findViewById(R.id.btn_button2);

		mText = (TextView) v.findViewById(R.id.txt_header);
		mEdit = (EditText) v.findViewById(R.id.text_dialog_edit);

		if (mButton1 != null) {
			mButton1.setOnClickListener(this);
			// Below API 11 button1 carries the positive action, so it shows btn2Content when
			// given; for example btn1Content "No" and btn2Content "Yes" put "Yes" on button1.
			if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
				// For < API 11 we set on button1 the right content string
				if (!TextUtils.isEmpty(mButton2Content)) {
					mButton1.setText(mButton2Content);
				} else {
					mButton1.setText(mButton1Content);
				}
			} else {
				mButton1.setText(mButton1Content);
			}
		}
		if (mButton2 != null) {
			// this is because we use same dialog xml in two cases. When these
			// two
			// buttons exists and when only one of them exists.
			mButton2.setOnClickListener(this);

			// Mirror of the button1 swap: below API 11 button2 is the negative button and shows
			// btn1Content when given.
			if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
				// For < API 11 we set on button2 the right content string
				if (!TextUtils.isEmpty(mButton1Content)) {
					mButton2.setText(mButton1Content);
				} else {
					mButton2.setText(mButton2Content);
				}
			} else {
				mButton2.setText(mButton2Content);
			}
		}

		mText.setText(mTextContent);

		// Prefill applies only to non-empty text, and then the layout must include the edit field.
		if (!TextUtils.isEmpty(mDefaultEditText)) {
			mEdit.setText(mDefaultEditText);
		}

		return v;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel is the only callback that checks mListener; button clicks call it unchecked, so a
		// listener is required whenever a button can be pressed.
		if (mListener != null) {
			mListener.OnCancelClick();
		}
	}

	public interface OnDialogClickListener {
		public void OnButtonNegativeClick();

		public void OnButtonPositiveClick(String value);

		public void OnCancelClick();
	}

	@Override
	public void onClick(View view) {
		int sdk = android.os.Build.VERSION.SDK_INT;
		// With one button, button1 means negative and button2 means positive with null; with two,
		// below API 11 button1 is positive and button2 negative, and from API 11 the reverse.
		switch (view.getId()) {
		case R.id.btn_button1:
			if (mButton1 != null && mButton2 == null) {
				// only one button here
				this.mListener.OnButtonNegativeClick();
				break;
			} else {
				if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
					if (mEdit != null) {
						// Empty or absent input is reported as null, so listeners see either real
						// text or null, never an empty string.
						if ((mEdit.getText() != null) && (!mEdit.getText().toString().isEmpty())) {
							this.mListener.OnButtonPositiveClick(mEdit.getText().toString());
						} else {
							this.mListener.OnButtonPositiveClick(null);
						}
					} else {
						this.mListener.OnButtonPositiveClick(null);
					}
				} else {
					this.mListener.OnButtonNegativeClick();
				}
				break;
			}
		case R.id.btn_button2:
			if (mButton2 != null && mButton1 == null) {
				// only one button here
				this.mListener.OnButtonPositiveClick(null);
				break;
			} else {
				if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
					this.mListener.OnButtonNegativeClick();
				} else {
					if (mEdit != null) {
						if ((mEdit.getText() != null) && (!mEdit.getText().toString().isEmpty())) {
							this.mListener.OnButtonPositiveClick(mEdit.getText().toString());
						} else {
							this.mListener.OnButtonPositiveClick(null);
						}
					} else {
						this.mListener.OnButtonPositiveClick(null);
					}
					break;
				}
			}
		}
	}

	/**
	 * Works only after onCreateView has bound the edit field, since its window token is what the
	 * keyboard is hidden from.
	 */
	public void hideSoftKeyboard(FragmentActivity activity) {
		if ((mEdit != null) && (activity != null)) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
		}
	}
}
