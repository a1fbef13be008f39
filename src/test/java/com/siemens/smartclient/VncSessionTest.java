/*
 * Robolectric tests that run the app's session screen against a real TigerVNC server and check,
 * through X tools, what reached it. One VncServer with password secret and a red screen serves
 * every test. sessionIntent stores an encrypted profile and builds the session intent; start
 * launches the activity and remembers it; open also waits for the first frame and the fit zoom.
 * touch and tap map remote coordinates through the canvas matrix, so assertions on the server's
 * pointer use framebuffer pixels. closeSessions ends every session's connection after each test,
 * but server state such as the pointer position carries over.
 */
package com.siemens.smartclient;

import static com.siemens.smartclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.siemens.db.EncodeDecodeAES;
import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient_us_lite.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class VncSessionTest {

	private static VncServer server;
	/**
	 * Holds every activity started by start, so closeSessions can end their connections even when
	 * a test fails.
	 */
	private final List<VncCanvasActivity> sessions = new ArrayList<VncCanvasActivity>();
	/** The controller of the session screen started last. */
	private ActivityController<? extends VncCanvasActivity> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		server = VncServer.start("secret", "#ff0000");
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@After
	public void closeSessions() {
		for (VncCanvasActivity s : sessions) {
			if (s.rfbConnection != null) {
				s.rfbConnection.closeConnection();
			}
		}
	}

	/** The intent SmartClient builds for a stored profile with its password. */
	static Intent sessionIntent(int port, String password) {
		// The encryption seed is set up only when no key exists yet, so later calls reuse the same
		// key and profiles stored earlier stay readable.
		if (EncryptionSeed.getEncryptionKey("", app()) == null) {
			EncryptionSeed.initializeEncryptionSeed("", app());
		}
		byte[] key = EncryptionSeed.getEncryptionKey("", app());
		EncryptedConnectionBean bean = new EncryptedConnectionBean(key, EncodeDecodeAES.generateIV());
		bean.setNickname("Remote");
		bean.setAddress("127.0.0.1");
		bean.setPort(port);
		bean.setPassword(password);
		// The profile is inserted into the database as well as passed in the intent;
		// screenshotAndDisconnectWithThumbnail later reads this stored row back for its thumbnail
		// path.
		bean.insertDatabase(new VncDatabase(app()).getWritableDatabase());
		Intent intent = new Intent(app(), VncCanvasActivity.class);
		intent.putExtra("android.androidVNC.encryptionKey", key);
		intent.putExtra("android.androidVNC.appPASSWORD", "");
		intent.putExtra("android.androidVNC.CONNECTION", bean.getValues());
		intent.putExtra("android.androidVNC.savePASSWORD", true);
		return intent;
	}

	/** Starts the session screen of the intent's class; it is closed after the test. */
	@SuppressWarnings("unchecked")
	VncCanvasActivity start(Intent intent) throws Exception {
		// The class comes from the intent's component, so an intent captured from the list screen
		// by nextStarted can be replayed here.
		Class<? extends VncCanvasActivity> type = (Class<? extends VncCanvasActivity>) Class.forName(intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume, so it is resumed and visible
		// when start returns.
		controller = Robolectric.buildActivity(type, intent).setup();
		VncCanvasActivity activity = controller.get();
		sessions.add(activity);
		return activity;
	}

	/** Starts the session and waits until the remote screen is shown. */
	VncCanvasActivity open(Intent intent) throws Exception {
		VncCanvasActivity activity = start(intent);
		// Polls up to 100 times, 50 ms apart, until the canvas has a drawable; if none comes, the
		// loop just ends and the caller's assertions fail instead.
		for (int i = 0; i < 100 && activity.vncCanvas.getDrawable() == null; i++) {
			settle(50);
		}
		idleFor(400); // the zoom to fit
		return activity;
	}

	/** Waits for a dialog other than the connection's progress. */
	static AlertDialog awaitDialog() throws Exception {
		for (int i = 0; i < 100; i++) {
			settle(50);
			AlertDialog d = dialog();
			if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) {
				return d;
			}
		}
		fail("no dialog");
		return null;
	}

	static int shownPixel(VncCanvasActivity activity, int x, int y) {
		Drawable d = activity.vncCanvas.getDrawable();
		// Draws the drawable at its intrinsic size, so x and y are framebuffer pixels whatever the
		// zoom; with the red server the centre reads 0xffff0000.
		Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		d.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	/** Touches the canvas where the remote point (x, y) is shown. */
	static void touch(VncCanvasActivity activity, int action, long down, int x, int y) {
		float[] p = { x, y };
		// The canvas matrix maps framebuffer coordinates to view coordinates. At a fit scale s
		// with offset (tx, ty), remote (100, 80) becomes (100s + tx, 80s + ty).
		activity.vncCanvas.matrix.mapPoints(p);
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
		activity.vncCanvas.dispatchTouchEvent(e);
	}

	static void tap(VncCanvasActivity activity, int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, down, x, y);
		touch(activity, MotionEvent.ACTION_UP, down, x, y);
	}

	@Test
	public void aProfileFromTheListConnectsAndAnAutomaticDisconnectLocksTheApp() throws Exception {
		ActivityController<SmartClient> c = firstStart("pw");
		SmartClient list = c.get();
		EncryptedConnectionBean bean = new EncryptedConnectionBean(list.getEncryptionKey(), EncodeDecodeAES.generateIV());
		bean.setNickname("Alpha");
		bean.setAddress("127.0.0.1");
		bean.setPort(server.port);
		bean.insertDatabase(new VncDatabase(list).getWritableDatabase());
		// After this lifecycle cycle the list shows a dialog, which is answered with the app
		// password given to firstStart.
		c.pause().stop().restart().start().resume();
		idle();
		type(dialog(), "pw");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.connectionListView);
		// Robolectric does no layout pass on its own, so the list is measured and laid out to
		// create the row that is clicked.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		rows.getChildAt(0).performClick();
		AlertDialog prompt = dialog();
		// The stored profile has no VNC password, so clicking the row asks for it; a second,
		// different dialog must then be accepted before the session starts.
		type(prompt, "secret");
		press(prompt, AlertDialog.BUTTON_POSITIVE);
		AlertDialog disclaimer = dialog();
		assertNotSame(prompt, disclaimer);
		press(disclaimer, AlertDialog.BUTTON_POSITIVE);
		Intent started = nextStarted(list);
		assertEquals(VncCanvasActivity.class.getName(), started.getComponent().getClassName());
		c.pause().stop();
		VncCanvasActivity session = open(started);
		assertNotNull(session.vncCanvas.getDrawable());
		// 640 is the width given to Xtigervnc through -geometry 640x480, and the centre pixel is
		// the root colour #ff0000.
		assertEquals(640, session.vncCanvas.getDrawable().getIntrinsicWidth());
		assertEquals(0xffff0000, shownPixel(session, 320, 240));

		// Sent to the background in "Disconnect immediately", the session ends by itself; back on
		// the list the app password is asked at once and the row shows the thumbnail.
		controller.pause().stop();
		idle();
		assertTrue(session.isFinishing());
		c.restart();
		// Robolectric does not pass the session's result back by itself, so the test hands it to
		// the list between restart and resume.
		shadowOf(list).receiveResult(started, shadowOf(session).getResultCode(), shadowOf(session).getResultIntent());
		c.resume();
		idle();
		AlertDialog login = dialog();
		assertTrue(login.isShowing());
		assertEquals("Login", login.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		ImageView picture = (ImageView) rows.getChildAt(0).findViewById(R.id.connectionPicture);
		int thumbnail = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(10, 10);
		// The row thumbnail must show the red screen; the bounds of red above 240 and green below
		// 16 leave room for a pixel that is not exactly 0xffff0000.
		assertTrue(Integer.toHexString(thumbnail), Color.red(thumbnail) > 240 && Color.green(thumbnail) < 16);
	}

	@Test
	public void lowerColourDepthsShowTheSameScreen() throws Exception {
		for (COLORMODEL model : new COLORMODEL[] { COLORMODEL.C16bit, COLORMODEL.C256 }) {
			// Each model gets a fresh profile and session, and only the intent's copy of the
			// connection values is given the model.
			Intent intent = sessionIntent(server.port, "secret");
			android.content.ContentValues cv = intent.getParcelableExtra("android.androidVNC.CONNECTION");
			cv.put("COLORMODEL", model.nameString());
			intent.putExtra("android.androidVNC.CONNECTION", cv);
			assertEquals(model.toString(), 0xffff0000, shownPixel(open(intent), 320, 240));
		}
	}

	@Test
	public void tapsDragsAndKeysReachTheServer() throws Exception {
		VncCanvasActivity session = open(sessionIntent(server.port, "secret"));
		tap(session, 100, 80);
		// The settle gives the pointer event time to reach the server before xdotool reads the
		// position.
		settle(300);
		assertArrayEquals(new int[] { 100, 80 }, server.pointer());

		long down = SystemClock.uptimeMillis();
		touch(session, MotionEvent.ACTION_DOWN, down, 200, 200);
		touch(session, MotionEvent.ACTION_MOVE, down, 260, 230);
		touch(session, MotionEvent.ACTION_MOVE, down, 300, 250);
		touch(session, MotionEvent.ACTION_UP, down, 300, 250);
		settle(300);
		int[] p = server.pointer();
		// A tolerance of 2 allows for rounding when the touch point is mapped through the matrix
		// and back.
		assertEquals(300, p[0], 2);
		assertEquals(250, p[1], 2);

		// In read-only mode touches stay on the phone.
		session.findViewById(R.id.fakeButtonReadOnly).performClick();
		tap(session, 50, 50);
		settle(300);
		assertEquals(300, server.pointer()[0], 2);

		// xev starts before the keys are sent; it prints keysym 0x61 for a and 0xff0d for Return.
		server.record("keyboard");
		session.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		session.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		session.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		session.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		settle(500);
		String keys = server.recorded();
		assertTrue(keys, keys.contains("keysym 0x61, a"));
		assertTrue(keys, keys.contains("keysym 0xff0d, Return"));
	}

	@Test
	public void pinchZoomsLeavesNoButtonHeldAndTheToolbarHides() throws Exception {
		VncCanvasActivity session = open(sessionIntent(server.port, "secret"));
		float[] v = new float[9];
		session.vncCanvas.matrix.getValues(v);
		float fit = v[0];
		assertTrue(session.isToolbarDisplayed());
		idleFor(5100);
		assertFalse(session.isToolbarDisplayed());

		server.record("button");
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		// Two fingers on the line y 200 move from 40 px apart to 280 px apart, which is a
		// spreading pinch; the last two rows repeat the final span for the lifts.
		float[][] spans = { { 140, 180 }, { 100, 220 }, { 60, 260 }, { 20, 300 }, { 20, 300 }, { 20, 300 } };
		// Pointer index 1 is packed into the action for the second finger's down and up.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
		for (int i = 0; i < spans.length; i++) {
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
			a.x = spans[i][0];
			a.y = 200;
			b.x = spans[i][1];
			b.y = 200;
			// Events 0 and 5, the first down and the last up, carry one pointer and the others
			// carry two; the events are 20 ms apart.
			session.vncCanvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, actions[i], i % 5 == 0 ? 1 : 2, props,
					new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		session.vncCanvas.matrix.getValues(v);
		assertTrue(v[0] + " > " + fit, v[0] > fit * 1.2f);

		// The pinch's first finger pressed the button and the last one released it, so the next
		// tap is a plain click at its own point.
		tap(session, 100, 80);
		settle(500);
		// Collects each xev ButtonPress or ButtonRelease as name@x,y/state. X reports the state
		// from before the event, so a release of button 1 shows 0x100, which is Button1Mask.
		Matcher m = Pattern.compile("(Button\\w+) event.*?root:\\((\\d+,\\d+)\\),\\s+state (0x\\w+)", Pattern.DOTALL).matcher(server.recorded());
		List<String> buttons = new ArrayList<String>();
		while (m.find()) {
			buttons.add(m.group(1) + "@" + m.group(2) + "/" + m.group(3));
		}
		// Four button events are expected: the press and release from the pinch, then the tap's
		// press at (100, 80) with no button held, and its release.
		assertEquals(buttons.toString(), 4, buttons.size());
		assertTrue(buttons.get(1), buttons.get(1).startsWith("ButtonRelease"));
		assertEquals("ButtonPress@100,80/0x0", buttons.get(2));
		assertEquals("ButtonRelease@100,80/0x100", buttons.get(3));
	}

	@Test
	public void aWrongPasswordShowsAuthenticationFailed() throws Exception {
		VncCanvasActivity session = start(sessionIntent(server.port, "wrong"));
		AlertDialog error = awaitDialog();
		assertEquals("Authentication failed", shadowOf(error).getMessage().toString());
		press(error, AlertDialog.BUTTON_POSITIVE);
		assertTrue(session.isFinishing());
	}

	@Test
	public void screenshotAndDisconnectWithThumbnail() throws Exception {
		// The public pictures directory is created first; the screenshot lands in its SmartClient
		// folder, with a name that starts with the profile's nickname, Remote.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		VncCanvasActivity session = open(sessionIntent(server.port, "secret"));
		session.findViewById(R.id.buttonScreenshot).performClick();
		assertEquals("Screenshot saved", ShadowToast.getTextOfLatestToast());
		File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmartClient").listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().startsWith("Remote_"));

		session.findViewById(R.id.buttonDisconnect).performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(session.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(session).getResultCode());
		// The default here is true, so only an explicit false passes: a disconnect chosen by the
		// user is not reported as automatic.
		assertFalse(shadowOf(session).getResultIntent().getBooleanExtra("android.androidVNC.autoDisconnectNotifier", true));
		ArrayList<EncryptedConnectionBean> list = profiles(session.getEncryptionKey());
		File thumbnail = new File(list.get(0).getPicturePath());
		assertTrue(thumbnail.getPath(), thumbnail.length() > 0);
		assertEquals(session.getFilesDir(), thumbnail.getParentFile());
	}

	@Test
	public void theLiteIdleTimeoutDisconnects() throws Exception {
		VncCanvasActivity session = open(sessionIntent(server.port, "secret"));
		// 61 s idle brings up a warning. Another 60 s, past two minutes in all, ends the session
		// with the lite message and marks the disconnect as automatic.
		idleFor(61000);
		AlertDialog warning = dialog();
		assertTrue(warning.isShowing());
		idleFor(60000);
		AlertDialog lite = dialog();
		assertEquals("The lite version ends a session after 2 minutes.", shadowOf(lite).getMessage().toString());
		press(lite, AlertDialog.BUTTON_POSITIVE);
		assertTrue(session.isFinishing());
		assertTrue(shadowOf(session).getResultIntent().getBooleanExtra("android.androidVNC.autoDisconnectNotifier", false));
	}
}
