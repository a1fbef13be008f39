/*
 * Runs a panel server as a separate Java process for the whole class and drives canvas sessions
 * against it. The tests check the drawn device picture, the key and pointer traffic, and the
 * write-access dialog. Each test opens its own session through the shared VncSessionTest helper,
 * and closeSessions ends those sessions after every test; the process lives until the class
 * finishes. The server's combined output goes to a temporary log, which the tests read to confirm
 * what reached the server. The last test builds a layout in memory and checks the bitmap RLDReader
 * renders from it.
 */
package com.siemens.smartclient;

import static com.siemens.smartclient.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import android.graphics.Bitmap;

import com.siemens.db.EncodeDecodeAES;
import com.siemens.emf.RLDReader;
import com.siemens.smartclient_us_lite.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Device layout and write access against the panel stand-in of stubs/, held by another user. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

	/**
	 * Shared by all tests of the class: started once in startPanel and destroyed in stopPanel.
	 */
	private static Process panel;
	/**
	 * Holds the server's stdout and stderr together. printed rereads it in full, so a check also
	 * sees lines written during earlier tests.
	 */
	private static File log;
	private static int port;
	private final VncSessionTest sessions = new VncSessionTest();

	@BeforeClass
	public static void startPanel() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed at once so the server
		// process can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		log = File.createTempFile("panel", ".log");
		// "secret" matches the VNC password that sessionIntent is given, and "panelpw" is the
		// panel password the first test types into the write-access dialog.
		panel = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PanelServer.java",
				String.valueOf(port), "secret", "panelpw", "held").redirectErrorStream(true).redirectOutput(log).start();
		// Waits up to 200 × 50 ms = 10 s for the server to print "listening"; after that the tests
		// run regardless.
		for (int i = 0; i < 200 && !printed().contains("listening"); i++) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void stopPanel() {
		panel.destroy();
	}

	@After
	public void closeSessions() {
		sessions.closeSessions();
	}

	private static String printed() throws Exception {
		return new String(Files.readAllBytes(log.toPath()));
	}

	/**
	 * Loads the standard session intent's connection values into a bean built with the intent's
	 * encryption key and IV. It then turns the device layout on and puts the values back.
	 */
	private VncCanvasActivity openWithLayout() throws Exception {
		Intent intent = VncSessionTest.sessionIntent(port, "secret");
		ContentValues cv = intent.getParcelableExtra("android.androidVNC.CONNECTION");
		EncryptedConnectionBean bean = new EncryptedConnectionBean(intent.getByteArrayExtra("android.androidVNC.encryptionKey"), cv.getAsByteArray("IV"));
		bean.copyFrom(cv);
		bean.setDeviceLayout(true);
		intent.putExtra("android.androidVNC.CONNECTION", bean.getValues());
		return sessions.open(intent);
	}

	/** Touches the drawable (device picture) at (x, y). */
	private void tapDevice(VncCanvasActivity activity, int x, int y) {
		// Coordinates are in drawable pixels. Mapping them through the canvas matrix turns them
		// into view coordinates, so a tap lands on the same picture spot whatever the zoom or
		// offset.
		float[] p = { x, y };
		activity.vncCanvas.matrix.mapPoints(p);
		// Down and up share one point and are 50 ms apart: a short tap.
		long down = SystemClock.uptimeMillis();
		activity.vncCanvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		activity.vncCanvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	private AlertDialog awaitWriteAccessDialog() throws Exception {
		AlertDialog access = VncSessionTest.awaitDialog();
		assertEquals("Write access", shadowOf(access).getTitle().toString());
		return access;
	}

	@Test
	public void deviceLayoutKeysAndWriteAccess() throws Exception {
		VncCanvasActivity session = openWithLayout();
		// The drawable is the 658 × 539 device picture. The screen sits inside it at (87, 73),
		// which later taps and pixel checks add as an offset.
		assertEquals(658, session.vncCanvas.getDrawable().getIntrinsicWidth());
		assertEquals(539, session.vncCanvas.getDrawable().getIntrinsicHeight());
		assertEquals(0xffffb300, VncSessionTest.shownPixel(session, 92, 405)); // the F1 key
		assertEquals(0xff455a64, VncSessionTest.shownPixel(session, 20, 20)); // the panel's body
		// Not the active user: the no-input cursor at the screen's corner.
		assertEquals(0xfff44336, VncSessionTest.shownPixel(session, 87 + 8, 73 + 8));

		// This session is not the active user, so tapping F1 both sends the key down and up
		// (logged as 0xffbe) and brings up the write-access dialog.
		tapDevice(session, 137, 440); // F1
		AlertDialog access = awaitWriteAccessDialog();
		assertTrue(printed().contains("KEY down 0xffbe"));
		assertTrue(printed().contains("KEY up 0xffbe"));
		type(access, "panelpw");
		press(access, AlertDialog.BUTTON_POSITIVE);
		// Polls up to 40 × 50 ms = 2 s for the toast. The answer comes from the connection and
		// reaches the main looper only through settle.
		for (int i = 0; i < 40 && !"Write access granted".equals(ShadowToast.getTextOfLatestToast()); i++) {
			settle(50);
		}
		assertEquals("Write access granted", ShadowToast.getTextOfLatestToast());

		// Active now: a tap in the input field moves the cursor there and asks for the keyboard.
		tapDevice(session, 87 + 100, 73 + 20);
		// The tap at screen (100, 20) must reach the server as "POINTER 100 20 1". The pixel at
		// (104, 24) is polled until the cursor shows in its new place.
		for (int i = 0; i < 40 && VncSessionTest.shownPixel(session, 87 + 104, 73 + 24) != 0xff2196f3; i++) {
			settle(50);
		}
		assertEquals(0xff2196f3, VncSessionTest.shownPixel(session, 87 + 104, 73 + 24));
		assertTrue(printed().contains("POINTER 100 20 1"));
		// A tap in the input field must also raise the soft keyboard, seen through the shadow
		// input method manager.
		InputMethodManager imm = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void aCancelledOrWrongPanelPasswordIsRefusedUntilTheNextTap() throws Exception {
		VncCanvasActivity session = openWithLayout();
		// (87 + 200, 73 + 200) is screen point (200, 200); without write access, this tap prompts
		// first.
		tapDevice(session, 87 + 200, 73 + 200);
		AlertDialog cancelled = awaitWriteAccessDialog();
		press(cancelled, AlertDialog.BUTTON_NEGATIVE);
		// Cancel is reported to the server, which logs the refusal; the loop waits up to 2 s for
		// that line.
		for (int i = 0; i < 40 && !printed().contains("WRITE ACCESS refused"); i++) {
			settle(50);
		}
		// Half a second later the latest dialog must still be the hidden, cancelled one: a refusal
		// brings no new prompt on its own.
		settle(500);
		assertSame(cancelled, dialog());
		assertFalse(cancelled.isShowing());

		// The next tap asks once more, so a refusal lasts only until then.
		tapDevice(session, 87 + 200, 73 + 200);
		AlertDialog access = awaitWriteAccessDialog();
		type(access, "guess");
		press(access, AlertDialog.BUTTON_POSITIVE);
		for (int i = 0; i < 40 && !"Write access refused".equals(ShadowToast.getTextOfLatestToast()); i++) {
			settle(50);
		}
		assertEquals("Write access refused", ShadowToast.getTextOfLatestToast());
		// A wrong password also closes the dialog and brings no new one.
		settle(500);
		assertFalse(access.isShowing());
		assertSame(access, dialog());
	}

	@Test
	public void theLiteBuildKeepsTheLayoutSwitchClosed() throws Exception {
		// Without setDeviceLayout this is a plain session. The lite build answers the layout
		// button with a message and leaves the layout off.
		VncCanvasActivity session = sessions.open(VncSessionTest.sessionIntent(port, "secret"));
		session.findViewById(R.id.fakeButtonShowKey).performClick();
		assertEquals("The device layout is not part of the lite version.", shadowOf(dialog()).getMessage().toString());
		assertFalse(session.isDeviceLayoutEnabled());
	}

	/**
	 * A little-endian buffer of fixed size. array() returns all of it, so bytes never written stay
	 * zero and are still sent.
	 */
	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Writes a four-byte ASCII id, a length counting this 8-byte header plus the data's whole
	 * capacity, then the data. A longer id overflows the 8-byte header buffer. Example: BTNS with
	 * le(156) gets the length 164 and 156 data bytes, of which only the first 24 are set.
	 */
	private static void entry(ByteArrayOutputStream rld, String id, ByteBuffer data) {
		rld.writeBytes(le(8).put(id.getBytes()).putInt(8 + data.capacity()).array());
		rld.writeBytes(data.array());
	}

	/** A 100x100 device whose picture is turned by a world transform, and one key of 100x50 below. */
	@Test
	public void theLayoutsPicturesFollowTheirRecords() throws Exception {
		ByteArrayOutputStream rld = new ByteArrayOutputStream();
		// Eight ints, the id "PNL0" and a final int fill all 40 bytes. "PNL0" is also the id of
		// the picture entry written below.
		ByteBuffer scrn = le(40).putInt(0).putInt(0).putInt(100).putInt(100).putInt(10).putInt(10).putInt(50).putInt(50);
		entry(rld, "SCRN", scrn.put("PNL0".getBytes()).putInt(1));
		// The key record names "KEY1", the id of the key's picture entry. Its area starts at y 50,
		// which is why key pixels are checked at 50 plus a key offset.
		entry(rld, "BTNS", le(156).put("KEY1".getBytes()).putInt(0).putInt(50).putInt(100).putInt(100).putInt(0x70));

		// The capacity is the sum of an 88-byte header and records of 36, 24, 44 and 8 bytes. Each
		// record starts with a type int and its byte size; for example, 4 + 4 + 6 floats + 4 = 36.
		ByteBuffer emf = le(88 + 36 + 24 + 44 + 8);
		emf.putInt(1).putInt(88).putInt(0).putInt(0).putInt(100).putInt(100).position(88);
		// x and y swap places: (x, y) is drawn at (y, x).
		emf.putInt(36).putInt(36).putFloat(0).putFloat(1).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putInt(4);
		emf.putInt(0x27).putInt(24).putInt(1).putInt(0).putInt(0x0000ff).putInt(0); // red brush
		// The four short pairs (5, 20), (15, 20), (15, 40), (5, 40) cover x 5..15 and y 20..40.
		// Swapped, they cover x 20..40 and y 5..15, so (30, 12) is red only if the transform is
		// applied.
		emf.putInt(0x56).putInt(44).putInt(0).putInt(0).putInt(0).putInt(0).putInt(4);
		emf.putShort((short) 5).putShort((short) 20).putShort((short) 15).putShort((short) 20);
		emf.putShort((short) 15).putShort((short) 40).putShort((short) 5).putShort((short) 40);
		entry(rld, "PNL0", emf.putInt(14).putInt(8));

		// Each record's leading int is its length in 16-bit words. For example, 5 stands for 4 + 2
		// + 2 + 2 = 10 bytes and 13 for the 26-byte text record. The capacity adds these lengths
		// after the 40-byte area the header is padded to.
		ByteBuffer wmf = le(40 + 10 + 10 + 16 + 3 * 10 + 10 + 26 + 14 + 14 + 6);
		wmf.putInt(0x9AC6CDD7).putShort((short) 0).putLong(0).putShort((short) 100).putShort((short) 50).position(40);
		wmf.putInt(5).putShort((short) 0x020b).putShort((short) 10).putShort((short) 0); // window origin y 10
		wmf.putInt(5).putShort((short) 0x020c).putShort((short) 50).putShort((short) 100); // window extent
		wmf.putInt(8).putShort((short) 0x02fa).putShort((short) 0).putShort((short) 4).putShort((short) 0).putInt(0x0000ff);
		wmf.putInt(5).putShort((short) 0x0214).putShort((short) 10).putShort((short) 10); // move to (10, 10)
		wmf.putInt(5).putShort((short) 0x0213).putShort((short) 10).putShort((short) 40); // line to (40, 10)
		wmf.putInt(5).putShort((short) 0x0213).putShort((short) 40).putShort((short) 40); // line to (40, 40)
		wmf.putInt(5).putShort((short) 0x0209).putInt(0x0000ff); // red text
		// "I" at (60, 45), with an option rectangle and a spacing array.
		wmf.putInt(13).putShort((short) 0x0a32).putShort((short) 45).putShort((short) 60).putShort((short) 1).putShort((short) 2);
		// After the option rectangle's eight zero bytes come 'I', padded with one zero byte to an
		// even length, and a one-entry spacing array.
		wmf.putLong(0).put((byte) 'I').put((byte) 0).putShort((short) 8);
		wmf.putInt(7).putShort((short) 0x02fc).putShort((short) 0).putInt(0x00ff00).putShort((short) 0); // green brush
		wmf.putInt(7).putShort((short) 0x041b).putShort((short) 45).putShort((short) 95).putShort((short) 30).putShort((short) 75);
		entry(rld, "KEY1", wmf.putInt(3).putShort((short) 0));

		// The whole entry stream is read into one bitmap. The checks below use layout coordinates,
		// with key points shifted down by 50.
		Bitmap picture = new RLDReader(new ByteArrayInputStream(rld.toByteArray())).getBitmap();
		assertEquals(0xffff0000, picture.getPixel(30, 12));
		assertEquals(0xffff0000, picture.getPixel(40, 50 + 25));
		assertEquals(0xff00ff00, picture.getPixel(85, 50 + 38));
		// Text rendering varies with the font, so no exact pixel is required. The scan accepts any
		// visible pixel with red above 200 and blue below 50 in a 14 × 17 box, x 58..71 and y
		// 80..96.
		boolean redText = false;
		for (int x = 58; x < 72; x++) {
			for (int y = 50 + 30; y < 50 + 47; y++) {
				int p = picture.getPixel(x, y);
				redText |= (p >>> 24) > 0 && (p >> 16 & 0xff) > 200 && (p & 0xff) < 50;
			}
		}
		assertTrue(redText);
	}
}
