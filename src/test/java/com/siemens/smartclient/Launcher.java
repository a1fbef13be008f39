/*
 * Runs as a JUnit test, either on its own or through main. It stores the demo address, starts the
 * activity named in the app's launch intent, and lets four seconds of main-looper time pass. It
 * then draws the window, and any dialog showing on top of it, into one PNG file.
 */
package com.siemens.smartclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its host would: the manifest's launcher activity under Robolectric, past the
 * splash, and writes what the screen shows to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		// Runs only this class. Failure traces go to stderr, and the exit code is 0 on success and
		// 1 otherwise.
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The demo profile points at this machine.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(SmartClient.DEMO_PROFILE_ADDRESS, "127.0.0.1").commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launch intent, not from a fixed class.
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Four seconds of looper time is enough to get past the splash, which other tests pass
		// with 3.1 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			// Centres the dialog on the screen. For example, a 480x800 screen and a 400x300 dialog
			// give a translation of (40, 250).
			canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		File out = new File("target/first-screen.png");
		// FileOutputStream fails if the target directory does not exist under the working
		// directory.
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Wrote " + out.getAbsolutePath() + " showing " + main.getSimpleName());
	}
}
