/*
 * Holds a screen image as a row-major int pixel array of deviceWidth by deviceHeight, optionally
 * seeded from a device layout bitmap, and fills rectangles into it with a paint colour. Drawing
 * needs initialize to have run: the two-size constructor leaves the buffer unallocated, and
 * dispose returns it to that state.
 */
package com.siemens.smartclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.Arrays;

class FullBufferBitmapData {

	static final int CAPACITY_MULTIPLIER = 7;

	Canvas memGraphics;

	int framebufferoffsetX;
	int framebufferoffsetY;
	int deviceWidth;
	int deviceHeight;
	int[] bitmapPixels;
	public boolean deviceLayoutVisible;
	boolean waitingForInput;
	boolean isInitialized = false;

	public static final Object NO_INPUT = "NO_INPUT";

	public FullBufferBitmapData(int fbWidth, int fbHeight) {
		deviceWidth = fbWidth;
		deviceHeight = fbHeight;

	}

	public FullBufferBitmapData(Bitmap deviceLayout, int fbWidth, int fbHeight,
			int fbOffsetX, int fbOffsetY) {

		initialize(deviceLayout, fbWidth, fbHeight, fbOffsetX, fbOffsetY);

	}

	public void initialize(Bitmap deviceLayout, int fbWidth, int fbHeight,
			int fbOffsetX, int fbOffsetY) {
		deviceWidth = fbWidth;
		deviceHeight = fbHeight;

		framebufferoffsetX = fbOffsetX;
		framebufferoffsetY = fbOffsetY;

		// The pixel at (x, y) lives at index x + y * deviceWidth, the same formula offset uses.
		bitmapPixels = new int[deviceWidth * deviceHeight];

		// Without a layout bitmap the buffer stays all zero.
		if (deviceLayout != null) {
			deviceLayout.getPixels(bitmapPixels, 0, deviceWidth, 0, 0,
					deviceWidth, deviceHeight);
		}

		Log.i("FBBM", "bitmapsize = (" + deviceWidth + "," + deviceHeight + ")");

		isInitialized = true;
	}

	synchronized void doneWaiting() {
		waitingForInput = false;

	}

	final void invalidateMousePosition() {
	}

	void copyRect(Rect src, Rect dest, Paint paint) {
		throw new RuntimeException("copyrect Not implemented");

	}

	/**
	 * Walks row by row from the start offset, stepping one full width per row. Example:
	 * deviceWidth 800, x 10, y 2 and no framebuffer offset start at 1610; a 4-wide rectangle
	 * writes 1610 to 1613, then steps 796 to reach 2410.
	 */
	void drawRect(int x, int y, int w, int h, Paint paint,
			boolean useFramebufferOffset) {

		int p = paint.getColor();

		int off = offset(x, y, useFramebufferOffset);

		// Rows wider than 10 pixels use Arrays.fill and narrower ones a plain loop; both write the
		// same pixels.
		if (w > 10) {
			for (int j = 0; j < h; j++) {
				Arrays.fill(bitmapPixels, off, off + w, p);
				off += deviceWidth;
			}

		} else {

			for (int j = 0; j < h; j++) {
				for (int k = 0; k < w; k++) {
					bitmapPixels[off++] = p;
				}
				off += deviceWidth - w;
			}
		}

	}

	/**
	 * With the flag set, the framebuffer offset shifts the point before it becomes an index.
	 */
	int offset(int x, int y, boolean useFramebufferOffset) {

		if (useFramebufferOffset) {
			x += framebufferoffsetX;
			y += framebufferoffsetY;
		}
		return x + y * deviceWidth;
	}

	void updateBitmap(int _x, int _y, int _w, int _h) {

	}

	/**
	 * Ignores the rectangle and reports only whether initialize has run.
	 */
	boolean validDraw(int _x, int _y, int _w, int _h) {

		return isInitialized;

	}

	/**
	 * After this, validDraw reports false and drawRect fails until initialize allocates the
	 * buffer again.
	 */
	void dispose() {
		isInitialized = false;
		memGraphics = null;
		bitmapPixels = null;
		System.gc();
	}
}
