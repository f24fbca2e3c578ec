package com.walnutlabs.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Replacement for library ProgressHUD (walnutlabs), in the app's form: a support DialogFragment
 * with a spinner and a message, built in code. It is shown and dismissed with state loss allowed,
 * so tasks may use it around onSaveInstanceState; values set before the dialog exists are kept.
 */
public class ProgressHUD extends DialogFragment {

	private static final String TAG = "ProgressHUD";

	private CharSequence mMessage;
	private boolean mIndeterminate;
	private boolean mCanceledOnTouchOutside = true;
	private boolean mShowing;
	private DialogInterface.OnCancelListener mOnCancelListener;
	private TextView mMessageView;

	public static ProgressHUD show(FragmentManager fragmentManager, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressHUD dialog = new ProgressHUD();
		dialog.mMessage = message;
		dialog.mIndeterminate = indeterminate;
		dialog.mOnCancelListener = cancelListener;
		dialog.setCancelable(cancelable);
		dialog.mShowing = true;
		fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (20 * density);

		GradientDrawable background = new GradientDrawable();
		background.setColor(0xCC000000);
		background.setCornerRadius(10 * density);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundDrawable(background);

		ProgressBar spinner = new ProgressBar(getActivity());
		spinner.setIndeterminate(mIndeterminate);
		layout.addView(spinner);

		mMessageView = new TextView(getActivity());
		mMessageView.setTextColor(Color.WHITE);
		mMessageView.setGravity(Gravity.CENTER);
		layout.addView(mMessageView);
		setMessage(mMessage);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
		return dialog;
	}

	public void setMessage(CharSequence message) {
		mMessage = message;
		if (mMessageView != null) {
			mMessageView.setText(message);
		}
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		mCanceledOnTouchOutside = cancel;
		if (getDialog() != null) {
			getDialog().setCanceledOnTouchOutside(cancel);
		}
	}

	/**
	 * True from show() until the HUD is dismissed or cancelled.
	 */
	public boolean isShowing() {
		return mShowing;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mShowing = false;
		super.onDismiss(dialog);
	}

	@Override
	public void dismissAllowingStateLoss() {
		mShowing = false;
		super.dismissAllowingStateLoss();
	}
}
