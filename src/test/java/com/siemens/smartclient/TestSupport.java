/*
 * Helpers the test classes share to start SmartClient as on a first launch, run the Robolectric
 * main looper, and fill in and press dialogs. startApp and firstStart bring the app past its
 * splash and start dialogs; dialog, type and press then work on whatever is shown. profiles reads
 * the encrypted profile table back with a given key. Looper work runs only when idle, idleFor or
 * settle is called, which is why press idles after clicking.
 */
package com.siemens.smartclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the app's own screens and dialogs as a user would. */
public class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		// Runs every task already due on the paused main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		// Advances the looper clock by ms and runs what becomes due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets background work post its results, then runs them. */
	public static void settle(long realMs) throws InterruptedException {
		// Background threads run in real time, so the sleep gives them time to post. idle then
		// runs their posts on the main looper.
		Thread.sleep(realMs);
		idle();
	}

	/**
	 * Depth first, with the root before its children and children in index order. type relies on
	 * this order matching the dialog's fields.
	 */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	public static AlertDialog dialog() {
		// Null when no dialog has been shown; a ClassCastException when the latest dialog is not
		// an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the texts into the dialog's fields in their order. */
	public static void type(Dialog d, String... texts) {
		// Fills the first texts.length fields. Fewer fields than texts throws
		// IndexOutOfBoundsException.
		List<EditText> fields = find(d.getWindow().getDecorView(), EditText.class);
		for (int i = 0; i < texts.length; i++) {
			fields.get(i).setText(texts[i]);
		}
	}

	public static void press(AlertDialog d, int which) {
		// The idle afterwards runs what the button's handler posted.
		d.getButton(which).performClick();
		idle();
	}

	/** The SmartClient of a start, with the splash passed. The demo profile points here. */
	public static void pointDemoHere() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(SmartClient.DEMO_PROFILE_ADDRESS, "127.0.0.1").commit();
	}

	public static ActivityController<SmartClient> startApp() {
		pointDemoHere();
		// A new app process: no receivers of earlier tests' activities.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ActivityController<SmartClient> controller = Robolectric.buildActivity(SmartClient.class).setup();
		// 3.1 s of looper time carries the start past the splash before its dialogs are inspected.
		idleFor(3100);
		return controller;
	}

	/** First start: sets the app password (none for ""), then accepts the start dialogs. */
	public static ActivityController<SmartClient> firstStart(String password) {
		ActivityController<SmartClient> controller = startApp();
		AlertDialog set = dialog();
		// An empty password ticks the dialog's first check box instead of typing. Any other
		// password is typed into the first two fields, as entry and confirmation.
		if (password.isEmpty()) {
			find(set.getWindow().getDecorView(), android.widget.CheckBox.class).get(0).setChecked(true);
		} else {
			type(set, password, password);
		}
		press(set, AlertDialog.BUTTON_POSITIVE);
		// Accepting the password may open further start dialogs. Each one still showing is
		// accepted, newest first.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
				press((AlertDialog) shown.get(i), AlertDialog.BUTTON_POSITIVE);
			}
		}
		return controller;
	}

	/** The stored profiles, read with the given key. */
	public static ArrayList<EncryptedConnectionBean> profiles(byte[] key) {
		ArrayList<EncryptedConnectionBean> list = new ArrayList<EncryptedConnectionBean>();
		// fillList appends every stored profile, decoded with this key.
		new EncryptedConnectionBean(key).fillList(new VncDatabase(app()).getReadableDatabase(), list);
		return list;
	}

	public static Intent nextStarted(Activity activity) {
		// Pops the next started intent, or null when nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}
}
