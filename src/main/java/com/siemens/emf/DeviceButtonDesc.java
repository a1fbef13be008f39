/*
 * Parses one button entry straight out of a byte array at a given offset. The caller must make
 * sure that SIZE bytes are present from that offset, since nothing here checks the array's length.
 */
package com.siemens.emf;

import android.graphics.Rect;

import java.nio.charset.StandardCharsets;

/**
 * One key of a device layout, 156 bytes of the BTNS entry, little-endian:
 * <pre>
 *   0   4  id of the RLD entry that holds the key's WMF picture (ASCII)
 *   4  16  rectangle on the device picture: left, top, right, bottom (int32 each)
 *  20   4  Windows virtual-key code (int32)
 *  24 132  label, Latin-1, ended by the first NUL
 * </pre>
 */
public class DeviceButtonDesc {

	public static final int SIZE = 156;

	private final String mID;
	public Rect m_Rect;
	public int m_VKeyCode;
	public String m_Text;

	public DeviceButtonDesc(byte[] data, int offset) {
		mID = new String(data, offset, 4, StandardCharsets.US_ASCII);
		m_Rect = new Rect(readInt(data, offset + 4), readInt(data, offset + 8),
				readInt(data, offset + 12), readInt(data, offset + 16));
		m_VKeyCode = readInt(data, offset + 20);
		int end = offset + 24;
		// The label ends at the first NUL or, when there is none, at the end of the 132-byte
		// field.
		while (end < offset + SIZE && data[end] != 0) {
			end++;
		}
		m_Text = new String(data, offset + 24, end - offset - 24, StandardCharsets.ISO_8859_1);
	}

	public String getID() {
		return mID;
	}

	private static int readInt(byte[] data, int off) {
		// The top byte is not masked, so its sign fills the upper bits, which is what a signed
		// int32 needs.
		return (data[off] & 0xff) | (data[off + 1] & 0xff) << 8 | (data[off + 2] & 0xff) << 16 | data[off + 3] << 24;
	}
}
