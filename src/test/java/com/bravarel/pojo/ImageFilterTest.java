/*
 * Checks the native image filters against values worked out in Java. setUp fills one 1024-square
 * bitmap with a single colour; each test applies filters by name through the application's image
 * filter and compares output pixels with each filter's rule. The masked filters are checked
 * against the mask PNGs from the assets.
 */
package com.bravarel.pojo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bravarel.activity.MainActivity;
import com.bravarel.app.BravaRelApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native library's filters: one known pixel, 80 60 40 (luma Y = 102), against each filter's
 * rule in src/main/jni/bravarel_filters.c.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

	private Bitmap mPhoto;

	@Before
	public void setUp() throws Exception {
		Class.forName(MainActivity.class.getName()); // loads the native library, as the app does
		mPhoto = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888); // the masks' own size
		mPhoto.eraseColor(0xff806040);
	}

	@Test
	public void filtersFollowTheirRules() {
		assertFilter("original", 0x80, 0x60, 0x40);
		// Worked out: red 128*7/8 = 112, blue 64 + 191/4 = 111, green unchanged.
		assertFilter("albion", 0x80 * 7 / 8, 0x60, 0x40 + (255 - 0x40) / 4);
		assertFilter("killowatt", 0x80, 128 + (0x60 - 128) * 3 / 2, 128 + (0x40 - 128) * 3 / 2);
		// Spread away from luma 102 gives 154, 90, 26, all inside 0..255, so nothing is clamped.
		assertFilter("zeitgeist", 102 + (0x80 - 102) * 2, 102 + (0x60 - 102) * 2, 102 + (0x40 - 102) * 2);
		assertFilter("cuttlefish", (101 * 0x80 + 197 * 0x60 + 48 * 0x40) >> 8, (89 * 0x80 + 176 * 0x60 + 43 * 0x40) >> 8,
				(70 * 0x80 + 137 * 0x60 + 34 * 0x40) >> 8);
		assertFilter("craftwerk", 170, 85, 85);
	}

	@Test
	public void maskedFiltersFollowTheAssetMasks() throws Exception {
		Bitmap mache = BravaRelApplication.getImageFilter().applyFilter("mache", mPhoto);
		Bitmap oblique = BravaRelApplication.getImageFilter().applyFilter("oblique", mPhoto);
		Bitmap vignette2 = mask("vignette-2"), vignette = mask("vignette"), center = mask("bright-center");
		// Corner, a midway point and the centre sample different mask strengths along the
		// diagonal.
		for (int xy : new int[] { 0, 200, 512 }) {
			int m = Color.red(vignette2.getPixel(xy, xy));
			// At full mask (m = 255) the expected pixel is 102, 95, 82; integer division truncates
			// at each step.
			assertEquals(Color.rgb(102 * m / 255, 102 * 15 / 16 * m / 255, 102 * 13 / 16 * m / 255), mache.getPixel(xy, xy));
			m = Color.red(vignette.getPixel(xy, xy));
			int t = Color.red(center.getPixel(xy, xy));
			int[] c = { 0x80 * m / 255, 80 * m / 255, 32 * m / 255 }; // killowatt 80 50 20 under the vignette
			// t/510 moves each channel toward white by at most half, reached where the mask's red
			// is 255.
			assertEquals(Color.rgb(c[0] + (255 - c[0]) * t / 510, c[1] + (255 - c[1]) * t / 510, c[2] + (255 - c[2]) * t / 510),
					oblique.getPixel(xy, xy));
		}
	}

	private void assertFilter(String name, int r, int g, int b) {
		// The filter name doubles as the failure message.
		assertEquals(name, Color.rgb(r, g, b), BravaRelApplication.getImageFilter().applyFilter(name, mPhoto).getPixel(7, 7));
	}

	private static Bitmap mask(String name) throws Exception {
		return BitmapFactory.decodeStream(BravaRelApplication.getContext().getAssets().open("masks/" + name + "-1024x1024.png"));
	}
}
