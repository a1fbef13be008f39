/*
 * Tests SettingsActivity end to end. It checks that the idle timeout, background mode and
 * connection check are saved to the default shared preferences, and that warnings can be reset. It
 * also covers the leave warning and the app password change, which must re-encrypt stored
 * profiles. open is shared with ProfileTest to reach the screen from a running SmartClient.
 */
package com.siemens.smartclient;

import static com.siemens.smartclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient_us_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Clicks SmartClient's settings button and builds SettingsActivity from the intent it started,
	 * since Robolectric does not launch it.
	 */
	static SettingsActivity open(SmartClient activity) {
		activity.findViewById(R.id.buttonSettings).performClick();
		Intent intent = nextStarted(activity);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void savesTimeoutBackgroundModeStatusCheckAndResetsWarnings() {
		SmartClient activity = firstStart("pw").get();
		SettingsActivity settings = open(activity);
		((SeekBar) settings.findViewById(R.id.foregroundSeekbar)).setProgress(3);
		((Spinner) settings.findViewById(R.id.background_mode)).setSelection(1);
		((CheckBox) settings.findViewById(R.id.checkBoxCheckCon)).setChecked(false);
		// Progress 3 must be saved as 5 × 60000 = 300000 ms, spinner position 1 as
		// BACKGROUND_AS_FOREGROUND true, and the unticked box as CHECK_CON false.
		settings.findViewById(R.id.fakeButtonSave).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		assertEquals(5 * 60000, prefs.getInt("FOREGROUND_IDLE_TIMEOUT", 0));
		assertTrue(prefs.getBoolean("BACKGROUND_AS_FOREGROUND", false));
		assertFalse(prefs.getBoolean("CHECK_CON", true));
		assertTrue(settings.isFinishing());

		// ALERT_BEFORE_CONNECT is cleared first so the reset can be seen setting it back to true.
		prefs.edit().putBoolean("ALERT_BEFORE_CONNECT", false).commit();
		SettingsActivity again = open(activity);
		// A reopened screen shows the saved spinner position.
		assertEquals(1, ((Spinner) again.findViewById(R.id.background_mode)).getSelectedItemPosition());
		again.findViewById(R.id.buttonReset).performClick();
		assertTrue(prefs.getBoolean("ALERT_BEFORE_CONNECT", false));
		assertEquals("Warnings reset", ShadowToast.getTextOfLatestToast());

		// Leaving with a change asks first.
		((SeekBar) again.findViewById(R.id.foregroundSeekbar)).setProgress(10);
		again.onBackPressed();
		assertEquals("Leave without saving the changes?", shadowOf(dialog()).getMessage().toString());
		assertFalse(again.isFinishing());
	}

	@Test
	public void changingTheAppPasswordReEncryptsEveryProfile() {
		SmartClient activity = firstStart("old").get();
		SettingsActivity settings = open(activity);
		settings.findViewById(R.id.changePasswordButton).performClick();
		AlertDialog change = dialog();
		// The fields are the old password, the new one and its repetition, in that order. Each
		// refused attempt shows a toast and a new dialog, so dialog() is fetched again before the
		// next try.
		type(change, "bad", "new", "new");
		press(change, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
		change = dialog();
		type(change, "old", "new", "other");
		press(change, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The new passwords do not match", ShadowToast.getTextOfLatestToast());
		change = dialog();
		type(change, "old", "new", "new");
		press(change, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Password saved", ShadowToast.getTextOfLatestToast());

		// Afterwards the old password yields no key. The new key matches the running activity's
		// key and decrypts the demo profile's address and password.
		assertNull(EncryptionSeed.getEncryptionKey("old", app()));
		byte[] key = EncryptionSeed.getEncryptionKey("new", app());
		assertArrayEquals(key, activity.getEncryptionKey());
		ArrayList<EncryptedConnectionBean> list = profiles(key);
		assertEquals("127.0.0.1", list.get(0).getAddress());
		assertEquals("demo", list.get(0).getPassword());
	}
}
