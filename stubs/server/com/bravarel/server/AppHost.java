package com.bravarel.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the Android device that hosts the app (run by the README's start command, not a
 * test): starts the backend stand-in, launches the app through its launcher intent as a launcher
 * would, lets the first screen load and saves a picture of it to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start(8080);
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(main, launch).setup().get();
			for (int i = 0; i < 150; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			View screen = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File out = new File("target/first-screen.png");
			FileOutputStream stream = new FileOutputStream(out);
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
			System.out.println("First screen of " + main.getName() + ": " + out.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
