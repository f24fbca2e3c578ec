/*
 * Draws a box over an image that marks where a user is tagged, using the user_identify layout,
 * with a select button and a delete button whose clicks go to an onButtonsClickListener. The box's
 * top-left corner is kept in display pixels in borderPositionX1/Y1. setUserTagging converts stored
 * image coordinates into display pixels by dividing by the ImageInfo scale, and
 * getPositionForServer* convert back by multiplying. init runs from each constructor and again
 * from refresh, so after setUserTagging a caller must call refresh for the box size, delete
 * visibility and position to be applied. On the viewer's own image the box can be dragged, is
 * clamped to the image bounds, and an onDragFinishListener is told when the drag ends.
 */
package com.bravarel.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.User;
import com.bravarel.pojo.UserTagging;

import java.util.UUID;

public class UserIdentifyView extends RelativeLayout {
	public interface onButtonsClickListener {
		public void onDeleteClick(UserIdentifyView identifyView);
		public void onUserSelectClick(UserIdentifyView identifyView,
				boolean isMyImage);
	}

	public interface onDragFinishListener {
		public void onDragFinish(UserIdentifyView userView);
	}

	public interface OnUserSelectedListener {
		public void onUserSelected(UserIdentifyView user);
	}

	/**
	 * setCoordinates subtracts half of this from each coordinate, so the given point becomes the
	 * centre of a 100-pixel box; for example x=200 gives leftMargin 150.
	 */
	public static final int DEFAULT_SIZE = 100;
	private onButtonsClickListener OnButtons;
	private RelativeLayout borderView;
	private Button selectUserButton;
	private Button deleteButton;
	/**
	 * Finger offset inside the box, recorded on ACTION_DOWN and subtracted during moves so the box
	 * does not jump to put its corner under the finger.
	 */
	private int touchX = 0;
	private int touchY = 0;
	private int borderPositionX1;
	private int borderPositionY1;
	private int borderPositionX2;
	private int borderPositionY2;
	private onDragFinishListener onDragFinishListener;
	private User user;
	private OnUserSelectedListener OnUserSelectedListener;
	private String guid;
	private UserTagging userTagging;
	private ImageInfo imageInfo;
	private Context context;
	private boolean myImage;

	/**
	 * The starting point (x, y) becomes the centre of the box, because init ends with
	 * setCoordinates.
	 */
	public UserIdentifyView(Context context, int x, int y,
			ImageInfo imageInfo, boolean myImage) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) context 
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (layoutInflater != null) {
			layoutInflater.inflate(R.layout.user_identify, this);
		}
		this.setImageInfo(imageInfo);
		this.context = context;
		this.myImage = myImage;
		// put layout on the starting coordinates
		setBorderPositionX1(x);
		setBorderPositionY1(y);
		// init borderView
		init(myImage);
	}

	/**
	 * The border position stays 0,0 here, so init's setCoordinates gives margins of -50,-50 until
	 * setUserTagging and refresh place the box.
	 */
	public UserIdentifyView(Context context, ImageInfo imageInfo,
			boolean myImage) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (layoutInflater != null) {
			layoutInflater.inflate(R.layout.user_identify, this);
		}
		this.context = context;
		this.imageInfo = imageInfo;
		this.myImage = myImage;

		// init borderView
		init(myImage);
	}

	/**
	 * Each call generates a new guid, so refresh also replaces the view's guid.
	 */
	private void init(final boolean isMyImage) {
		UUID uuid = UUID.randomUUID();
		setGuid(uuid.toString());
		selectUserButton = (Button) this.findViewById(R.id.userView_button);
		selectUserButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (OnButtons != null) {
					OnButtons.onUserSelectClick(UserIdentifyView.this,
							isMyImage);
				}
			}
		});

		deleteButton = (Button) this.findViewById(R.id.userView_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (OnButtons != null) {
					OnButtons.onDeleteClick(UserIdentifyView.this);
				}
			}
		});

		// Delete is shown on the viewer's own image, or when the tagging's user id equals the
		// current user's profile id. INVISIBLE still keeps the button's layout space.
		if (isMyImage) {
			deleteButton.setVisibility(View.VISIBLE);
		}
		else if (userTagging != null && BravaRelApplication.currentUser != null && 
				BravaRelApplication.currentUser.profile != null &&  
				userTagging.getUserId() == BravaRelApplication.currentUser.profile.userId) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.INVISIBLE);
		}

		borderView = (RelativeLayout) this.findViewById(R.id.userView_border);

		// The box is sized only when a tagging exists; for example X1=40 and X2=140 give a width
		// of 100.
		if (userTagging != null) {
			LayoutParams layoutParams = new LayoutParams(borderPositionX2
					- borderPositionX1, borderPositionY2 - borderPositionY1);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			borderView.setLayoutParams(layoutParams);
		}

		// Dragging depends on the myImage field set in the constructor, not on the argument passed
		// to refresh.
		if (myImage) {
			borderView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Raw screen coordinates minus the image's screen offset and the touch offset
					// give the box's top-left in display pixels; for example rawX 300,
					// positionOnScreenX 20 and touchX 30 give 250.
					setBorderPositionX1((int) event.getRawX()
							- getImageInfo().positionOnScreenX - touchX);
					setBorderPositionY1((int) event.getRawY()
							- getImageInfo().positionOnScreenY - touchY);

					if (getBorderPositionY1() < 0)
						setBorderPositionY1(0);

					if (getBorderPositionX1() < 0)
						setBorderPositionX1(0);

					// Keeps the bottom edge inside the image; for example heigh 400, view height
					// 80 and Y1 350 become Y1 320.
					if (getBorderPositionY1() + getHeight() > getImageInfo().heigh) {
						setBorderPositionY1(getImageInfo().heigh
								- getHeight());
					}

					if (getBorderPositionX1() + getWidth() > getImageInfo().width) {
						setBorderPositionX1(getImageInfo().width - getWidth());
					}

					int pointerAction = event.getAction();

					// Only moves reposition the view. Down and up still update the stored position
					// and the button.
					if (pointerAction == MotionEvent.ACTION_MOVE) {
						LayoutParams layoutParams = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						layoutParams.leftMargin = getBorderPositionX1();
						layoutParams.topMargin = getBorderPositionY1();

						UserIdentifyView.this.setLayoutParams(layoutParams);
					}
					if (pointerAction == MotionEvent.ACTION_UP && onDragFinishListener != null) {
						onDragFinishListener.onDragFinish(UserIdentifyView.this);
					}

					// Records where inside the view the finger landed, for use by the following
					// move events.
					if (pointerAction == MotionEvent.ACTION_DOWN) {
						touchX = (int) event.getX();
						touchY = (int) event.getY();

						Log.i("", "X = " + (int) event.getX());
						Log.i("", "Y = " + (int) event.getY());
					}

					updateUser();
					return true;
				}

			});
		}
		// When called from refresh, this centring is replaced straight away by refresh's
		// setMargins.
		setCoordinates(getBorderPositionX1(), getBorderPositionY1());
	}

	/**
	 * Converts display pixels to image coordinates; for example X1=100 with scaleX 2.5 gives 250.
	 */
	public int getPositionForServerX1() {
		return (int) (borderPositionX1 * getImageInfo().scaleX);
	}

	public int getPositionForServerY1() {
		return (int) (borderPositionY1 * getImageInfo().scaleY);
	}
	
	/**
	 * The right edge uses the border's measured width, which is 0 until the view has been laid
	 * out.
	 */
	public int getPositionForServerX2() {
		return (int) ((borderPositionX1 + getBorderWidth()) * getImageInfo().scaleX);
	}

	public int getPositionForServerY2() {
		return (int) ((borderPositionY1 + getBorderHeight()) * getImageInfo().scaleY);
	}
	
	public void notifyUserSelected() {
		if (userTagging != null)
			updateUser();
	}

	/**
	 * The user-selected listener must be set before this call, because it is invoked without a
	 * null check.
	 */
	public void setUser(User user) {
		this.user = user;
		OnUserSelectedListener.onUserSelected(this);
	}

	/**
	 * With a tagging, the button shows the tagged profile's screen name on a plain background;
	 * without one, it keeps the arrow background.
	 */
	private void updateUser() {
		Button button = (Button) this.findViewById(R.id.userView_button);
		if (userTagging != null) {
			button.setBackgroundResource(R.drawable.user_identify_text);
			button.setText(userTagging.getProfile().screenName);
			button.setPadding(14, 1, 14, 0);
		} else {
			button.setBackgroundResource(R.drawable.user_identify_text_with_arrow);
		}
	}

	/**
	 * The inverse of getPositionForServer*; for example x1 250 with scaleX 2.5 gives 100.
	 * imageInfo must already be set, and nothing moves on screen until refresh is called.
	 */
	public void setUserTagging(UserTagging userTagging) {
		this.userTagging = userTagging;
		setBorderPositionX1((int) (userTagging.getX1() / imageInfo.scaleX));
		setBorderPositionY1((int) (userTagging.getY1() / imageInfo.scaleY));
		setBorderPositionX2((int) (userTagging.getX2() / imageInfo.scaleX));
		setBorderPositionY2((int) (userTagging.getY2() / imageInfo.scaleY));
	}

	/**
	 * The value is read from the inflated border view on each call, so it is 0 before layout.
	 */
	public int getBorderHeight() {
		RelativeLayout borderView = (RelativeLayout) this
				.findViewById(R.id.userView_border);
		return borderView.getHeight();
	}

	public int getBorderWidth() {
		RelativeLayout borderView = (RelativeLayout) this
				.findViewById(R.id.userView_border);
		return borderView.getWidth();
	}

	private void setCoordinates(int x, int y) {
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(x - DEFAULT_SIZE / 2, y - DEFAULT_SIZE / 2, 0,
				0);
		this.setLayoutParams(layoutParams);
	}

	/**
	 * Unlike setCoordinates, this treats (x, y) directly as the top-left margins.
	 */
	private void setMargins(int x, int y) {
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(x, y, 0, 0);
		this.setLayoutParams(layoutParams);
	}

	/**
	 * Re-applies the tagging size, button visibility and listeners, then positions the box at its
	 * stored top-left corner.
	 */
	public void refresh(boolean isMyImage) {
		init(isMyImage);
		setMargins(borderPositionX1, borderPositionY1);
	}

	public void setOnButtonsClickListener(onButtonsClickListener listener) {
		OnButtons = listener;
	}

	public int getBorderPositionX1() {
		return borderPositionX1;
	}

	public void setBorderPositionX1(int borderPositionX1) {
		this.borderPositionX1 = borderPositionX1;
	}

	public int getBorderPositionY1() {
		return borderPositionY1;
	}

	public void setBorderPositionY1(int borderPositionY1) {
		this.borderPositionY1 = borderPositionY1;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public User getUser() {
		return user;
	}

	public void setOnDragFinishListener(onDragFinishListener onDragFinishListener) {
		this.onDragFinishListener = onDragFinishListener;
	}

	public UserTagging getUserTagging() {
		return userTagging;
	}

	public void setOnUserSelectedListener(
			OnUserSelectedListener onUserSelectedListener) {
		OnUserSelectedListener = onUserSelectedListener;
	}

	public ImageInfo getImageInfo() {
		return imageInfo;
	}

	public void setImageInfo(ImageInfo imageInfo) {
		this.imageInfo = imageInfo;
	}
	
	/**
	 * Holds the displayed image's size and screen offset, used for drag clamping, and the ratio of
	 * image to display pixels, used for coordinate conversion.
	 */
	public static class ImageInfo {
		private final int heigh;
		private final int width;
		private final int positionOnScreenX;
		private final int positionOnScreenY;
		public final float scaleX;
		public final float scaleY;
		
		public ImageInfo(int heigh, int width, int positionOnScreenX,
				int positionOnScreenY, float scaleX, float scaleY) {
			super();
			this.heigh = heigh;
			this.width = width;
			this.positionOnScreenX = positionOnScreenX;
			this.positionOnScreenY = positionOnScreenY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
	}

	/**
	 * X2 and Y2 are set only by setUserTagging and are used only to size the border in init.
	 */
	public int getBorderPositionX2() {
		return borderPositionX2;
	}

	public void setBorderPositionX2(int borderPositionX2) {
		this.borderPositionX2 = borderPositionX2;
	}

	public int getBorderPositionY2() {
		return borderPositionY2;
	}

	public void setBorderPositionY2(int borderPositionY2) {
		this.borderPositionY2 = borderPositionY2;
	}
}
