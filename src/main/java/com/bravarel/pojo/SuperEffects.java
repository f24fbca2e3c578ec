/*
 * Holds settings for two blur modes, circular and horizontal, each switched on by its own flag.
 * The class has plain mutable fields with defaults and no logic or Parcelable support.
 */
package com.bravarel.pojo;

import android.graphics.PointF;

public class SuperEffects {
	
	public boolean isCircularBlurEnabled = false;
	public boolean isHorizontalBlurEnabled = false;
	
	public float blurSize = 5.5f;
	public float horizontalExcludeAreaCenterHeight = 0.5f;
	public float horizontalExcludeAreaCenterWidth = 0.5f;
	public float horizontalExcludeAreaHeight = 0.3f;
	public float horizontalExcludeBlurSize = 0.2f;
	public float horizontalAspectRatio = 1.0f;
	public float horizontalExcludeAngle = 0.0f;
	public float circularExcludeCircleRadius = 0.5f;
	/**
	 * Each instance creates its own PointF, so changing one object's point never affects
	 * another's.
	 */
	public PointF circularExcludeCirclePoint = new PointF(0.5f, 0.5f);
	public float circularExcludeBlurSize = 0.5f;
	public float circularAspectRatio = 1.0f;
	public int rotation = 0;
}
