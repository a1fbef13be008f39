/*
 * Stand-in for an operator panel's VNC server (no served package speaks the panel's extras).
 * It is not the panel's firmware: a small RFB 3.8 server with VNC authentication and a 480x272
 * framebuffer that its own code paints, plus the panel messages of RfbConnection (same numbers):
 * the device layout (an RLD file it builds itself), active user, keyboard request and write
 * access. Input changes the picture, and every key and pointer event is printed, so that a test
 * sees what arrived.
 *
 * Run: java stubs/PanelServer.java PORT PASSWORD PANEL_PASSWORD [held]
 * It listens on 127.0.0.1 only. With "held" another user holds the panel: each client starts
 * inactive and needs the panel password (write access) before its input counts. Only input that
 * acts (a key, or a pointer event with a button held) asks for it; the rest passes.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PanelServer {

	static final int MSG_DEVICE_LAYOUT = 150, MSG_ACTIVE_USER = 151, MSG_SHOW_KEYBOARD = 152,
			MSG_WRITE_ACCESS_REQUIRED = 153, MSG_WRITE_ACCESS_RESULT = 154, MSG_WRITE_ACCESS_RESPONSE = 153;
	static final int ENCODING_POINTER_POS = -232, ENCODING_PANEL_EXTRAS = -0x5350;

	static final int WIDTH = 480, HEIGHT = 272;
	static final int DEVICE_WIDTH = 658, DEVICE_HEIGHT = 539, SCREEN_X = 87, SCREEN_Y = 73;
	/** The keys below the screen: F1 to F4. */
	static final int KEYS = 4, KEY_TOP = 400, KEY_WIDTH = 100, KEY_HEIGHT = 80;
	/** A touch in this top band of the screen is an input field: the panel asks for the keyboard. */
	static final int INPUT_FIELD_HEIGHT = 40;

	static String password, panelPassword;
	static boolean held;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		password = args[1];
		panelPassword = args[2];
		held = args.length > 3 && args[3].equals("held");
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("listening " + port);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> {
					try {
						new Client(socket).run();
					} catch (Exception e) {
						System.out.println("client closed: " + e);
					}
				}).start();
			}
		}
	}

	static byte[] desResponse(String password, byte[] challenge) throws Exception {
		byte[] key = new byte[8];
		byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 8 && i < pw.length; i++) {
			key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
		}
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return des.doFinal(challenge);
	}

	static class Client {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		final int[] frame = new int[WIDTH * HEIGHT];
		// The client's pixel format: true colour, little- or big-endian.
		int bpp = 4, redMax = 255, greenMax = 255, blueMax = 255, redShift = 16, greenShift = 8, blueShift = 0;
		boolean bigEndian;
		boolean panelExtras, active = !held, dirty = true, pending, incremental;
		int pointerX = -1, pointerY = -1;
		byte[] challenge;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			Arrays.fill(frame, 0x1565c0);
		}

		void run() throws Exception {
			out.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
			// The client's version string is read and ignored, so a client answering RFB 3.3 still
			// gets the 3.8 security list, whereas RFB servers send a 3.3 client a single 4-byte
			// security type.
			in.readFully(new byte[12]);
			out.write(new byte[] { 1, 2 });
			in.readUnsignedByte();
			byte[] c = new byte[16];
			new SecureRandom().nextBytes(c);
			out.write(c);
			byte[] response = new byte[16];
			in.readFully(response);
			if (!Arrays.equals(response, desResponse(password, c))) {
				out.writeInt(1);
				byte[] reason = "Authentication failed".getBytes(StandardCharsets.US_ASCII);
				out.writeInt(reason.length);
				out.write(reason);
				socket.close();
				return;
			}
			out.writeInt(0);
			// This stub ignores the flag, whereas in RFB a client that does not ask to share makes
			// the server disconnect all other clients.
			in.readUnsignedByte(); // shared flag
			out.writeShort(WIDTH);
			out.writeShort(HEIGHT);
			out.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
			byte[] name = "Panel stand-in".getBytes(StandardCharsets.US_ASCII);
			out.writeInt(name.length);
			out.write(name);
			out.flush();
			while (true) {
				int type = in.readUnsignedByte();
				synchronized (this) {
					switch (type) {
					case 0: setPixelFormat(); break;
					case 2: setEncodings(); break;
					case 3: updateRequest(); break;
					case 4: keyEvent(); break;
					case 5: pointerEvent(); break;
					case 6: in.readFully(new byte[3]); in.readFully(new byte[in.readInt()]); break;
					case MSG_WRITE_ACCESS_RESPONSE: writeAccessResponse(); break;
					default: throw new IOException("unknown message " + type);
					}
					if (pending && dirty) {
						sendUpdate();
					}
					out.flush();
				}
			}
		}

		void setPixelFormat() throws IOException {
			in.readFully(new byte[3]);
			bpp = in.readUnsignedByte() / 8;
			in.readUnsignedByte();
			bigEndian = in.readUnsignedByte() != 0;
			// The true-colour flag is skipped, so a client asking for a colour map still gets
			// true-colour pixels, whereas RFB then expects colour-map indices set through
			// SetColourMapEntries.
			in.readUnsignedByte();
			redMax = in.readUnsignedShort();
			greenMax = in.readUnsignedShort();
			blueMax = in.readUnsignedShort();
			redShift = in.readUnsignedByte();
			greenShift = in.readUnsignedByte();
			blueShift = in.readUnsignedByte();
			in.readFully(new byte[3]);
		}

		void setEncodings() throws IOException {
			in.readUnsignedByte();
			int n = in.readUnsignedShort();
			for (int i = 0; i < n; i++) {
				panelExtras |= in.readInt() == ENCODING_PANEL_EXTRAS;
			}
			if (panelExtras) {
				byte[] rld = buildRld();
				out.write(new byte[] { (byte) MSG_DEVICE_LAYOUT, 0, 0, 0 });
				out.writeInt(rld.length);
				out.write(rld);
				out.write(new byte[] { (byte) MSG_ACTIVE_USER, (byte) (active ? 1 : 0) });
			}
		}

		void updateRequest() throws IOException {
			incremental = in.readUnsignedByte() != 0;
			// The requested rectangle is skipped and every update is the whole 480x272 screen,
			// whereas in RFB the request names the area the client wants updated.
			in.readFully(new byte[8]);
			pending = true;
			if (!incremental) {
				dirty = true;
			}
		}

		void keyEvent() throws Exception {
			boolean down = in.readUnsignedByte() != 0;
			in.readUnsignedShort();
			int keysym = in.readInt();
			System.out.println("KEY " + (down ? "down" : "up") + " 0x" + Integer.toHexString(keysym));
			if (!mayInput() || !down) {
				return;
			}
			// Each key paints a bar of its own colour at the bottom of the screen.
			fill(0, HEIGHT - 20, WIDTH, 20, (keysym * 40503) & 0xffffff);
		}

		void pointerEvent() throws Exception {
			int mask = in.readUnsignedByte();
			int x = in.readUnsignedShort(), y = in.readUnsignedShort();
			System.out.println("POINTER " + x + " " + y + " " + mask);
			if (mask != 0 && !mayInput()) {
				return;
			}
			pointerX = x;
			pointerY = y;
			dirty = true;
			if (mask != 0) {
				fill(Math.max(0, x - 3), Math.max(0, y - 3), 7, 7, 0xffffff);
				if (panelExtras && y < INPUT_FIELD_HEIGHT) {
					out.write(new byte[] { (byte) MSG_SHOW_KEYBOARD, 1 });
				}
			}
		}

		/** An inactive client's input is refused until it has write access. */
		boolean mayInput() throws Exception {
			if (active) {
				return true;
			}
			if (panelExtras && challenge == null) {
				challenge = new byte[16];
				new SecureRandom().nextBytes(challenge);
				out.write(MSG_WRITE_ACCESS_REQUIRED);
				out.write(challenge);
			}
			return false;
		}

		void writeAccessResponse() throws Exception {
			byte[] response = new byte[16];
			in.readFully(response);
			boolean granted = challenge != null && Arrays.equals(response, desResponse(panelPassword, challenge));
			challenge = null;
			active = granted;
			System.out.println("WRITE ACCESS " + (granted ? "granted" : "refused"));
			out.write(new byte[] { (byte) MSG_WRITE_ACCESS_RESULT, (byte) (granted ? 1 : 0) });
			if (granted) {
				out.write(new byte[] { (byte) MSG_ACTIVE_USER, 1 });
			}
		}

		void fill(int x, int y, int w, int h, int rgb) {
			for (int j = y; j < Math.min(HEIGHT, y + h); j++) {
				for (int i = x; i < Math.min(WIDTH, x + w); i++) {
					frame[j * WIDTH + i] = rgb;
				}
			}
			dirty = true;
		}

		/** The whole screen as Raw, and the pointer position where the client asked for it. */
		void sendUpdate() throws IOException {
			boolean pointer = panelExtras && pointerX >= 0;
			out.write(new byte[] { 0, 0 });
			out.writeShort(pointer ? 2 : 1);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(WIDTH);
			out.writeShort(HEIGHT);
			out.writeInt(0);
			ByteBuffer pixels = ByteBuffer.allocate(WIDTH * HEIGHT * bpp)
					.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			for (int rgb : frame) {
				int r = (rgb >> 16 & 0xff) * redMax / 255, g = (rgb >> 8 & 0xff) * greenMax / 255, b = (rgb & 0xff) * blueMax / 255;
				int v = r << redShift | g << greenShift | b << blueShift;
				if (bpp == 4) pixels.putInt(v);
				else if (bpp == 2) pixels.putShort((short) v);
				else pixels.put((byte) v);
			}
			out.write(pixels.array());
			if (pointer) {
				out.writeShort(pointerX);
				out.writeShort(pointerY);
				out.writeShort(0);
				out.writeShort(0);
				out.writeInt(ENCODING_POINTER_POS);
			}
			dirty = false;
			pending = false;
		}
	}

	/****************************** The device layout (RLD) ******************************/

	/** RLD: entries of a 4-byte id, a 4-byte length that counts these 8 bytes, and the data. */
	static byte[] buildRld() {
		ByteArrayOutputStream rld = new ByteArrayOutputStream();
		ByteBuffer scrn = le(40);
		scrn.putInt(0).putInt(0).putInt(DEVICE_WIDTH).putInt(DEVICE_HEIGHT);
		scrn.putInt(SCREEN_X).putInt(SCREEN_Y).putInt(SCREEN_X + WIDTH).putInt(SCREEN_Y + HEIGHT);
		scrn.put("PNL0".getBytes(StandardCharsets.US_ASCII)).putInt(KEYS);
		entry(rld, "SCRN", scrn.array());
		ByteBuffer btns = le(156 * KEYS);
		for (int k = 0; k < KEYS; k++) {
			int left = SCREEN_X + k * (KEY_WIDTH + 25);
			btns.put(("KEY" + (k + 1)).getBytes(StandardCharsets.US_ASCII));
			btns.putInt(left).putInt(KEY_TOP).putInt(left + KEY_WIDTH).putInt(KEY_TOP + KEY_HEIGHT);
			btns.putInt(0x70 + k); // VK_F1 ..
			byte[] label = Arrays.copyOf(("F" + (k + 1)).getBytes(StandardCharsets.US_ASCII), 132);
			btns.put(label);
		}
		entry(rld, "BTNS", btns.array());
		entry(rld, "PNL0", panelEmf());
		for (int k = 0; k < KEYS; k++) {
			entry(rld, "KEY" + (k + 1), keyWmf());
		}
		return rld.toByteArray();
	}

	static void entry(ByteArrayOutputStream rld, String id, byte[] data) {
		ByteBuffer head = le(8);
		head.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(8 + data.length);
		rld.writeBytes(head.array());
		rld.writeBytes(data);
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** EMF: the panel's body in grey-blue and a black screen frame, as two filled polygons. */
	static byte[] panelEmf() {
		ByteBuffer emf = le(88 + 2 * (24 + 28 + 16) + 8);
		emf.putInt(1).putInt(88); // EMR_HEADER
		emf.putInt(0).putInt(0).putInt(DEVICE_WIDTH).putInt(DEVICE_HEIGHT); // bounds
		emf.position(88);
		polygon(emf, 0x455a64, 0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
		polygon(emf, 0x000000, SCREEN_X - 4, SCREEN_Y - 4, SCREEN_X + WIDTH + 4, SCREEN_Y + HEIGHT + 4);
		emf.putInt(14).putInt(8); // EMR_EOF
		return emf.array();
	}

	/** EMR_CREATEBRUSHINDIRECT then EMR_POLYGON16 of a rectangle. */
	static void polygon(ByteBuffer emf, int rgb, int left, int top, int right, int bottom) {
		emf.putInt(0x27).putInt(24).putInt(1).putInt(0);
		emf.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0).putInt(0);
		emf.putInt(0x56).putInt(28 + 16).putInt(left).putInt(top).putInt(right).putInt(bottom).putInt(4);
		emf.putShort((short) left).putShort((short) top).putShort((short) right).putShort((short) top);
		emf.putShort((short) right).putShort((short) bottom).putShort((short) left).putShort((short) bottom);
	}

	/** WMF of a key: an amber brush and a rectangle over the whole key. */
	static byte[] keyWmf() {
		ByteBuffer wmf = le(22 + 18 + 14 + 14 + 6);
		wmf.putInt(0x9AC6CDD7).putShort((short) 0);
		wmf.putShort((short) 0).putShort((short) 0).putShort((short) KEY_WIDTH).putShort((short) KEY_HEIGHT);
		wmf.putShort((short) 1440).putInt(0).putShort((short) 0);
		wmf.position(22 + 18); // the standard header, skipped by readers of placeable files
		wmf.putInt(7).putShort((short) 0x02fc).putShort((short) 0); // META_CREATEBRUSHINDIRECT
		wmf.put((byte) 0xff).put((byte) 0xb3).put((byte) 0x00).put((byte) 0).putShort((short) 0);
		wmf.putInt(7).putShort((short) 0x041b); // META_RECTANGLE: bottom, right, top, left
		wmf.putShort((short) KEY_HEIGHT).putShort((short) KEY_WIDTH).putShort((short) 0).putShort((short) 0);
		wmf.putInt(3).putShort((short) 0); // META_EOF
		return wmf.array();
	}
}
