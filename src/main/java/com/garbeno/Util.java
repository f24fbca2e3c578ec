/*
 * Converts density-independent pixels to whole pixels using the given resources' display metrics,
 * dropping any fraction.
 */
package com.garbeno;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Util {
	public static int dpToPx(Resources res, int dp){
		  DisplayMetrics scr =  res.getDisplayMetrics();
		  // The int cast truncates the result: at density 1.5, 10 dp gives 15.0 and becomes 15,
		  // while 3 dp gives 4.5 and becomes 4.
		  return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, scr);	 
	 }
}
