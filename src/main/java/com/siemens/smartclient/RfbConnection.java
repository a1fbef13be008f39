/*
 * connectAndAuthenticate must run first, then doProtocolInitialisation, then
 * processNormalProtocol, which loops on the calling thread reading server messages until
 * closeConnection clears maintainConnection. All reads go through is and all writes through os;
 * setStreams replaces both when TLS wraps the socket. Updates are decoded into the pixel array of
 * bitmapData, which the screen reads through getBitmapPixels, and listener calls that touch the UI
 * go through uiHandler. Input methods may run on other threads: every write goes through the
 * synchronized write, and the input side uses writeQuietly, which turns failures into false.
 */
package com.siemens.smartclient;

import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.siemens.emf.DeviceButtonDesc;
import com.siemens.emf.DeviceChecker;
import com.siemens.emf.RLDReader;
import com.siemens.smartclient_us_lite.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The RFB (VNC) protocol, version 3.3, 3.7 or 3.8, as a client: security None, VNC
 * authentication and VeNCrypt (TLS), the Raw and RRE encodings, pointer and key events, and the
 * extra messages of operator panels (device layout, active user, keyboard request, write access).
 */
public class RfbConnection {

	// Server-to-client messages of operator panels, announced by ENCODING_PANEL_EXTRAS.
	public static final int MSG_DEVICE_LAYOUT = 150;
	public static final int MSG_ACTIVE_USER = 151;
	public static final int MSG_SHOW_KEYBOARD = 152;
	public static final int MSG_WRITE_ACCESS_REQUIRED = 153;
	public static final int MSG_WRITE_ACCESS_RESULT = 154;
	// Client-to-server answer to MSG_WRITE_ACCESS_REQUIRED: the 16-byte DES response.
	public static final int MSG_WRITE_ACCESS_RESPONSE = 153;

	public static final int ENCODING_RAW = 0;
	public static final int ENCODING_RRE = 2;
	/**
	 * A pseudo-encoding: the rectangle's x and y carry the server's pointer position, and no pixel
	 * data follows.
	 */
	public static final int ENCODING_POINTER_POS = -232;
	public static final int ENCODING_PANEL_EXTRAS = -0x5350;

	static final int SECURITY_NONE = 1;
	static final int SECURITY_VNC = 2;
	static final int SECURITY_VENCRYPT = 19;
	static final int VENCRYPT_TLS_NONE = 257;
	static final int VENCRYPT_TLS_VNC = 258;
	static final int VENCRYPT_X509_NONE = 260;
	static final int VENCRYPT_X509_VNC = 261;

	/**
	 * Milliseconds for the TCP connect only; no read timeout is set, so later reads block until
	 * data or close.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	public OnSmartFunctionsListener smartFuncListener;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private Socket socket;
	private DataInputStream is;
	private OutputStream os;
	private int minorVersion;
	/**
	 * Sent in SetPixelFormat and used to decode every update, so setPendingColorModel must be
	 * called before doProtocolInitialisation.
	 */
	private COLORMODEL colorModel = COLORMODEL.C24bit;
	/**
	 * volatile because closeConnection clears it from another thread while the reading loop and
	 * writeQuietly check it.
	 */
	private volatile boolean maintainConnection = true;
	/**
	 * When false, updates are still decoded into the pixels, but updateView is not posted.
	 */
	private volatile boolean repaintsEnabled = true;

	private int framebufferWidth, framebufferHeight;
	private FullBufferBitmapData bitmapData;
	private List<DeviceButtonDesc> deviceButtons;
	/**
	 * Set when the panel asks for write access and read by authenticateForceWriteAccessVNC; null
	 * until that message arrives.
	 */
	private byte[] writeAccessChallenge;
	/**
	 * The last position sent, already clamped to the framebuffer; sendPointerEventAfterAuthRefused
	 * sends it again with no buttons pressed.
	 */
	private int lastPointerX, lastPointerY;

	public void setOnSmartFunctionsListener(OnSmartFunctionsListener listener) {
		smartFuncListener = listener;
	}

	public void setPendingColorModel(COLORMODEL model) {
		colorModel = model;
	}

	/****************************************** Handshake *****************************************/

	public void connectAndAuthenticate(String host, int port, String user, String password) throws Exception {
		socket = new Socket();
		// RFB servers speak first, so the 12-byte version string is read straight after
		// connecting.
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		setStreams(socket);

		byte[] version = new byte[12];
		is.readFully(version);
		String v = new String(version, StandardCharsets.US_ASCII);
		if (!v.startsWith("RFB ")) {
			throw new IOException("Not a VNC server");
		}
		// The version reads "RFB xxx.yyy\n": characters 4 to 6 hold the major number and 8 to 10
		// the minor.
		int major = Integer.parseInt(v.substring(4, 7));
		int minor = Integer.parseInt(v.substring(8, 11));
		// Maps the server's version onto the three this client speaks: 3.8 or later, or any major
		// above 3, gives 8; 3.7 gives 7; anything else, 3.5 for example, falls back to 3.
		minorVersion = (major > 3 || minor >= 8) ? 8 : (minor == 7 ? 7 : 3);
		// %03d pads to three digits, so 8 is sent as "RFB 003.008\n".
		write(String.format("RFB 003.%03d\n", minorVersion).getBytes(StandardCharsets.US_ASCII));

		int securityType;
		if (minorVersion == 3) {
			// In 3.3 the server picks the type alone and sends it as a 32-bit value; 0 means
			// failure, followed by a reason string.
			securityType = is.readInt();
			if (securityType == 0) {
				throw new IOException(readString());
			}
			// 3.3 has no VeNCrypt, so a profile that enforces encryption cannot go on.
			if (smartFuncListener.shouldEnforceEncryption()) {
				throw new IOException("The server offers no SSL encryption");
			}
		} else {
			securityType = selectSecurityType();
			// From 3.7 on, the client answers with one byte naming its choice.
			write(new byte[] { (byte) securityType });
		}

		int authType = securityType;
		if (securityType == SECURITY_VENCRYPT) {
			// With VeNCrypt, the authentication that counts is the one chosen inside the TLS
			// tunnel; by then startVeNCrypt has already switched the streams to the TLS socket.
			authType = startVeNCrypt();
		}
		if (authType == SECURITY_VNC) {
			byte[] challenge = new byte[16];
			is.readFully(challenge);
			write(vncAuthResponse(password, challenge));
		} else if (authType != SECURITY_NONE) {
			throw new IOException("Unsupported security type " + authType);
		}

		// The SecurityResult word follows VNC authentication in every version, and follows None as
		// well in 3.8. A nonzero value means failure, and only 3.8 adds a reason string, which is
		// read and dropped.
		if (authType == SECURITY_VNC || minorVersion == 8) {
			if (is.readInt() != 0) {
				if (minorVersion == 8) {
					readString();
				}
				throw new Exception(smartFuncListener.getActivityResources().getString(R.string.authentication_failed));
			}
		}
	}

	/**
	 * TLS is taken where the server offers it, and is the only choice when the profile enforces
	 * encryption; the lite version ends the connection wherever TLS would be used.
	 */
	private int selectSecurityType() throws Exception {
		int count = is.readUnsignedByte();
		// A count of 0 means the server refuses and sends a reason string instead of types.
		if (count == 0) {
			throw new IOException(readString());
		}
		boolean vencrypt = false, vnc = false, none = false;
		// All offered types are read before one is chosen, since they have to be consumed from the
		// stream anyway. The preference is VeNCrypt, then VNC, then None, whatever order the
		// server lists them in.
		for (int i = 0; i < count; i++) {
			int type = is.readUnsignedByte();
			vencrypt |= type == SECURITY_VENCRYPT;
			vnc |= type == SECURITY_VNC;
			none |= type == SECURITY_NONE;
		}
		if (vencrypt) {
			if (smartFuncListener.liteVersion()) {
				throw new Exception("ssl_not_supported_in_lite_version");
			}
			return SECURITY_VENCRYPT;
		}
		if (smartFuncListener.shouldEnforceEncryption()) {
			throw new IOException("The server offers no SSL encryption");
		}
		if (vnc) {
			return SECURITY_VNC;
		}
		if (none) {
			return SECURITY_NONE;
		}
		throw new IOException("No supported security type");
	}

	/**
	 * VeNCrypt 0.2: a TLS subtype is chosen, the TLS handshake runs, and the user judges the
	 * server's certificate. Returns the authentication that follows inside TLS.
	 */
	private int startVeNCrypt() throws Exception {
		int major = is.readUnsignedByte(), minor = is.readUnsignedByte();
		// Only the 0.2 subtype list is spoken; a server offering 0.3 is accepted and answered with
		// 0.2.
		if (major != 0 || minor < 2) {
			throw new IOException("Unsupported VeNCrypt version " + major + "." + minor);
		}
		write(new byte[] { 0, 2 });
		// The server's acknowledgement byte; nonzero means it will not use 0.2.
		if (is.readUnsignedByte() != 0) {
			throw new IOException("The server refused VeNCrypt 0.2");
		}
		// In 0.2 the count is one byte and each subtype a 32-bit value.
		int count = is.readUnsignedByte();
		int chosen = 0;
		int[] preference = { VENCRYPT_X509_VNC, VENCRYPT_TLS_VNC, VENCRYPT_X509_NONE, VENCRYPT_TLS_NONE };
		int best = preference.length;
		for (int i = 0; i < count; i++) {
			int subtype = is.readInt();
			// The inner loop searches only the entries ranked better than the best found so far,
			// so a later offer replaces chosen only when it ranks higher. For offers 257 then 258,
			// best goes to 3 and then to 1, and 258 is chosen.
			for (int p = 0; p < best; p++) {
				if (preference[p] == subtype) {
					best = p;
					chosen = subtype;
				}
			}
		}
		if (chosen == 0) {
			throw new IOException("The server offers no supported SSL subtype");
		}
		writeInt(chosen);
		// After receiving the subtype, the server sends 1 when it is ready to start TLS.
		if (is.readUnsignedByte() != 1) {
			throw new IOException("The server could not start SSL");
		}

		// A one-element array, so the anonymous trust manager can hand the leaf certificate out of
		// the handshake.
		final X509Certificate[] presented = new X509Certificate[1];
		TrustManager trustManager = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			// The chain is only recorded here; the user decides on it after the handshake.
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				presented[0] = chain[0];
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { trustManager }, null);
		// The TLS socket wraps the socket that is already connected; autoClose true means closing
		// the TLS socket also closes the one underneath.
		SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket,
				socket.getInetAddress().getHostAddress(), socket.getPort(), true);
		if (chosen == VENCRYPT_TLS_VNC || chosen == VENCRYPT_TLS_NONE) {
			// The TLS_* subtypes use anonymous TLS, so every supported suite is enabled, anonymous
			// ones included; the X509 subtypes keep the defaults. When an anonymous suite is
			// negotiated, no certificate arrives, presented[0] stays null, and the user is not
			// asked.
			sslSocket.setEnabledCipherSuites(sslSocket.getSupportedCipherSuites());
		}
		sslSocket.startHandshake();
		// From here on every read and write goes through TLS; the plain streams are no longer
		// used.
		setStreams(sslSocket);

		if (presented[0] != null) {
			// verifyCertificate blocks this thread. A decline shows up as maintainConnection
			// turning false, which closeConnection does.
			smartFuncListener.verifyCertificate(presented[0]);
			if (!maintainConnection) {
				throw new IOException("Certificate declined");
			}
		}
		// Subtypes ending in VNC still run VNC authentication inside the tunnel; the others need
		// none.
		return (chosen == VENCRYPT_X509_VNC || chosen == VENCRYPT_TLS_VNC) ? SECURITY_VNC : SECURITY_NONE;
	}

	/**
	 * Buffering the input lets the protocol's many small reads come from memory; output is written
	 * directly and flushed on every write.
	 */
	private void setStreams(Socket s) throws IOException {
		is = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		os = s.getOutputStream();
	}

	/**
	 * The DES response to a 16-byte challenge, keyed with the password's first 8 bytes in
	 * bit-reversed order, as VNC authentication defines it.
	 */
	static byte[] vncAuthResponse(String password, byte[] challenge) throws Exception {
		byte[] key = new byte[8];
		// ISO_8859_1 maps each char to one byte. Bytes past the eighth are ignored, and a shorter
		// password leaves the remaining key bytes at their initial value.
		byte[] pw = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 8 && i < pw.length; i++) {
			// Integer.reverse moves bit 0 to bit 31, and the shift brings the reversed byte back
			// down: 0x01 becomes 0x80, and 'a' (0x61) becomes 0x86.
			key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
		}
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		// ECB with no padding encrypts the two 8-byte blocks separately, so 16 bytes come out.
		return des.doFinal(challenge);
	}

	/****************************************** Initialisation *****************************************/

	public void doProtocolInitialisation() throws IOException {
		write(new byte[] { 1 }); // ClientInit, shared
		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		is.readFully(new byte[16]); // the server's pixel format, replaced below
		is.readFully(new byte[is.readInt()]); // desktop name
		// The buffer is sized to the framebuffer; readDeviceLayout may later call initialize on it
		// with the device picture.
		bitmapData = new FullBufferBitmapData(null, framebufferWidth, framebufferHeight, 0, 0);

		// SetPixelFormat is the type byte 0 and three padding bytes, then the 16-byte format, so
		// bytes 0 to 3 stay zero.
		byte[] setPixelFormat = new byte[20];
		System.arraycopy(colorModel.pixelFormat(), 0, setPixelFormat, 4, 16);
		write(setPixelFormat);

		int[] encodings = { ENCODING_RRE, ENCODING_RAW, ENCODING_POINTER_POS, ENCODING_PANEL_EXTRAS };
		// SetEncodings is type 2, one padding byte and a 16-bit count, of which only the low byte
		// is set, enough for up to 255 encodings. Then come the 32-bit encodings in order of
		// preference.
		byte[] setEncodings = new byte[4 + 4 * encodings.length];
		setEncodings[0] = 2;
		setEncodings[3] = (byte) encodings.length;
		for (int i = 0; i < encodings.length; i++) {
			putInt(setEncodings, 4 + 4 * i, encodings[i]);
		}
		write(setEncodings);
		// A plain server takes input from every client; a panel says otherwise with ActiveUser.
		postActiveUser(true);
		// The first request is non-incremental, so the whole screen arrives; the later ones, sent
		// after each update, are incremental.
		requestUpdate(false);
	}

	private void requestUpdate(boolean incremental) throws IOException {
		// FramebufferUpdateRequest: type 3, the incremental flag, x and y left at 0, then width
		// and height as 16-bit big-endian values, so the whole framebuffer is always asked for.
		byte[] b = new byte[10];
		b[0] = 3;
		b[1] = (byte) (incremental ? 1 : 0);
		b[6] = (byte) (framebufferWidth >> 8);
		b[7] = (byte) framebufferWidth;
		b[8] = (byte) (framebufferHeight >> 8);
		b[9] = (byte) framebufferHeight;
		write(b);
	}

	/****************************************** Server messages *****************************************/

	public void processNormalProtocol() throws Exception {
		boolean firstUpdate = true;
		try {
			// Each message is read whole before the next type byte, so every case must consume
			// exactly its message's bytes to keep the stream in step; an unknown type ends the
			// loop with an exception.
			while (maintainConnection) {
				int type = is.readUnsignedByte();
				switch (type) {
				case 0:
					readFramebufferUpdate();
					if (firstUpdate) {
						firstUpdate = false;
						// The first update is reported directly on this thread; later ones are
						// posted to the UI thread.
						smartFuncListener.onConnectionCompleted();
					} else if (repaintsEnabled) {
						postToUi(new Runnable() {
							public void run() {
								smartFuncListener.updateView();
							}
						});
					}
					// The next request goes out only after the update has been decoded, so at most
					// one update is ever outstanding.
					requestUpdate(true);
					break;
				case 1: // SetColourMapEntries: true colour is used, the map is skipped
					// A padding byte and a 16-bit first colour, then a 16-bit count of entries
					// made of three 16-bit values each, so 6 bytes are skipped per colour.
					is.readUnsignedByte();
					is.readUnsignedShort();
					is.readFully(new byte[6 * is.readUnsignedShort()]);
					break;
				case 2: // Bell
					break;
				case 3: // ServerCutText
					// Three padding bytes, then a 32-bit length and the text, which is dropped.
					is.readFully(new byte[3]);
					is.readFully(new byte[is.readInt()]);
					break;
				case MSG_DEVICE_LAYOUT:
					// Framed like ServerCutText: three padding bytes, then a 32-bit length and the
					// data.
					is.readFully(new byte[3]);
					byte[] rld = new byte[is.readInt()];
					is.readFully(rld);
					readDeviceLayout(rld);
					break;
				case MSG_ACTIVE_USER:
					postActiveUser(is.readUnsignedByte() != 0);
					break;
				case MSG_SHOW_KEYBOARD:
					final boolean show = is.readUnsignedByte() != 0;
					postToUi(new Runnable() {
						public void run() {
							smartFuncListener.showKeyboard(show);
						}
					});
					break;
				case MSG_WRITE_ACCESS_REQUIRED:
					writeAccessChallenge = new byte[16];
					is.readFully(writeAccessChallenge);
					// The challenge is stored before this call, since
					// authenticateForceWriteAccessVNC reads it.
					smartFuncListener.onAuthNeeded();
					break;
				case MSG_WRITE_ACCESS_RESULT:
					if (is.readUnsignedByte() != 0) {
						smartFuncListener.onAuthGranted();
						// Being granted write access also makes this client the active user.
						postActiveUser(true);
					} else {
						smartFuncListener.onAuthRefused();
					}
					break;
				default:
					throw new IOException("Unknown server message " + type);
				}
			}
		} catch (IOException e) {
			// A read that fails after closeConnection is the normal end of the loop, since closing
			// the socket breaks the blocked read. The exception is swallowed then and rethrown
			// otherwise.
			if (maintainConnection) {
				throw e;
			}
		}
	}

	private void readFramebufferUpdate() throws IOException {
		// A padding byte, then the 16-bit rectangle count.
		is.readUnsignedByte();
		int rects = is.readUnsignedShort();
		int bpp = colorModel.bytesPerPixel();
		for (int r = 0; r < rects; r++) {
			int x = is.readUnsignedShort(), y = is.readUnsignedShort();
			int w = is.readUnsignedShort(), h = is.readUnsignedShort();
			int encoding = is.readInt();
			if (encoding == ENCODING_RAW) {
				// Raw pixels arrive row by row, w * bytesPerPixel bytes each; each row is read in
				// full and decoded into the pixel array from the offset bitmapData gives for (x, y
				// + j).
				byte[] row = new byte[w * bpp];
				for (int j = 0; j < h; j++) {
					is.readFully(row);
					int off = bitmapData.offset(x, y + j, true);
					for (int i = 0; i < w; i++) {
						bitmapData.bitmapPixels[off + i] = colorModel.toArgb(row, i * bpp);
					}
				}
			} else if (encoding == ENCODING_RRE) {
				// RRE sends a subrectangle count and a background pixel that fills the whole
				// rectangle. Each subrectangle then brings a pixel and x, y, w, h relative to the
				// rectangle.
				int subrects = is.readInt();
				byte[] pixel = new byte[bpp];
				// One Paint is reused, with its colour reset before each fill.
				Paint paint = new Paint();
				is.readFully(pixel);
				paint.setColor(colorModel.toArgb(pixel, 0));
				bitmapData.drawRect(x, y, w, h, paint, true);
				for (int s = 0; s < subrects; s++) {
					is.readFully(pixel);
					paint.setColor(colorModel.toArgb(pixel, 0));
					int sx = is.readUnsignedShort(), sy = is.readUnsignedShort();
					int sw = is.readUnsignedShort(), sh = is.readUnsignedShort();
					bitmapData.drawRect(x + sx, y + sy, sw, sh, paint, true);
				}
			} else if (encoding == ENCODING_POINTER_POS) {
				// Copied into final locals for the posted Runnable; w and h are not used.
				final int px = x, py = y;
				postToUi(new Runnable() {
					public void run() {
						smartFuncListener.setMousePosition(px, py);
					}
				});
			} else {
				// An unknown encoding's pixel data has no length that could be skipped, so the
				// stream cannot be kept in step.
				throw new IOException("Unsupported encoding " + encoding);
			}
		}
	}

	/**
	 * Shows the panel's picture around the framebuffer when DeviceChecker knows its sizes;
	 * otherwise the layout is left out.
	 */
	private void readDeviceLayout(byte[] data) {
		try {
			// The layout is kept only when DeviceChecker accepts the device size, screen offsets,
			// framebuffer size and button count together. The picture and offsets then go into
			// bitmapData, and the buttons become touchable through handleExternalEvent.
			RLDReader reader = new RLDReader(new ByteArrayInputStream(data));
			List<DeviceButtonDesc> buttons = reader.getDeviceButtonDescArray();
			if (new DeviceChecker().checkSupported(reader.getDeviceWidth(), reader.getDeviceHeight(),
					reader.getScreenOffsetX(), reader.getScreenOffsetY(),
					framebufferWidth, framebufferHeight, buttons.size())) {
				bitmapData.initialize(reader.getBitmap(), reader.getDeviceWidth(), reader.getDeviceHeight(),
						reader.getScreenOffsetX(), reader.getScreenOffsetY());
				deviceButtons = buttons;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void postToUi(Runnable r) {
		uiHandler.post(r);
	}

	/**
	 * Always posted, so setActiveUser runs on the main thread.
	 */
	private void postActiveUser(final boolean active) {
		postToUi(new Runnable() {
			public void run() {
				smartFuncListener.setActiveUser(active);
			}
		});
	}

	/****************************************** Client messages *****************************************/

	public boolean processPointerEvent(int x, int y, int action, int metaState, boolean downEvent, boolean useRightButton) {
		// Clamped into the framebuffer: with a width of 800, x = -5 becomes 0 and x = 900 becomes
		// 799.
		lastPointerX = Math.max(0, Math.min(x, framebufferWidth - 1));
		lastPointerY = Math.max(0, Math.min(y, framebufferHeight - 1));
		// Mask bit 0 is the left button and bit 2 the right; an up event sends 0, which releases
		// every button.
		int mask = downEvent ? (useRightButton ? 4 : 1) : 0;
		return sendPointerEvent(mask);
	}

	public void sendPointerEventAfterAuthRefused() {
		sendPointerEvent(0);
	}

	private boolean sendPointerEvent(int mask) {
		// PointerEvent: type 5, the button mask, then x and y as 16-bit big-endian values.
		byte[] b = { 5, (byte) mask, (byte) (lastPointerX >> 8), (byte) lastPointerX,
				(byte) (lastPointerY >> 8), (byte) lastPointerY };
		return writeQuietly(b);
	}

	public boolean processLocalKeyEvent(int keyCode, KeyEvent evt) {
		int keysym = keysymFor(keyCode, evt);
		// keysym 0 means the key has no mapping; returning false leaves the event to the caller.
		if (keysym == 0) {
			return false;
		}
		// Any action other than down is sent as a release.
		return sendKey(keysym, evt.getAction() == KeyEvent.ACTION_DOWN);
	}

	static int keysymFor(int keyCode, KeyEvent evt) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER: return 0xff0d;
		case KeyEvent.KEYCODE_DEL: return 0xff08;
		case KeyEvent.KEYCODE_FORWARD_DEL: return 0xffff;
		case KeyEvent.KEYCODE_TAB: return 0xff09;
		case KeyEvent.KEYCODE_ESCAPE: return 0xff1b;
		case KeyEvent.KEYCODE_DPAD_LEFT: return 0xff51;
		case KeyEvent.KEYCODE_DPAD_UP: return 0xff52;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return 0xff53;
		case KeyEvent.KEYCODE_DPAD_DOWN: return 0xff54;
		case KeyEvent.KEYCODE_SHIFT_LEFT: return 0xffe1;
		case KeyEvent.KEYCODE_SHIFT_RIGHT: return 0xffe2;
		case KeyEvent.KEYCODE_CTRL_LEFT: return 0xffe3;
		case KeyEvent.KEYCODE_CTRL_RIGHT: return 0xffe4;
		case KeyEvent.KEYCODE_ALT_LEFT: return 0xffe9;
		case KeyEvent.KEYCODE_ALT_RIGHT: return 0xffea;
		default:
			if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
				// F1 to F12 are consecutive in both tables: KEYCODE_F3 is two past F1 and gives
				// 0xffbe + 2 = 0xffc0.
				return 0xffbe + keyCode - KeyEvent.KEYCODE_F1;
			}
			// getUnicodeChar returns 0 for keys with no character and sets the high flag bit for
			// combining accents, which makes the value negative; both cases give 0 here.
			int unicode = evt.getUnicodeChar(evt.getMetaState());
			return unicode > 0 ? unicodeToKeysym(unicode) : 0;
		}
	}

	/** Latin-1 characters are their own keysyms; others use the Unicode keysym range. */
	static int unicodeToKeysym(int unicode) {
		// For example 'é' (0xE9) stays 0xE9, and '€' (0x20AC) becomes 0x010020AC.
		return unicode < 0x100 ? unicode : 0x01000000 | unicode;
	}

	private boolean sendKey(int keysym, boolean down) {
		// KeyEvent: type 4, the down flag, two padding bytes, then the 32-bit keysym.
		byte[] b = new byte[8];
		b[0] = 4;
		b[1] = (byte) (down ? 1 : 0);
		putInt(b, 4, keysym);
		return writeQuietly(b);
	}

	/** Down, then up. */
	private void pressKey(int keysym) {
		sendKey(keysym, true);
		sendKey(keysym, false);
	}

	/**
	 * A touch on the device picture outside the framebuffer: the key under it is pressed and
	 * released when the touch goes down.
	 */
	public boolean handleExternalEvent(MotionEvent e) {
		// Without a layout, or for any action other than down, false is returned so the caller can
		// handle the touch itself.
		if (deviceButtons == null || e.getAction() != MotionEvent.ACTION_DOWN) {
			return false;
		}
		for (DeviceButtonDesc button : deviceButtons) {
			// The touch coordinates are compared as given against the button rectangles on the
			// device picture.
			if (button.m_Rect.contains((int) e.getX(), (int) e.getY())) {
				int keysym = keysymForVirtualKey(button.m_VKeyCode);
				if (keysym != 0) {
					pressKey(keysym);
				}
				// A hit returns true even when the key has no keysym, so the touch counts as
				// handled.
				return true;
			}
		}
		return false;
	}

	/** Windows virtual-key codes of panel keys to X keysyms. */
	static int keysymForVirtualKey(int vk) {
		if (vk >= 0x70 && vk <= 0x87) { // VK_F1 .. VK_F24
			// VK_F1 to VK_F24 map to consecutive keysyms: 0x72 (F3) gives 0xffbe + 2 = 0xffc0.
			return 0xffbe + vk - 0x70;
		}
		if ((vk >= '0' && vk <= '9') || (vk >= 'A' && vk <= 'Z')) {
			// Digit and upper-case letter virtual keys equal their ASCII codes, which are also
			// their keysyms.
			return vk;
		}
		switch (vk) {
		case 0x0d: return 0xff0d; // VK_RETURN
		case 0x1b: return 0xff1b; // VK_ESCAPE
		case 0x25: return 0xff51; // VK_LEFT
		case 0x26: return 0xff52; // VK_UP
		case 0x27: return 0xff53; // VK_RIGHT
		case 0x28: return 0xff54; // VK_DOWN
		default: return 0;
		}
	}

	/** Answers the panel's write-access challenge with the DES response of the password. */
	public void authenticateForceWriteAccessVNC(String password) {
		try {
			byte[] response = vncAuthResponse(password, writeAccessChallenge);
			// The message is the type byte followed by the 16-byte response.
			byte[] b = new byte[17];
			b[0] = (byte) MSG_WRITE_ACCESS_RESPONSE;
			System.arraycopy(response, 0, b, 1, 16);
			writeQuietly(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/****************************************** State *****************************************/

	public boolean getMaintainConnection() {
		return maintainConnection;
	}

	public void closeConnection() {
		// Cleared before the socket is closed, so the reading loop treats its failing read as a
		// deliberate close.
		maintainConnection = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (smartFuncListener != null) {
			// The listener is told on whichever thread called closeConnection.
			smartFuncListener.onConnectionClosed();
		}
	}

	public void disableRepaints() {
		repaintsEnabled = false;
	}

	public void enableRepaints() {
		repaintsEnabled = true;
	}

	public int[] getBitmapPixels() {
		return bitmapData.bitmapPixels;
	}

	public int getFrameBufferWidth() {
		return framebufferWidth;
	}

	public int getFrameBufferHeight() {
		return framebufferHeight;
	}

	public int getDeviceWidth() {
		return bitmapData.deviceWidth;
	}

	public int getDeviceHeight() {
		return bitmapData.deviceHeight;
	}

	public int framebufferoffsetX() {
		return bitmapData.framebufferoffsetX;
	}

	public int framebufferoffsetY() {
		return bitmapData.framebufferoffsetY;
	}

	/****************************************** Output *****************************************/

	private synchronized void write(byte[] b) throws IOException {
		os.write(b);
		os.flush();
	}

	private boolean writeQuietly(byte[] b) {
		// Input is dropped, not thrown, before the streams exist or after close.
		if (os == null || !maintainConnection) {
			return false;
		}
		try {
			write(b);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void writeInt(int v) throws IOException {
		byte[] b = new byte[4];
		putInt(b, 0, v);
		write(b);
	}

	private static void putInt(byte[] b, int off, int v) {
		// Big-endian, as RFB sends every multi-byte value.
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	private String readString() throws IOException {
		// A 32-bit length, then that many bytes; used for the server's reason strings.
		byte[] b = new byte[is.readInt()];
		is.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}
}
