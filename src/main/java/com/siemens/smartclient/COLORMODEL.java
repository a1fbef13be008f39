/*
 * Each constant holds the values that pixelFormat() sends in SetPixelFormat. toArgb uses the same
 * shifts and maxima to turn received pixels back into colours, so decoding is right only while
 * these fields match what was sent.
 */
package com.siemens.smartclient;

/**
 * The colour formats a profile can ask the server for. Each one is an RFB true-colour pixel
 * format; pixels arrive little-endian and are decoded to ARGB.
 */
public enum COLORMODEL {
	C24bit(32, 24, 255, 255, 255, 16, 8, 0, "24-bit color (4 bpp)"),
	C16bit(16, 16, 31, 63, 31, 11, 5, 0, "16-bit color (2 bpp)"),
	C256(8, 8, 7, 7, 3, 0, 3, 6, "256 colors (1 bpp)"),
	C8(8, 3, 1, 1, 1, 2, 1, 0, "8 colors (1 bpp)");

	final int bitsPerPixel;
	final int depth;
	final int redMax, greenMax, blueMax;
	final int redShift, greenShift, blueShift;
	private final String label;

	COLORMODEL(int bitsPerPixel, int depth, int redMax, int greenMax, int blueMax,
			int redShift, int greenShift, int blueShift, String label) {
		this.bitsPerPixel = bitsPerPixel;
		this.depth = depth;
		this.redMax = redMax;
		this.greenMax = greenMax;
		this.blueMax = blueMax;
		this.redShift = redShift;
		this.greenShift = greenShift;
		this.blueShift = blueShift;
		this.label = label;
	}

	public String nameString() {
		return name();
	}

	public int bytesPerPixel() {
		return bitsPerPixel / 8;
	}

	/**
	 * The 16-byte PIXEL_FORMAT of SetPixelFormat: little-endian true colour.
	 */
	public byte[] pixelFormat() {
		// The big-endian flag (third byte) is 0 and the true-colour flag (fourth byte) is 1. The
		// maxima are written as 16-bit big-endian values, and the last three bytes are padding.
		return new byte[] { (byte) bitsPerPixel, (byte) depth, 0, 1,
				(byte) (redMax >> 8), (byte) redMax, (byte) (greenMax >> 8), (byte) greenMax,
				(byte) (blueMax >> 8), (byte) blueMax,
				(byte) redShift, (byte) greenShift, (byte) blueShift, 0, 0, 0 };
	}

	/**
	 * Decodes one pixel starting at buf[off] to an opaque ARGB colour.
	 */
	public int toArgb(byte[] buf, int off) {
		int v = 0;
		for (int i = bytesPerPixel() - 1; i >= 0; i--) {
			// Bytes are read from last to first, so the first byte ends up lowest: for C16bit the
			// bytes 0x1F, 0xF8 give 0xF81F.
			v = (v << 8) | (buf[off + i] & 0xff);
		}
		// Each channel is scaled to 0..255: in C16bit a red field of 16 gives 16 * 255 / 31 = 131.
		int r = ((v >> redShift) & redMax) * 255 / redMax;
		int g = ((v >> greenShift) & greenMax) * 255 / greenMax;
		int b = ((v >> blueShift) & blueMax) * 255 / blueMax;
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}

	@Override
	public String toString() {
		return label;
	}
}
