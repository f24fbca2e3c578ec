/*
 * Builds a photo collage out of nested LinearLayouts holding GestureImageView photos separated by
 * divider strips. init must run before any photo is added: it sets background and padding and
 * resets lastAdded, the container that receives the next photo, to this view. addPhoto either
 * appends to lastAdded when the type repeats, or opens a new child container inside lastAdded when
 * the type changes and moves lastAdded into it, so each change of type nests one level deeper.
 * IN_PREV instead starts a new column directly in the root and continues as HORIZONTAL. clear
 * empties the view and calls init again with the stored activity.
 */
package com.bravarel.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

import com.bravarel.app.R;
import com.polites.android.GestureImageView;

public class CollageView extends LinearLayout {

	private Context context;
	private LinearLayout lastAdded;
	/**
	 * MIN_VALUE matches no type, so the first addPhoto after init always opens a new container.
	 */
	private int prevType = Integer.MIN_VALUE;
	/**
	 * VERTICAL places photos side by side in a horizontal row with vertical dividers, HORIZONTAL
	 * stacks them in a vertical column with horizontal dividers.
	 */
	public static final int VERTICAL = 1, HORIZONTAL = 2, IN_PREV = 4;
	public int totalImageCount = 0;
	private Activity activity;

	public CollageView(Context context) {
		super(context);
		this.context = context;
	}

	public CollageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void init(Activity act) {
		this.setBackgroundResource(R.drawable.collage_main);
		lastAdded = this;
		prevType = Integer.MIN_VALUE;
		activity = act;

		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = (dm.widthPixels);
		// Padding is about 1/61 of screen width, e.g. 720 px wide gives 720 / 61 = 11 px on every
		// side.
		int padding = width / 61;
		this.setPadding(padding, padding, padding, padding);
	}

	// choose type to add, v=1, h=2 ,in previous, add to last child =4
	public void addPhoto(int type, GestureImageView v, boolean isLastVH) {

		if (prevType != type) {
			if (type == VERTICAL) {
				prevType = VERTICAL;
				@SuppressWarnings("deprecation")
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
				LinearLayout ll = new LinearLayout(context);

				ll.setLayoutParams(lllp);
				ll.setOrientation(LinearLayout.HORIZONTAL);

				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1.0f);
				this.setMargin(lp);
				v.setLayoutParams(lp);

				ll.addView(v);
				// isLastVH marks the last photo of a group, which gets no trailing divider.
				if (!isLastVH) {
					ll.addView(getDevider(VERTICAL));
				}
				lastAdded.addView(ll);
				lastAdded = ll;

			} else if (type == HORIZONTAL) {
				prevType = HORIZONTAL;

				@SuppressWarnings("deprecation")
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
				LinearLayout ll = new LinearLayout(context);

				ll.setLayoutParams(lllp);
				ll.setOrientation(LinearLayout.VERTICAL);

				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1.0f);
				this.setMargin(lp);
				v.setLayoutParams(lp);

				ll.addView(v);
				if (!isLastVH) {
					ll.addView(getDevider(HORIZONTAL));
				}
				lastAdded.addView(ll);
				lastAdded = ll;
			} else if (type == IN_PREV) {
				// Setting prevType to HORIZONTAL before the recursive call makes that call take
				// the same-type branch and append the photo to the new column.
				prevType = HORIZONTAL;

				// Drops the last child of the current container before the layout moves on to a
				// new column in the root.
				lastAdded.removeViewAt(lastAdded.getChildCount() - 1);

				@SuppressWarnings("deprecation")
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
				LinearLayout ll = new LinearLayout(context);

				ll.setLayoutParams(lllp);

				ll.setOrientation(LinearLayout.VERTICAL);

				// Divider and column go into the root rather than lastAdded, so the new column
				// sits beside everything added so far.
				this.addView(getDevider(VERTICAL));
				
				this.addView(ll);
				
				lastAdded = ll;

				addPhoto(HORIZONTAL, v, isLastVH);
			}
		} else {
			if (type == VERTICAL) {
				prevType = VERTICAL;

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1.0f);
				this.setMargin(lp);
				v.setLayoutParams(lp);

				lastAdded.addView(v);
				if (!isLastVH) {
					lastAdded.addView(getDevider(VERTICAL));
				}
			} else if (type == HORIZONTAL) {
				prevType = HORIZONTAL;

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1.0f);
				this.setMargin(lp);
				v.setLayoutParams(lp);

				lastAdded.addView(v);
				if (!isLastVH) {
					lastAdded.addView(getDevider(HORIZONTAL));
				}
			}
		}
	}
	
	private void setMargin(LayoutParams lp) {
		// Negative right and bottom margins of 5 px let each photo extend 5 px toward its
		// following neighbour.
		lp.setMargins(0, 0, -5, -5);
	}

	/**
	 * Returns an 8 px strip spanning the parent in the other direction; a DIR other than the two
	 * layout constants leaves its layout params null.
	 */
	private @SuppressWarnings("deprecation") LinearLayout getDevider(int DIR) {
		LayoutParams lp = null;
		LinearLayout p = new LinearLayout(context);
		if (DIR == HORIZONTAL) {
			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 8);
			p.setBackgroundResource(R.drawable.collage_horizontal);
		} else if (DIR == VERTICAL) {
			lp = new LinearLayout.LayoutParams(8, LayoutParams.FILL_PARENT);
			p.setBackgroundResource(R.drawable.collage_vertical);
		}
		p.setLayoutParams(lp);
		return p;
	}
	
	public void clear() {
		if (getChildCount() > 0) {
			this.removeAllViews();
		}
		// Relies on init having stored an activity earlier.
		init(activity);
	}
	
	// looks up the changed photo by its id and redraws the collage
  public void update(GestureImageView mSelectedPhoto, int id) {
  	// The id argument is not used; the view is found by the selected photo's own id, and it must
  	// be in this collage with a non-null tag or logging the tag throws.
  	GestureImageView actual = (GestureImageView) findViewById(mSelectedPhoto.getId());
  	Log.e("tag", "View finded with id:"+actual.getId()+" Tag: "+actual.getTag().toString());
		refresh();
  }
  
  public void refresh(){
  	// Invalidating redraws the photos and requestLayout remeasures them after a change.
  	invalidate();
  	this.requestLayout();
  }
  
  public void getBitmapList() {
  }
}
