/*
 * Copies a device-sized ARGB int array into a reusable bitmap on every draw. Depending on the
 * layout flag, it paints either the whole device picture or just the framebuffer rectangle cut out
 * of it, then draws the cursor on top. The setters change only fields and call invalidateSelf, so
 * the actual drawing waits for the next draw call. The public framebuffer fields can be changed
 * from outside and are read at draw time.
 */
package com.siemens.smartclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws the connection's pixel array: the framebuffer alone, or the whole device picture with the
 * framebuffer inside it while the device layout is shown. The remote cursor is drawn on top.
 */
public class VncCanvasDrawable extends Drawable {

	/**
	 * Position of the framebuffer inside the device picture. The pixel array uses deviceWidth as
	 * its row stride.
	 */
	public int framebufferoffsetX;
	public int framebufferoffsetY;
	public int framebufferwidth;
	public int framebufferheight;

	/**
	 * The constructor keeps this array reference without copying it, so draw always reads the
	 * caller's current contents.
	 */
	private final int[] pixels;
	private final int deviceWidth;
	private final int deviceHeight;
	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint cursorPaint = new Paint();
	private boolean deviceLayout = false;
	private Bitmap cursor;
	private int mouseX, mouseY;

	/** Size of the square drawn as the normal cursor when no cursor bitmap is set. */
	private static final int CURSOR_SIZE = 10;

	public VncCanvasDrawable(int[] pixels, int framebufferWidth, int framebufferHeight,
			int deviceWidth, int deviceHeight, int framebufferOffsetX, int framebufferOffsetY) {
		this.pixels = pixels;
		this.framebufferwidth = framebufferWidth;
		this.framebufferheight = framebufferHeight;
		this.deviceWidth = deviceWidth;
		this.deviceHeight = deviceHeight;
		this.framebufferoffsetX = framebufferOffsetX;
		this.framebufferoffsetY = framebufferOffsetY;
		cursorPaint.setColor(0xff2196f3);
		// The bitmap is device-sized even without the device layout, so both branches of draw can
		// reuse it.
		bitmap = Bitmap.createBitmap(deviceWidth, deviceHeight, Bitmap.Config.ARGB_8888);
	}

	public void setDeviceLayout(boolean deviceLayout) {
		this.deviceLayout = deviceLayout;
		invalidateSelf();
	}

	/** null draws the normal cursor, a small square. */
	public void setCursor(Bitmap cursor) {
		this.cursor = cursor;
		invalidateSelf();
	}

	/** The position in framebuffer coordinates. */
	public void setMousePosition(int x, int y) {
		mouseX = x;
		mouseY = y;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		int originX = 0, originY = 0;
		if (deviceLayout) {
			// Copies the whole array with a stride of deviceWidth. The cursor is then drawn offset
			// by the framebuffer position.
			bitmap.setPixels(pixels, 0, deviceWidth, 0, 0, deviceWidth, deviceHeight);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			originX = framebufferoffsetX;
			originY = framebufferoffsetY;
		} else {
			// Index of the framebuffer's top-left pixel in the array. For example, offsets (40,
			// 20) with deviceWidth 800 give 20*800+40 = 16040. The stride of deviceWidth then
			// skips the device border on each row.
			int offset = framebufferoffsetY * deviceWidth + framebufferoffsetX;
			bitmap.setPixels(pixels, offset, deviceWidth, 0, 0, framebufferwidth, framebufferheight);
			canvas.save();
			// Only the top-left framebuffer area of the bitmap is rewritten. Clipping keeps out
			// whatever is left in the rest of the bitmap from earlier device-layout frames.
			canvas.clipRect(0, 0, framebufferwidth, framebufferheight);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			canvas.restore();
		}
		// mouseX and mouseY are in framebuffer coordinates. The origin shifts them only when the
		// framebuffer sits inside the device picture.
		int x = originX + mouseX, y = originY + mouseY;
		if (cursor != null) {
			canvas.drawBitmap(cursor, x, y, paint);
		} else {
			canvas.drawRect(x, y, x + CURSOR_SIZE, y + CURSOR_SIZE, cursorPaint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		// The intrinsic size follows the layout flag, so changing the flag changes the size that a
		// hosting view measures.
		return deviceLayout ? deviceWidth : framebufferwidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return deviceLayout ? deviceHeight : framebufferheight;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Always reports OPAQUE, whatever alpha was set.
		return PixelFormat.OPAQUE;
	}
}
