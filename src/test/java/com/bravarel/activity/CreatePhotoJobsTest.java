/*
 * Tests the photo-making flows under Robolectric by starting each screen from the intent the
 * previous one queued, and driving it with clicks, gallery results, camera callbacks, slider
 * changes and touch events. setUp registers two cameras with ShadowCamera, loads MainActivity's
 * class and sets a signed-in user in BravaRelApplication's static field. The helpers chain: start
 * builds an activity; click, saved, pick and tapSlot return the next queued intent; applied treats
 * the absence of a "ProgressHUD" fragment as finished work. Results are checked by decoding saved
 * files, reading the preview bitmap, or reading the extras handed to the upload screen.
 */
package com.bravarel.activity;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravarel.JobTestCase;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.ImageEffects;
import com.bravarel.pojo.User;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

/**
 * Making a photo and the way into posting it, driven through the app's own screens: camera,
 * gallery and crop, effects, a paid filter, a collage.
 */
public class CreatePhotoJobsTest extends JobTestCase {

	@Before
	public void setUp() throws Exception {
		// A phone with a back and a front camera.
		ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		// Ids 0 and 1 match what switching cameras is expected to open; with two cameras the
		// switch button shows.
		ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		Class.forName(MainActivity.class.getName()); // loads the native library, as the app does
		// A static user that the screens read; the paid-filter test checks its availableFilters.
		BravaRelApplication.currentUser = new User(new JSONObject("{\"id\":1,\"username\":\"ann\"}"));
	}

	@Test
	public void takesSquarePhotoWithCamera() throws Exception {
		Intent intent = click(start(PhotoOrCollageActivity.class, null), R.id.rlBtnSinglePhoto);
		NewCameraActivity camera = start(NewCameraActivity.class, intent);
		// Without this callback the preview never starts, and the camera buttons have nothing to
		// act on.
		surfaceCreated(camera);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.btnSwitch).getVisibility());
		camera.findViewById(R.id.btnSwitch).performClick();
		// Switching from the back camera opens id 1, the front one.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.btnFlash).performClick();
		assertEquals("ON", ((TextView) camera.findViewById(R.id.btnFlash)).getText().toString());

		Intent filter = shoot(camera);
		// The first, empty picture fails to save and raises this dialog.
		assertEquals(camera.getString(R.string.error_photo_saving), dialogText(camera, "errorDialog"));
		// The 64x48 capture is saved as a 48x48 square, the shorter side.
		assertFile(filter, 48, 48);
	}

	@Test
	public void picksGalleryPhotoAndCropsIt() throws Exception {
		NewCameraActivity camera = start(NewCameraActivity.class, new Intent().putExtra("choose", true));
		PhotoEditActivity editor = start(PhotoEditActivity.class, pick(camera, photo(64, 48, JPEG)));
		editor.findViewById(R.id.btnChoose).performClick();
		Intent filter = saved(editor);
		// The 64x48 gallery photo is also cropped to 48x48.
		assertFile(filter, 48, 48);
		// Named by the time it was saved: year, month, day.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// File names start with "Bravarel_" and the save date as yyyyMMdd.
		assertTrue(new File(filter.getStringExtra("path")).getName().startsWith("Bravarel_" + today));
	}

	@Test
	public void picksMirroredGalleryPhoto() throws Exception {
		File mirrored = photo(64, 48, JPEG);
		ExifInterface exif = new ExifInterface(mirrored.getPath());
		// A horizontal flip keeps width and height, so the cropped result is still 48x48.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
		exif.saveAttributes();
		NewCameraActivity camera = start(NewCameraActivity.class, new Intent().putExtra("choose", true));
		PhotoEditActivity editor = start(PhotoEditActivity.class, pick(camera, mirrored));
		editor.findViewById(R.id.btnChoose).performClick();
		assertFile(saved(editor), 48, 48);
	}

	@Test
	public void appliesEffectsAndGoesOnToUpload() throws Exception {
		ApplyFilterActivity screen = filterScreen();
		click(screen, R.id.iBtnFrame); // frame off, so the filter's own pixel shows
		AdapterView<?> list = screen.findViewById(R.id.listview);
		list.performItemClick(null, 2, 0); // killowatt
		await(() -> applied(screen));
		assertEquals(0xff800800, shown(screen).getPixel(5, 5)); // 80 30 00 by c' = 128 + (c-128)*3/2
		// The frame goes back on, so frameName is sent below.
		click(screen, R.id.iBtnFrame);
		click(screen, R.id.iBtnRotate);
		// The upload intent is expected to carry these slider positions as brightness 0.25 and
		// contrast 0.75.
		slide(screen, R.id.seekBarBrightnes, 150);
		slide(screen, R.id.seekBarContrast, 50);
		click(screen, R.id.btnTogBlurCircle);
		// The later toggle wins: the upload expects the line blur on and the circle blur off.
		click(screen, R.id.btnTogBlurLine); // blur, brightness and contrast: GPUImage stand-in, no rendering

		Intent upload = click(screen, R.id.btn_next);
		assertEquals(UploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(screen.getIntent().getStringExtra("path"), upload.getStringExtra("imagePath"));
		assertEquals("killowatt", upload.getStringExtra("filterName"));
		assertEquals("killowatt", upload.getStringExtra("frameName"));
		// One press of rotate gives 90.
		assertEquals(90, upload.getIntExtra("rotation", 0));
		assertEquals(0.25f, upload.getFloatExtra("brightness", 0), 0);
		assertEquals(0.75f, upload.getFloatExtra("contrast", 0), 0);
		assertTrue(upload.getBooleanExtra("is_horizontal_blur_enabled", false));
		assertFalse(upload.getBooleanExtra("is_circular_blur_enabled", true));
		// The result photo is as wide as the preview view.
		assertEquals(screen.findViewById(R.id.image_view).getWidth(), BravaRelApplication.uploadingResultPhoto.getWidth());
	}

	@Test
	public void pinchStartedBeforeTheFirstFingerMovesKeepsTheBlurBand() throws Exception {
		ApplyFilterActivity screen = filterScreen();
		click(screen, R.id.btnTogBlurLine);
		View blur = screen.findViewById(R.id.blur_preview);
		// Both fingers sit a quarter of the way down, 10 pixels in from each edge.
		float y = blur.getHeight() / 4f, left = 10, right = blur.getWidth() - 10;
		// Puts pointer index 1 into the action bits, marking the second finger as the one going
		// down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(blur, MotionEvent.ACTION_DOWN, left, y);
		touch(blur, MotionEvent.ACTION_POINTER_DOWN | second, left, y, right, y);
		// A move where neither finger has moved since it went down.
		touch(blur, MotionEvent.ACTION_MOVE, left, y, right, y); // both fingers held still
		touch(blur, MotionEvent.ACTION_POINTER_UP | second, left, y, right, y);
		touch(blur, MotionEvent.ACTION_UP, left, y);
		Intent upload = click(screen, R.id.btn_next);
		// The band keeps ImageEffects' default height and a zero angle, so a still pinch changes
		// nothing.
		assertEquals(new ImageEffects().horizontalExcludeAreaHeight, upload.getFloatExtra("hor_ex_area_h", 0), 1e-6);
		assertEquals(0, upload.getFloatExtra("hor_ex_anle", 1), 1e-6);
	}

	/** A touch event with a finger at each x, y pair. */
	private static void touch(View view, int action, float... xy) {
		// Integer division ignores a trailing odd coordinate; for example, five values give two
		// fingers.
		int fingers = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0, 1, ... follow the order of the pairs, matching the index the pointer
			// action bits name.
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time equals event time; precision is 1 and all other fields are 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void rotatesAPortraitPhotoWhole() throws Exception {
		// A portrait 48x64 picture, unlike the square one filterScreen uses.
		ApplyFilterActivity screen = start(ApplyFilterActivity.class, new Intent().putExtra("path", photo(48, 64, PNG).getPath()));
		await(() -> shown(screen) != null && applied(screen));
		click(screen, R.id.iBtnRotate);
		// Rotating swaps width and height, so the whole picture is kept rather than cropped.
		assertEquals(64, shown(screen).getWidth());
		assertEquals(48, shown(screen).getHeight());
	}

	@Test
	public void nextWhileAFilterIsApplyingGoesOnToUpload() throws Exception {
		ApplyFilterActivity screen = filterScreen();
		((AdapterView<?>) screen.findViewById(R.id.listview)).performItemClick(null, 2, 0);
		drain(); // the filtered picture is made, not yet shown
		Intent upload = click(screen, R.id.btn_next);
		// Pressing next mid-filter still leads to the upload screen.
		assertEquals(UploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
	}

	@Test
	public void paidFilterIsOfferedAndStaysLockedUnpaid() throws Exception {
		ApplyFilterActivity screen = filterScreen();
		AdapterView<?> list = screen.findViewById(R.id.listview);
		list.performItemClick(null, 12, 0); // mache, a paid filter
		await(() -> applied(screen));
		// next stays disabled while an unpaid filter is selected.
		assertFalse(screen.findViewById(R.id.btn_next).isEnabled());
		View row = list.getAdapter().getView(12, null, list);
		row.findViewById(R.id.btn_purchase).performClick(); // the tap on Buy reaches the list too
		list.performItemClick(row, 12, 0);
		idle();
		// The buy attempt ends in the market error dialog, tagged "ReportInfo".
		assertEquals(screen.getString(R.string.error_buy_market), dialogText(screen, "ReportInfo"));
		// The failed purchase adds nothing to the user's filters.
		assertFalse(BravaRelApplication.currentUser.availableFilters.contains("mache"));
		assertFalse(screen.findViewById(R.id.btn_next).isEnabled());

		list.performItemClick(null, 1, 0); // albion, free
		await(() -> applied(screen));
		// Picking a free filter enables next again.
		assertTrue(screen.findViewById(R.id.btn_next).isEnabled());
	}

	@Test
	public void makesCollageFromGalleryAndCamera() throws Exception {
		Intent intent = click(start(PhotoOrCollageActivity.class, null), R.id.rlBtnCreateCollage);
		ApplyCollageActivity collage = start(ApplyCollageActivity.class, intent);
		// Tapping a slot queues the camera screen that will fill it.
		Intent slot = tapSlot(collage, 0);
		NewCameraActivity camera = start(NewCameraActivity.class, slot);
		// Slot 0 is filled from the gallery; the camera screen then finishes with its result.
		pick(camera, photo(64, 48, JPEG));
		returnResult(collage, slot, camera);
		// next stays disabled until both slots hold a photo.
		assertFalse(collage.findViewById(R.id.btnNext).isEnabled());
		slot = tapSlot(collage, 1);
		camera = start(NewCameraActivity.class, slot);
		surfaceCreated(camera);
		shoot(camera);
		returnResult(collage, slot, camera);
		assertTrue(collage.findViewById(R.id.btnNext).isEnabled());

		Intent filter = click(collage, R.id.btnNext);
		// The collage route marks the filter screen as not a single photo.
		assertFalse(filter.getBooleanExtra(ApplyFilterActivity.IS_SINGLE_PHOTO_TAG, true));
		View collageView = collage.findViewById(R.id.collageView);
		Bitmap saved = BitmapFactory.decodeFile(filter.getStringExtra("path"));
		// The saved collage has the collage view's size.
		assertEquals(collageView.getWidth(), saved.getWidth());
		assertEquals(collageView.getHeight(), saved.getHeight());
		// Each slot shows its photo's own pixels.
		for (int i = 0; i < 2; i++) {
			View slotView = collageView.findViewWithTag("myObject" + i);
			int[] at = new int[2], origin = new int[2];
			slotView.getLocationInWindow(at);
			collageView.getLocationInWindow(origin);
			// A slot's window position minus the collage's position is its offset in the saved
			// bitmap; for example, a slot at (30, 100) in a collage at (0, 80) is cut from (30,
			// 20).
			assertPhotoColour(Bitmap.createBitmap(saved, at[0] - origin[0], at[1] - origin[1], slotView.getWidth(), slotView.getHeight()));
		}
	}

	private static Camera.CameraInfo camera(int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup runs the activity through create, start and resume, so its views are laid out and
		// ready for clicks.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Clicks a view, lets any effect it starts finish, returns the screen it starts, if any. */
	private static Intent click(FragmentActivity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		await(() -> applied(screen));
		// null when the click started no screen.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String dialogText(FragmentActivity screen, String tag) {
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
		// Reads the header text of the dialog found by its fragment tag.
		return ((TextView) dialog.getView().findViewById(R.id.txt_header)).getText().toString();
	}

	/** The filter screen started with the path of a saved picture, once its first preview shows. */
	private static ApplyFilterActivity filterScreen() throws Exception {
		// A 64x64 PNG, already square, as the filter screen receives after cropping.
		ApplyFilterActivity screen = start(ApplyFilterActivity.class, new Intent().putExtra("path", photo(64, 64, PNG).getPath()));
		await(() -> shown(screen) != null && applied(screen));
		return screen;
	}

	private static void assertFile(Intent filter, int width, int height) {
		assertEquals(ApplyFilterActivity.class.getName(), filter.getComponent().getClassName());
		Bitmap picture = BitmapFactory.decodeFile(filter.getStringExtra("path"));
		assertEquals(width, picture.getWidth());
		assertEquals(height, picture.getHeight());
		assertPhotoColour(picture);
	}

	/** The system reports the preview surface, as it does once the screen shows. */
	private static void surfaceCreated(NewCameraActivity camera) {
		SurfaceView surface = camera.findViewById(R.id.surfaceView);
		// Robolectric creates no real surface, so each registered holder callback is called by
		// hand.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		idle();
	}

	/**
	 * Presses Take. The camera stand-in hands over an empty picture, which the app fails to save;
	 * then the camera delivers a real 64x48 JPEG. Returns the screen started once it is saved.
	 */
	private static Intent shoot(NewCameraActivity camera) throws Exception {
		camera.findViewById(R.id.btnTakePicture).performClick();
		// The dialog proves the first attempt failed before real JPEG bytes reach the capture
		// callback.
		await(() -> camera.getSupportFragmentManager().findFragmentByTag("errorDialog") != null);
		camera.jpegCallback.onPictureTaken(Files.readAllBytes(photo(64, 48, JPEG).toPath()), null);
		return saved(camera);
	}

	/** Waits for the picture to be saved and the screen closed; returns the screen started next. */
	private static Intent saved(Activity screen) throws Exception {
		// The screen finishing is taken as the sign that the save is done.
		await(screen::isFinishing);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Gallery button, then the gallery answers with the file's Uri; returns the intent that follows. */
	private static Intent pick(NewCameraActivity camera, File file) {
		camera.findViewById(R.id.btnGallery).performClick();
		Intent chooser = shadowOf(camera).getNextStartedActivity();
		// The gallery button starts a chooser that wraps an ACTION_GET_CONTENT intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// null when the camera screen ends with a result instead, as on the collage route.
		return shadowOf(camera).getNextStartedActivity();
	}

	private static Intent tapSlot(ApplyCollageActivity collage, int slot) {
		// Collage slots are found by the tags "myObject0", "myObject1", and so on.
		collage.findViewById(R.id.collageView).findViewWithTag("myObject" + slot).performClick();
		return shadowOf(collage).getNextStartedActivity();
	}

	/** The finished camera's result goes back to the collage screen that asked for it. */
	private static void returnResult(ApplyCollageActivity collage, Intent request, NewCameraActivity camera) {
		// The camera's result code and intent reach the collage as the answer to the request that
		// opened it.
		shadowOf(collage).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		idle();
	}

	private static Bitmap shown(ApplyFilterActivity screen) {
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.image_view)).getDrawable();
		// null until the screen has set a bitmap preview.
		return preview == null ? null : preview.getBitmap();
	}

	/** No progress spinner is up: the last effect or save has finished. */
	private static boolean applied(FragmentActivity screen) {
		// The check relies on every spinner using the "ProgressHUD" tag.
		return screen.getSupportFragmentManager().findFragmentByTag("ProgressHUD") == null;
	}

	/** Drags a slider to progress, as a finger does. */
	private static void slide(ApplyFilterActivity screen, int id, int progress) throws Exception {
		SeekBar bar = screen.findViewById(id);
		bar.setProgress(progress);
		// setProgress does not fire the stop-tracking callback, so it is called here as a finger's
		// release would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		await(() -> applied(screen));
	}
}
