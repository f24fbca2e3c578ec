/*
 * Lists the photo filters, split into free and paid groups, and renders them. applyFilter copies a
 * bitmap and passes it, with any mask bitmaps the chosen filter needs, to a native routine.
 * applyBlur uses GPUImage to blur a bitmap while keeping either a circle or a band sharp, driven
 * by the settings in a SuperEffects object. The filter lists are cached per instance on first use,
 * and freeFilters and paidFilters feed filters().
 */
package com.bravarel.pojo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravarel.app.BravaRelApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageCircularBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHorizontalBlurFilter;

public final class ImageFilter {
    public static final String FILTER_ORIGINAL = "original";
    public static final String FILTER_ALBION = "albion";
    public static final String FILTER_KILLOWATT = "killowatt";
    public static final String FILTER_INFATUATION = "infatuation";
    public static final String FILTER_ZEITGEIST = "zeitgeist";
    public static final String FILTER_GAMMANATION = "gammanation";
    public static final String FILTER_DREAMY = "dreamy";
    public static final String FILTER_RALSTON = "ralston";
    public static final String FILTER_CUTTLEFISH = "cuttlefish";
    public static final String FILTER_HIPSTER = "hipster";
    public static final String FILTER_INCOGNITO = "incognito";
    public static final String FILTER_CRAFTWERK = "craftwerk";
    public static final String FILTER_MACHE = "mache";
    public static final String FILTER_OBLIQUE = "oblique";
    public static final String FILTER_SKETCH = "sketch";

	/**
	 * Filters and ThumbFrames are matched by index, so entry i in one belongs with entry i in the
	 * other.
	 */
	public final String[] Filters = new String[] {
            FILTER_ORIGINAL,
            FILTER_ALBION,
            FILTER_KILLOWATT,
            FILTER_INFATUATION,
            FILTER_ZEITGEIST,
            FILTER_GAMMANATION,
            FILTER_DREAMY,
            FILTER_RALSTON,
            FILTER_CUTTLEFISH,
            FILTER_HIPSTER,
            FILTER_INCOGNITO,
            FILTER_CRAFTWERK,
            FILTER_MACHE,
            FILTER_OBLIQUE,
            FILTER_SKETCH};
	
	public final String[] ThumbFrames = new String[] {
            "filter_thumbs/original_thumb.jpg",
            "filter_thumbs/albion_thumb.jpg",
            "filter_thumbs/killowatt_thumb.jpg",
            "filter_thumbs/infatuation_thumb.jpg",
            "filter_thumbs/zeitgeist_thumb.jpg",
            "filter_thumbs/gammanation_thumb.jpg",
            "filter_thumbs/dreamy_thumb.jpg",
            "filter_thumbs/ralston_thumb.jpg",
            "filter_thumbs/cuttlefish_thumb.jpg",
            "filter_thumbs/hipster_thumb.jpg",
            "filter_thumbs/incognito_thumb.jpg",
            "filter_thumbs/craftwerk_thumb.jpg",
            "filter_thumbs/mache_thumb.jpg",
            "filter_thumbs/oblique_thumb.jpg",
            "filter_thumbs/sketch_thumb.jpg"};

	/**
	 * Lazily built caches that belong to each instance, so separate ImageFilter objects each build
	 * their own lists.
	 */
	private List<String> sharedFilters = null;
	private List<String> sharedFreeFilters = null;
    private List<String> sharedPaidFilters = null;

	private static final int MIN_PADDING 		= 3;
	private static final int MEDIUM_PADDING 	= 4;
	private static final int GREAT_PADDING 		= 5;
	private static final int VERY_GREAT_PADDING = 6;
	private static final int MAX_PADDING 		= 11;

	
	/**
	 * Copies the free list into a growable ArrayList and then appends the paid list. The result
	 * has 11 + 4 = 15 names; "sketch" comes before "incognito" here, unlike in the Filters array.
	 */
	public List<String> filters() {
		if (sharedFilters == null) {
			String picFilterArray[] = freeFilters().toArray(new String[freeFilters().size()]);
			sharedFilters = new ArrayList<String>(Arrays.asList(picFilterArray));
            sharedFilters.addAll(paidFilters());
		}
		return sharedFilters;
	}

    public List<String> freeFilters() {
        if (sharedFreeFilters == null) {
            // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from the
            // returned list.
            sharedFreeFilters = Arrays.asList(new String[] {
                    FILTER_ORIGINAL,
                    FILTER_ALBION,
                    FILTER_KILLOWATT,
                    FILTER_INFATUATION,
                    FILTER_ZEITGEIST,
                    FILTER_GAMMANATION,
                    FILTER_DREAMY,
                    FILTER_RALSTON,
                    FILTER_CUTTLEFISH,
                    FILTER_HIPSTER,
                    FILTER_SKETCH});
        }
        return sharedFreeFilters;
    }

    public List<String> paidFilters() {
        if (sharedPaidFilters == null) {
            sharedPaidFilters = Arrays.asList(new String[] {
                    FILTER_INCOGNITO,
                    FILTER_CRAFTWERK,
                    FILTER_MACHE,
                    FILTER_OBLIQUE});
        }
        return sharedPaidFilters;
    }

    /**
     * Null and "original" are never paid; any other name is paid only if it is in paidFilters.
     */
    public boolean isFilterPaid(String filter) {
        return filter != null && !FILTER_ORIGINAL.equals(filter) && paidFilters().contains(filter);
    }

    /**
     * Null and "original" are always available without touching user; for any other name, user and
     * its availableFilters must be non-null.
     */
    public boolean isAvailableForUser(String filter, User user) {
        return filter == null || FILTER_ORIGINAL.equals(filter) || user.availableFilters.contains(filter);
    }

	/**
	 * Returns null when the source is missing, the native library is not loaded, a needed mask
	 * cannot be made, or anything throws. Otherwise it returns a new ARGB_8888 copy that the
	 * native code has filtered, and the caller keeps ownership of bmp.
	 */
	public Bitmap applyFilter(String filterName, Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        if (!BravaRelApplication.isLoadedLib) {
            return null;
        }
        Bitmap bitmap = null;
        Bitmap mask = null;
        Bitmap maskCenter = null;
        try {
            // only these filters need mask bitmaps for the native filter
            if (FILTER_OBLIQUE.equals(filterName)) {
                mask = FilterMask.getMask("vignette", bmp.getWidth(), bmp.getHeight());
                if (mask == null) {
                    return null;
                }
                maskCenter = FilterMask.getMask("bright-center", bmp.getWidth(), bmp.getHeight());
                if (maskCenter == null) {
                    if (mask != null) {
                        mask.recycle();
                    }
                    return null;
                }
            } else if (FILTER_MACHE.equals(filterName)) {
                mask = FilterMask.getMask("vignette-2", bmp.getWidth(), bmp.getHeight());
                if (mask == null) {
                    return null;
                }
            }
            Log.e("ImageFilter", "bitmap config: " + bmp.getConfig().name());
            // The native call writes into a mutable ARGB_8888 copy and reads from the original, so
            // bmp itself is left unchanged.
            bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
            Log.e("ImageFilter", "nativeApplyFilter start");
            nativeApplyFilter(filterName, bitmap, bmp, mask, maskCenter);
            Log.e("ImageFilter", "nativeApplyFilter end");
            // The masks exist only for this call and are recycled once the native filter has
            // finished.
            if (mask != null) {
                mask.recycle();
            }
            if (maskCenter != null) {
                maskCenter.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
	}

	/**
	 * Returns the same bitmap object it receives, regardless of the other arguments.
	 */
	public Bitmap addWatermark(String filterName, Bitmap input, boolean isFrameEnabled, Context ctx) {
        return input;
	}

    /**
     * Sets effects.blurSize to the bitmap width divided by 250; a width of 1000 gives 4.0. The
     * circular mode wins if both modes are enabled. Each mode blurs the whole image first, then
     * passes that result and the exclude settings to a second filter applied to the original
     * bitmap. With neither mode enabled, it returns the input when isForOriginal is true, and null
     * otherwise.
     */
    public static Bitmap applyBlur(SuperEffects effects, GPUImage gpuImage, Bitmap bitmap, boolean isForOriginal) {
        Bitmap mutableBitmap = null;
        if (isForOriginal) {
            mutableBitmap = bitmap;
        }
        effects.blurSize = bitmap.getWidth() / 250.0f;
        if (effects.isCircularBlurEnabled) {
            GPUImageGaussianBlurFilter gpuBlur = new GPUImageGaussianBlurFilter(effects.blurSize);
            gpuImage.setFilter(gpuBlur);
            // The intermediate fully blurred bitmap is needed only as input to the circular
            // filter, and it is recycled after the final render.
            Bitmap bluredBitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
            GPUImageCircularBlurFilter filter = new GPUImageCircularBlurFilter(bluredBitmap);
            filter.setExcludeBlurSize(effects.circularExcludeBlurSize);
            filter.setExcludeCircleRadius(effects.circularExcludeCircleRadius);
            filter.setExcludeCirclePoint(effects.circularExcludeCirclePoint);
            // gpuImage keeps this filter set after the method returns.
            gpuImage.setFilter(filter);
            mutableBitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
            if (bluredBitmap != null) {
                bluredBitmap.recycle();
            }
        } else if (effects.isHorizontalBlurEnabled) {
            // The horizontal mode follows the same two-pass path, with the sharp area described by
            // a center, a height, a blur size and an angle.
            GPUImageGaussianBlurFilter gpuBlur = new GPUImageGaussianBlurFilter(effects.blurSize);
            gpuImage.setFilter(gpuBlur);
            Bitmap bluredBitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
            GPUImageHorizontalBlurFilter filter = new GPUImageHorizontalBlurFilter(bluredBitmap);
            filter.setExcludeAreaCenterHeight(effects.horizontalExcludeAreaCenterHeight);
            filter.setExcludeAreaCenterWidth(effects.horizontalExcludeAreaCenterWidth);
            filter.setExcludeAreaHeight(effects.horizontalExcludeAreaHeight);
            filter.setExcludeBlurSize(effects.horizontalExcludeBlurSize);
            filter.setExcludeAngle(effects.horizontalExcludeAngle);
            gpuImage.setFilter(filter);
            mutableBitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
            if (bluredBitmap != null) {
                bluredBitmap.recycle();
            }
        }
        return mutableBitmap;
    }

    /**
     * Implemented in the native library that BravaRelApplication.isLoadedLib reports as loaded;
     * applyFilter checks that flag before calling this.
     */
    public static native void nativeApplyFilter(String filterName, Bitmap bitmap, Bitmap sourceBmp, Bitmap mask, Bitmap maskTouch);
}
