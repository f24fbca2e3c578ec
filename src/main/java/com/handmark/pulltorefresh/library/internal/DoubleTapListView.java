package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A {@link ListView} extension which allows the consumer
 * to subscribe to double tap events much in the same way
 * that they are able to subscribe to item click events.
 */
public class DoubleTapListView extends ListView{
	
	/**
     * Interface for receiving single and double tap events.
     *
     */
    public interface OnItemDoubleTapLister{
        /**
         * Callback method for double tap events.
         * @param parent The AdapterView that this listener is attached to.
         * @param view The view that was tapped twice.
         * @param position The position of the view within the list.
         * @param id The id of the underlying data item associated with this view. 
         */
        public void OnDoubleTap(AdapterView<?> parent, View view, int position, long id);
        /**
         * Callback method for a single tap of a view within the list.
         * @param parent The AdapterView that this listener is attached to.
         * @param view The view that was tapped.
         * @param position The position of the view within the list.
         * @param id The id of the underlying data item associated with this view. 
         */
        public void OnSingleTap(AdapterView<?> parent, View view, int position, long id);
    }
    private static String TAG = "DoubleTapListView";
	
	private static final int SINGLE_TAP = 1;
	private static final int DOUBLE_TAP = 2;
	/**
	 * A second tap on the same row within this platform double-tap timeout counts as a double tap;
	 * otherwise the pending single tap is delivered.
	 */
	private static final int DELAY = ViewConfiguration.getDoubleTapTimeout();
	
	private boolean mTookFirstEvent = false;
	private int mPositionHolder = -1;
	private int mPosition = -1;	
	private OnItemDoubleTapLister mOnDoubleTapListener = null;
	private AdapterView<?> mParent = null;
	private View mView = null;
	private long mId = 12315;
	private Message mMessage = null;
	/**
	 * The handler reads mParent, mView, mPosition and mId when it dispatches, not when the message
	 * was sent, so callbacks report the most recent tap.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case SINGLE_TAP:
				Log.i(TAG, "Single tap entry");
				mTookFirstEvent = false;
				// Messages are only posted by the click listener installed in
				// setOnItemDoubleClickListener, so a listener has been set by the time one
				// arrives.
				mOnDoubleTapListener.OnSingleTap(mParent, mView, mPosition, mId);				
				break;
			case DOUBLE_TAP:
				Log.i(TAG, "Double tap entry");
				mOnDoubleTapListener.OnDoubleTap(mParent, mView, mPosition, mId);				
				break;
			}
		}
	};
	
	public DoubleTapListView(Context context) {
		super(context);
		removeSelector();
	}

	public DoubleTapListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		removeSelector();
	}

	public DoubleTapListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		removeSelector();
	}
	
	/**
     * Register a callback to be invoked when an item in this AdapterView has
     * been double tapped or single tapped.
     *
     * @param listener The callback that will be invoked.
     */
	public void setOnItemDoubleClickListener(OnItemDoubleTapLister listener){
		mOnDoubleTapListener = listener;
		if(mOnDoubleTapListener == null)
			throw new IllegalArgumentException("OnItemDoubleTapListener cannot be null");
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mParent = parent;
				mView = view;
				mPosition = position;
				mId = id;
				// First tap: record the row and arm a delayed SINGLE_TAP that fires unless a
				// matching second tap cancels it within DELAY.
				if(!mTookFirstEvent){
					mPositionHolder = position;
					mTookFirstEvent = true;
					mMessage = ((mMessage == null) ? new Message() : mHandler.obtainMessage());
					mHandler.removeMessages(SINGLE_TAP);
					mMessage.what = SINGLE_TAP;
					mHandler.sendMessageDelayed(mMessage, DELAY);
				}else{
					// Second tap on the same row: drop the pending single tap, deliver DOUBLE_TAP
					// ahead of other queued messages, and clear the flag so the next tap starts a
					// new pair.
					if(mPositionHolder == position){
						mHandler.removeMessages(SINGLE_TAP);
						mPosition = position;
						mMessage = mHandler.obtainMessage();
						mMessage.what = DOUBLE_TAP;
						mHandler.sendMessageAtFrontOfQueue(mMessage);
						mTookFirstEvent = false;
					}else{
						// Second tap on a different row: the earlier row's single tap is discarded
						// and the wait restarts for the new row.
						mMessage = mHandler.obtainMessage();
						mHandler.removeMessages(SINGLE_TAP);
						mTookFirstEvent = true;
						mMessage.what = SINGLE_TAP;
						mPositionHolder = position;
						mHandler.sendMessageDelayed(mMessage, DELAY);
					}
				}
			}
		});
	}

	/**
	 * Removes the selector from the list.
	 */
	public void removeSelector() {
		// Each constructor calls this, so the list never shows the default pressed or selected
		// highlight.
		setSelector(android.R.color.transparent);
	}
}
