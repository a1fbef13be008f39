package com.siemens.smartclient;

import static com.siemens.smartclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.siemens.db.EncodeDecodeAES;
import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient_us_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Writes a profile straight to the database with a fresh IV and the activity's key, so it
	 * works only after firstStart has set up that key. The list shows it only once the activity
	 * reloads.
	 */
	private void addProfile(SmartClient activity, String name, String address, int port) {
		EncryptedConnectionBean bean = new EncryptedConnectionBean(activity.getEncryptionKey(), EncodeDecodeAES.generateIV());
		bean.setNickname(name);
		bean.setAddress(address);
		bean.setPort(port);
		bean.insertDatabase(new VncDatabase(activity).getWritableDatabase());
	}

	private ListView list(SmartClient activity) {
		return (ListView) activity.findViewById(R.id.connectionListView);
	}

	/**
	 * Rows exist only after measure and layout, so the list is laid out at 480 × 800 first.
	 * position is a child index, which equals the adapter position only while the list starts at
	 * its first row.
	 */
	private View row(SmartClient activity, int position) {
		ListView list = list(activity);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	/**
	 * Marks the demo profile as already added, so the next first start shows an empty list.
	 */
	private void emptyList() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(SmartClient.DID_ADD_DEMO_PROFILE, true).commit();
	}

	/**
	 * An LED's state is read as the resource id its drawable was created from.
	 */
	private int ledOf(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.connectionLED)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsEachProfileWithAStatusLed() throws Exception {
		// The open server socket makes Beta's port answer for the whole check.
		try (ServerSocket server = new ServerSocket(0)) {
			ActivityController<SmartClient> c = firstStart("");
			SmartClient activity = c.get();
			addProfile(activity, "Alpha", "", 5900);
			addProfile(activity, "Beta", "127.0.0.1", server.getLocalPort());
			// Stopping and restarting the activity makes the list reread the database with both
			// inserted profiles.
			c.pause().stop().restart().start().resume();
			// Advancing the looper clock 1.1 s and then waiting 1.5 s of real time gives the
			// status checks time to run and post their results.
			idleFor(1100);
			settle(1500);
			// Ordered by name: Alpha (no address), Beta (a port that answers), Demo (a closed port).
			View alpha = row(activity, 0), beta = row(activity, 1), demo = row(activity, 2);
			assertEquals("Beta", ((TextView) beta.findViewById(R.id.connectionName)).getText().toString());
			assertEquals("127.0.0.1", ((TextView) demo.findViewById(R.id.connectionAddress)).getText().toString());
			assertEquals(R.drawable.screenshot, shadowOf(((ImageView) demo.findViewById(R.id.connectionPicture)).getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.led_grey, ledOf(alpha));
			assertEquals(R.drawable.led_green, ledOf(beta));
			assertEquals(R.drawable.led_yellow, ledOf(demo));
		}
	}

	@Test
	public void addProfileWhileTheListIsEmptyThenTheLiteLimit() {
		// With no profiles, Add opens the editor straight away.
		emptyList();
		SmartClient activity = firstStart("pw").get();
		activity.findViewById(R.id.fakeButtonAdd).performClick();
		Intent add = nextStarted(activity);
		EditConnectionActivity edit = Robolectric.buildActivity(EditConnectionActivity.class, add).setup().get();
		((EditText) edit.findViewById(R.id.textNickname)).setText("Panel");
		((EditText) edit.findViewById(R.id.textIP)).setText("127.0.0.1");
		((EditText) edit.findViewById(R.id.textPORT)).setText("5907");
		edit.findViewById(R.id.fakeButtonSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Robolectric does not deliver the editor's result, so the test passes the result intent
		// to SmartClient together with the intent that started the editor.
		shadowOf(activity).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle();

		EncryptedConnectionBean stored = profiles(activity.getEncryptionKey()).get(0);
		assertEquals("Panel", stored.getNickname());
		assertEquals(5907, stored.getPort());
		// The raw ADDRESS value differs from the plain address, while getAddress returns the plain
		// one.
		assertNotEquals("127.0.0.1", stored.getValues().getAsString("ADDRESS"));
		assertEquals("127.0.0.1", stored.getAddress());
		assertEquals(1, list(activity).getAdapter().getCount());

		// A second add in the lite build starts no editor and shows the limit dialog; the database
		// keeps one profile.
		activity.findViewById(R.id.fakeButtonAdd).performClick();
		assertNull(nextStarted(activity));
		assertTrue(dialog().isShowing());
		assertEquals(1, profiles(activity.getEncryptionKey()).size());
	}

	@Test
	public void anAutodetectedAddressFillsANewProfile() {
		SmartClient activity = firstStart("pw").get();
		// Besides the autodetect flag and address, the intent carries the key and app password the
		// editor expects.
		Intent add = new Intent(activity, EditConnectionActivity.class)
				.putExtra(VncConstants.autoDetectFlag, true).putExtra(VncConstants.autoDetectAddress, "127.0.0.1")
				.putExtra("android.androidVNC.encryptionKey", activity.getEncryptionKey())
				.putExtra("android.androidVNC.appPASSWORD", "pw");
		EditConnectionActivity edit = Robolectric.buildActivity(EditConnectionActivity.class, add).setup().get();
		// The nickname is built from the detected address. Saving without entering a port keeps
		// the default 5900.
		assertEquals("Detected 127.0.0.1", ((EditText) edit.findViewById(R.id.textNickname)).getText().toString());
		edit.findViewById(R.id.fakeButtonSave).performClick();
		ContentValues cv = shadowOf(edit).getResultIntent().getParcelableExtra("android.androidVNC.CONNECTION");
		EncryptedConnectionBean saved = new EncryptedConnectionBean(activity.getEncryptionKey());
		saved.copyFrom(cv);
		assertEquals("127.0.0.1", saved.getAddress());
		assertEquals(5900, saved.getPort());
	}

	@Test
	public void portZeroIsKeptAsTheDefaultPortThroughAnAppPasswordChange() {
		SmartClient activity = firstStart("pw").get();
		activity.findViewById(R.id.fakeButtonEditMode).performClick();
		// In edit mode a tap on row 0, the demo profile, starts the editor for it.
		row(activity, 0).performClick();
		Intent editIntent = nextStarted(activity);
		EditConnectionActivity edit = Robolectric.buildActivity(EditConnectionActivity.class, editIntent).setup().get();
		((EditText) edit.findViewById(R.id.textPORT)).setText("0");
		((EditText) edit.findViewById(R.id.textPASSWORD)).setText("");
		// The stored password is cleared, so the save warning that
		// editWarnsBeforeLeavingAndBeforeSavingAPassword meets does not stand in the way.
		edit.findViewById(R.id.fakeButtonSave).performClick();
		shadowOf(activity).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle();
		// Port 0 comes back from the database as 5900.
		assertEquals(5900, profiles(activity.getEncryptionKey()).get(0).getPort());

		// After the app password change, profiles are read with the key for "new". Port and
		// address must survive the re-encryption unchanged.
		SettingsActivity settings = SettingsTest.open(activity);
		settings.findViewById(R.id.changePasswordButton).performClick();
		AlertDialog change = dialog();
		type(change, "pw", "new", "new");
		press(change, AlertDialog.BUTTON_POSITIVE);
		EncryptedConnectionBean stored = profiles(EncryptionSeed.getEncryptionKey("new", app())).get(0);
		assertEquals(5900, stored.getPort());
		assertEquals("127.0.0.1", stored.getAddress());
	}

	@Test
	public void editWarnsBeforeLeavingAndBeforeSavingAPassword() {
		SmartClient activity = firstStart("pw").get();
		activity.findViewById(R.id.fakeButtonEditMode).performClick();
		row(activity, 0).performClick();
		Intent editIntent = nextStarted(activity);
		EditConnectionActivity edit = Robolectric.buildActivity(EditConnectionActivity.class, editIntent).setup().get();
		// The demo profile's stored password is shown in the editor.
		assertEquals("demo", ((EditText) edit.findViewById(R.id.textPASSWORD)).getText().toString());

		// Leaving unchanged asks nothing; with a change it asks, and "No" stays.
		((EditText) edit.findViewById(R.id.textNickname)).setText("Renamed");
		// With the nickname changed, Back asks before leaving, and the negative button keeps the
		// editor open.
		edit.onBackPressed();
		AlertDialog leave = dialog();
		assertEquals("Leave without saving the changes?", shadowOf(leave).getMessage().toString());
		press(leave, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(edit.isFinishing());

		// The stored password brings the save warning first.
		edit.findViewById(R.id.fakeButtonSave).performClick();
		// A stored password brings a warning on save; only its positive button finishes the
		// editor.
		AlertDialog save = dialog();
		assertFalse(edit.isFinishing());
		press(save, AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		shadowOf(activity).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle();
		EncryptedConnectionBean stored = profiles(activity.getEncryptionKey()).get(0);
		assertEquals("Renamed", stored.getNickname());
		// The rename is stored and the password is kept as "demo".
		assertEquals("demo", stored.getPassword());
	}

	@Test
	public void deleteAndDuplicateInEditMode() {
		SmartClient activity = firstStart("pw").get();
		activity.findViewById(R.id.fakeButtonEditMode).performClick();
		// The lite build refuses the copy with a message, and the count stays 1.
		row(activity, 0).findViewById(R.id.duplicate).performClick();
		idle();
		assertEquals("The lite version keeps one connection profile only.", shadowOf(dialog()).getMessage().toString());
		assertEquals(1, profiles(activity.getEncryptionKey()).size());

		// Behind the lite limit the profile is copied.
		ReflectionHelpers.setField(activity, "mLiteVersion", false);
		// With the private lite flag cleared by reflection, the same button copies the profile.
		row(activity, 0).findViewById(R.id.duplicate).performClick();
		assertEquals("Profile duplicated", ShadowToast.getTextOfLatestToast());
		ArrayList<EncryptedConnectionBean> both = profiles(activity.getEncryptionKey());
		assertEquals(2, both.size());
		assertEquals(both.get(0).getAddress(), both.get(1).getAddress());
		// The copy gets its own database id but the same address.
		assertNotEquals(both.get(0).get_Id(), both.get(1).get_Id());

		// Deleting row 1 brings both the database and the adapter back to one entry.
		row(activity, 1).findViewById(R.id.delete).performClick();
		assertEquals("Profile deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, profiles(activity.getEncryptionKey()).size());
		assertEquals(1, list(activity).getAdapter().getCount());
	}
}
