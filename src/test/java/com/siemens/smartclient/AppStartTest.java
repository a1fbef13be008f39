/*
 * Robolectric tests of app start. The first start goes through the splash, setting the app
 * password, the start alert and the terms of use, and then the demo profile exists. Later starts
 * ask for the password and keep the prompt open after a wrong one. Resetting the password from the
 * login prompt empties stored secrets, and the main screen and settings lock again after the
 * background. Profiles are read back with the encryption key that the activity or EncryptionSeed
 * derives from the password.
 */
package com.siemens.smartclient;

import static com.siemens.smartclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.siemens.db.EncodeDecodeAES;
import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient_us_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstStartShowsSplashSetsPasswordAndAddsDemoProfile() {
		// Called before the activity is built. The demo profile checked at the end has the address
		// 127.0.0.1.
		pointDemoHere();
		ActivityController<SmartClient> c = Robolectric.buildActivity(SmartClient.class).setup();
		// The first dialog is the splash, which is recognised by its image view.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.imageView1));
		// Moves the clock 3.1 seconds so that the splash ends and the set-password prompt appears.
		idleFor(3100);
		AlertDialog set = dialog();
		// Two values fill the password field and its confirmation field, in that order.
		type(set, "secret1", "secret1");
		press(set, AlertDialog.BUTTON_POSITIVE);
		assertFalse(set.isShowing());
		assertEquals("Password saved", ShadowToast.getTextOfLatestToast());
		// A key can be found only for a password that was actually saved.
		assertNotNull(EncryptionSeed.getEncryptionKey("secret1", app()));
		// The start alert and then the terms of use, which the user accepts.
		AlertDialog terms = dialog();
		press(terms, AlertDialog.BUTTON_POSITIVE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// The preference defaults to true, so reading false proves that accepting the terms was
		// stored.
		assertFalse(prefs.getBoolean(SmartClient.SHOW_ACCEPT_TERMOFUSE, true));
		// Index 0 is the demo profile, which can only be read back with the key from the chosen
		// password.
		EncryptedConnectionBean demo = profiles(c.get().getEncryptionKey()).get(0);
		assertEquals("Demo", demo.getNickname());
		assertEquals("127.0.0.1", demo.getAddress());
		assertEquals("demo", demo.getPassword());
	}

	@Test
	public void setPasswordRefusesEmptyAndMismatchedPasswords() {
		startApp();
		AlertDialog set = dialog();
		// Pressing the button on empty fields gives a toast and keeps the dialog open. The test
		// then uses the same dialog again.
		press(set, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The password must not be empty", ShadowToast.getTextOfLatestToast());
		type(set, "one", "two");
		press(set, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The new passwords do not match", ShadowToast.getTextOfLatestToast());
		assertTrue(set.isShowing());
		// A refused password leaves no key behind.
		assertNull(EncryptionSeed.getEncryptionKey("one", app()));
	}

	@Test
	public void laterStartAsksForThePasswordAndKeepsTheDialogOnAWrongOne() {
		// Finishes a whole first start, so startApp below runs as a later start.
		firstStart("secret1").pause().stop().destroy();
		ActivityController<SmartClient> c = startApp();
		AlertDialog login = dialog();
		type(login, "wrong");
		press(login, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isShowing());
		type(login, "secret1");
		press(login, AlertDialog.BUTTON_POSITIVE);
		assertFalse(login.isShowing());
		assertEquals("Demo", profiles(c.get().getEncryptionKey()).get(0).getNickname());
	}

	@Test
	public void laterStartWithoutPasswordAsksNothing() {
		firstStart("").pause().stop().destroy();
		ActivityController<SmartClient> c = startApp();
		// Only the start alert shows, with no password field.
		assertTrue(find(dialog().getWindow().getDecorView(), EditText.class).isEmpty());
		assertEquals(1, ((ListView) c.get().findViewById(R.id.connectionListView)).getAdapter().getCount());
	}

	/** A later start whose login prompt resets the app password "secret1" to "fresh". */
	private ActivityController<SmartClient> resetOnALaterStart() {
		firstStart("secret1").pause().stop().destroy();
		ActivityController<SmartClient> c = startApp();
		// The negative button of the login prompt opens the reset dialog.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog reset = dialog();
		type(reset, "fresh", "fresh");
		press(reset, AlertDialog.BUTTON_POSITIVE);
		return c;
	}

	@Test
	public void resetFromTheLoginPromptWipesStoredSecrets() {
		ActivityController<SmartClient> c = resetOnALaterStart();
		// After the reset, the old password derives no key and the new one does.
		assertNull(EncryptionSeed.getEncryptionKey("secret1", app()));
		assertNotNull(EncryptionSeed.getEncryptionKey("fresh", app()));
		EncryptedConnectionBean demo = profiles(c.get().getEncryptionKey()).get(0);
		assertEquals("Demo", demo.getNickname());
		// The reset empties the password and certificate, while the nickname and port 5900 stay
		// readable.
		assertEquals("", demo.getPassword());
		assertEquals("", demo.getValues().getAsString("CERTIFICATE"));
		assertEquals(5900, demo.getPort());

		// A later change of the app password keeps every profile readable, the emptied one too.
		EncryptedConnectionBean again = new EncryptedConnectionBean(c.get().getEncryptionKey(), EncodeDecodeAES.generateIV());
		again.setNickname("Panel");
		again.setAddress("127.0.0.1");
		again.setPort(5907);
		again.insertDatabase(new VncDatabase(app()).getWritableDatabase());
		c.pause().stop().restart().start().resume();
		SettingsActivity settings = SettingsTest.open(c.get());
		settings.findViewById(R.id.changePasswordButton).performClick();
		AlertDialog change = dialog();
		// The three fields are the current password, the new one, and its confirmation.
		type(change, "fresh", "newer", "newer");
		press(change, AlertDialog.BUTTON_POSITIVE);
		ArrayList<EncryptedConnectionBean> list = profiles(EncryptionSeed.getEncryptionKey("newer", app()));
		assertEquals("", list.get(0).getAddress());
		assertEquals(5900, list.get(0).getPort());
		assertEquals("127.0.0.1", list.get(1).getAddress());
		assertEquals(5907, list.get(1).getPort());
	}

	@Test
	public void resetOnAnInstallPastTheMigrationVersionWipesStoredSecretsToo() {
		// Sets the installed versionCode to 9 before the app starts; the test name calls this an
		// install past the migration version.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 9;
		EncryptedConnectionBean demo = profiles(resetOnALaterStart().get().getEncryptionKey()).get(0);
		assertEquals("", demo.getValues().getAsString("PASSWORD"));
		assertEquals(5900, demo.getPort());
	}

	@Test
	public void screensAskForThePasswordAgainAfterTheBackground() {
		ActivityController<SmartClient> c = firstStart("secret1");
		// A background round trip on the main screen is enough to bring the login prompt back.
		c.pause().stop().restart().start().resume();
		idle();
		AlertDialog login = dialog();
		assertTrue(login.isShowing());
		type(login, "secret1");
		press(login, AlertDialog.BUTTON_POSITIVE);
		assertFalse(login.isShowing());

		// The menu key opens the settings, which lock again in the same way.
		c.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent settings = nextStarted(c.get());
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
		s.pause().stop().restart().start().resume();
		idle();
		login = dialog();
		type(login, "nope");
		press(login, AlertDialog.BUTTON_POSITIVE);
		// A wrong password keeps the settings prompt open, just as it does on the main screen.
		assertTrue(login.isShowing());
		type(login, "secret1");
		press(login, AlertDialog.BUTTON_POSITIVE);
		assertFalse(login.isShowing());
	}
}
