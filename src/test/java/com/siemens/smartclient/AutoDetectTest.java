/*
 * Robolectric tests of the server scan. The device's Wi-Fi address is set in the WifiManager
 * shadow, and one test VNC server on port 5900 is shared by the whole class. A helper first meets
 * the lite-version alert and then clears the lite flag. The scan dialog is then polled until the
 * local server appears, and its row menu is used to add a profile, refresh, and connect. After
 * each test, the open scan is cancelled and the test waits for AsyncTask's serial executor to
 * drain.
 */
package com.siemens.smartclient;

import static com.siemens.smartclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.siemens.smartclient_us_lite.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The scan of the Wi-Fi subnet, pointed at loopback, with a VNC server on 127.0.0.1:5900. */
@RunWith(RobolectricTestRunner.class)
public class AutoDetectTest {

	/**
	 * One server serves every test; it is started before the first test and closed after the last.
	 */
	private static VncServer server;
	/**
	 * Opens VncCanvasActivity sessions from intents and closes them again in stopScan.
	 */
	private final VncSessionTest sessions = new VncSessionTest();
	/**
	 * The scan dialog that is currently open, so that stopScan can cancel it.
	 */
	private AlertDialog scan;

	@BeforeClass
	public static void startServer() throws Exception {
		server = VncServer.start(5900, "secret", "#ffff00");
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@After
	public void stopScan() throws Exception {
		if (scan != null && scan.isShowing()) {
			scan.cancel();
		}
		sessions.closeSessions();
		// Later tests share AsyncTask's serial executor: wait until the scan has ended.
		CountDownLatch done = new CountDownLatch(1);
		// A task queued behind the scan runs only after the scan ends. The latch allows up to 120
		// seconds for that.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(120, TimeUnit.SECONDS));
	}

	private SmartClient listBehindTheLiteLimit(String wifiAddress) throws Exception {
		SmartClient activity = firstStart("").get();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The test sets the address the scan is based on. Loopback points the scan at the test
		// server.
		shadowOf(info).setInetAddress(InetAddress.getByName(wifiAddress));
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		activity.findViewById(R.id.buttonAutoDetect).performClick();
		assertEquals("Scanning for servers is not part of the lite version.", shadowOf(dialog()).getMessage().toString());
		// Sets the private mLiteVersion field to false, so that the next click really scans.
		ReflectionHelpers.setField(activity, "mLiteVersion", false);
		return activity;
	}

	/** Starts a scan and waits until the local server is listed. */
	private ListView scan(SmartClient activity) throws Exception {
		activity.findViewById(R.id.buttonAutoDetect).performClick();
		scan = dialog();
		ListView found = find(scan.getWindow().getDecorView(), ListView.class).get(0);
		// Polls for up to 300 rounds of 100 ms, which is 30 seconds, and stops as soon as one row
		// appears.
		for (int i = 0; i < 300 && found.getAdapter().getCount() == 0; i++) {
			settle(100);
		}
		return found;
	}

	private View row(ListView list, int position) {
		// The ListView only creates child rows after measure and layout: 480 pixels wide, and a
		// height spec of 0, which is UNSPECIFIED.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
		list.layout(0, 0, 480, 400);
		return list.getChildAt(position);
	}

	private void choose(View row, int title) {
		row.performClick();
		// Picks the row menu item by its title and calls the popup's listener directly. The idle
		// then runs the work the listener posted.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (item.getTitle().toString().equals(app().getString(title))) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
			}
		}
		idle();
	}

	@Test
	public void theLocalServerIsFoundAddedAndConnected() throws Exception {
		SmartClient activity = listBehindTheLiteLimit("127.0.0.1");
		ListView found = scan(activity);
		assertEquals(1, found.getAdapter().getCount());
		View row = row(found, 0);
		assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.textView)).getText().toString());
		// The demo profile has this address.
		assertEquals("already exists", ((TextView) row.findViewById(R.id.textViewExists)).getText().toString());

		choose(row, R.string.auto_detect_dialog_submenu_add_profile);
		ArrayList<EncryptedConnectionBean> stored = profiles(activity.getEncryptionKey());
		// The demo profile plus the added one, and the list on the main screen shows the added one
		// too.
		assertEquals(2, stored.size());
		assertEquals("Detected 127.0.0.1", stored.get(1).getNickname());
		assertEquals(5900, stored.get(1).getPort());
		ListView list = (ListView) activity.findViewById(R.id.connectionListView);
		assertEquals("Detected 127.0.0.1", ((EncryptedConnectionBean) list.getAdapter().getItem(1)).getNickname());

		// Abort, then refresh: a new scan in a new dialog.
		press(scan, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Refresh", scan.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		AlertDialog first = scan;
		press(scan, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(first.isShowing());
		scan = dialog();
		assertNotSame(first, scan);
		found = find(scan.getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < 300 && found.getAdapter().getCount() == 0; i++) {
			settle(100);
		}

		// Choosing Connect closes the scan. Then comes a password prompt for the server's
		// "secret", followed by the disclaimer, before the session starts.
		choose(row(found, 0), R.string.auto_detect_dialog_submenu_connect);
		assertFalse(scan.isShowing());
		AlertDialog password = dialog();
		type(password, "secret");
		press(password, AlertDialog.BUTTON_POSITIVE);
		press(dialog(), AlertDialog.BUTTON_POSITIVE); // the disclaimer
		Intent started = nextStarted(activity);
		assertEquals(VncCanvasActivity.class.getName(), started.getComponent().getClassName());
		VncCanvasActivity session = sessions.open(started);
		// The pixel at (320, 240) shows the server's fill colour, #ffff00, as opaque ARGB.
		assertEquals(0xffffff00, VncSessionTest.shownPixel(session, 320, 240));
	}

	@Test
	public void withoutWifiAToastTellsSo() throws Exception {
		SmartClient activity = listBehindTheLiteLimit("0.0.0.0");
		activity.findViewById(R.id.buttonAutoDetect).performClick();
		idle();
		assertEquals("No Wi-Fi connection", ShadowToast.getTextOfLatestToast());
	}
}
