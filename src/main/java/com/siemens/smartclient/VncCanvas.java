package com.siemens.smartclient;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/** Class for all Touch, Multi-Touch and Gesture actions on the framebuffer */
  public class VncCanvas extends ImageView {


	/**
	 * All pan and zoom state lives in matrix. Scale is read from MSCALE_X only, so X and Y are
	 * assumed to scale equally.
	 */
	static final String TAG = "VncCanvas";

  // Mode states for touch gestures
  private int mode;

  // Used for pan and zoom gestures
  Matrix matrix = new Matrix();

  // Used for pan and zoom gestures
  Matrix savedMatrix = new Matrix();

  // Used for pan and zoom gestures
  PointF startPosition = new PointF();

  /**
   * Midpoint of the previous two-finger event. Each two-finger move pans by the distance from it.
   */
  PointF lastPosition = new PointF();

  // Used for pan and zoom gestures
  PointF mid = new PointF();

  double oldDist = 1f;

  double newDist = 1f;

  // Movement between a down and a move before the move is sent as a drag
  private static int MINIMUM_PIXEL_MOVEMENT = 10;

  // GestureListener to process a single up
  private GestureDetector gestureDetector;

  // Object to process pinch to zoom scaling
  private ScaleGestureDetector mScaleGestureDetector;

  private WindowManager wm;
  private Display display;
  private VncCanvasActivity activity;
  Point size;
  private static int ANIMATION_DURATION = 250;
  private static int NONE = 0;
  private static int ZOOM = 2;

  /**
   * Intrinsic size of the drawable, read in onConfigurationChanged and updateDeviceLayout. Stays 0
   * until then.
   */
  private float wholeImageWidth = 0;
  private float wholeImageHeight = 0;

  /**
   * Scale at which the whole image fits the view above the bottom toolbar handle. Pinch zoom stops
   * at it and rescale animates back to it.
   */
  private float mMinScale = 1f; // Minimum scaling factor
  protected static final float ZOOM_SMOOTHING = 0.1f;

  /** Theoretical values of translation: */
  private float dx = 0f; // Movement on the X axis for mid
  private float dy = 0f; // Movement on the Y axis for mid

  // If Bounds are set: max pannable area when scaled
  private float boundLeft = 0;
  /**
   * These limit the matrix translation. boundLeft and boundTop are the largest allowed values,
   * boundRight and boundBottom the smallest.
   */
  private float boundRight = 0;
  private float boundTop = 0;
  private float boundBottom = 0;

  private float mScale = 1f;

  /** Used to make sure that while zooming we don't go out of bounds */
  private float mMaxTransY = 0f;
  private float mMaxTransX = 0f;


  private float mTransY = 0f;
  private float mTransX = 0f;

  /**
   * Created empty so isRunning can be asked before any scale animation has started.
   */
  private ValueAnimator animScale = ValueAnimator.ofFloat(0f, 0f);
  private ValueAnimator animX = ValueAnimator.ofFloat(0f, 0f);
  private ValueAnimator animY = ValueAnimator.ofFloat(0f, 0f);

  /**
   * Scratch buffer for Matrix.getValues. Several methods replace it with a new array.
   */
  private float[] matrixValues = new float[9];


  private boolean mReadOnlyMode = false;

  // Constructor
  public VncCanvas(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    gestureDetector = new GestureDetector(this.getContext(), new GestureListener(this));
    gestureDetector.setIsLongpressEnabled(false);
    wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    // No display is queried in the layout editor
    if (!this.isInEditMode())
      display = wm.getDefaultDisplay();


    size = new Point();

    // The view draws through this same matrix object. Later changes are pushed with
    // setImageMatrix.
    this.setImageMatrix(matrix);


    // Replaces the static default for all instances with half the system touch slop plus 5. For
    // example, a slop of 16 px gives 13 px.
    MINIMUM_PIXEL_MOVEMENT = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 2 + 5;

    mScaleGestureDetector = new ScaleGestureDetector(context, new SimpleOnScaleGestureListener() {
      // Reset in onScaleBegin, so this initial value never drives a gesture.
      private float originalScale = mScale;

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        matrix.getValues(matrixValues);
        mScale = matrixValues[Matrix.MSCALE_X];
        originalScale = mScale;

        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        matrix.getValues(matrixValues);
        mScale = matrixValues[Matrix.MSCALE_X];

        // check for positioning and bounds
        checkPositionAndScale();
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        activity.setTimeout();
        /**
         * Scale factors close to 1 are ignored
         */
        matrix.getValues(matrixValues);
        float currentScale = matrixValues[Matrix.MSCALE_X];
        // onScale always returns false, so the detector keeps accumulating. This factor is
        // therefore relative to the span at gesture start, not the previous event.
        float scalefactor = detector.getScaleFactor();

        // The fingers must change their spread by more than 10% before any zoom happens. This
        // keeps two-finger pans from zooming.
        if (scalefactor > 0.9f && scalefactor < 1.1f) {
          return false;
        }

        // prevent zooming how much we want
        if (originalScale * scalefactor > 6.0f) {
          scalefactor = 6.0f / originalScale;
        }

        if (originalScale * scalefactor < mMinScale) {
          scalefactor = mMinScale / originalScale;
        }

        // Scale relative to the scale at the start of the gesture
        scalefactor *= (originalScale / currentScale);

        matrix.postScale(scalefactor, scalefactor, detector.getFocusX(),
                detector.getFocusY());

        setImageMatrix(matrix);
        invalidate();
        refreshBounds();

        return false;
      }
    });
  }

  public VncCanvas(Context context) {
    this(context, null);
  }

  public VncCanvas(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Does nothing before a drawable is set. A 1080 x 1920 view with a 120 px handle and a 1280 x
   * 800 image gives min(0.844, 2.25) = 0.844.
   */
  public void onConfigurationChanged() {
    if (this.getDrawable() != null) {
      wholeImageWidth = this.getDrawable().getIntrinsicWidth();
      wholeImageHeight = this.getDrawable().getIntrinsicHeight();

      mMinScale = Math.min(this.getWidth() / wholeImageWidth,
              (this.getHeight() - activity.calculateBottomToolbarHandleSize()) / wholeImageHeight);

      this.refreshBounds();

      // The position check runs 200 ms later on the UI thread rather than now.
      postDelayed(new Runnable() {
        public void run() {
          checkPositionAndScale();
        }
      }, 200);
    }
  }

  /**
   * Only the first drawable is accepted. Later calls, null included, are ignored.
   */
  @Override
  public void setImageDrawable(Drawable d) {
    if (this.getDrawable() == null) {
      super.setImageDrawable(d);
    }
  }

  /**
   * Resets to fully zoomed out, because the intrinsic size is re-read after the layout switch.
   * Requires a VncCanvasDrawable.
   */
  public void updateDeviceLayout(boolean b) {
    if (this.getDrawable() != null) {
      ((VncCanvasDrawable) this.getDrawable()).setDeviceLayout(b);

      Log.d("SET", "setImageDrawable");


      wholeImageWidth = this.getDrawable().getIntrinsicWidth();
      wholeImageHeight = this.getDrawable().getIntrinsicHeight();


      mMinScale = mScale = Math.min(this.getWidth() / wholeImageWidth,
              (this.getHeight() - activity.calculateBottomToolbarHandleSize()) / wholeImageHeight);

      refreshBounds();
      checkPositionAndScale();
    }
    this.invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    activity.setTimeout();
    // Fed before the read-only checks, so pinch zoom still works in read-only mode.
    mScaleGestureDetector.onTouchEvent(event);

    // ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for any finger.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      // Down action triggers when screen FIRST INITIALLY starts
      // to detect first move
      case MotionEvent.ACTION_DOWN: {
        // Origin for the drag threshold below.
        startPosition.set(event.getX(), event.getY());

        // In read-only mode
        if (mReadOnlyMode){
          // Returning here skips the gesture detector, so no press reaches processPointerEvent.
          return true;
        }
        break;
      }

      // Triggers when sensor (finger) stops sensing
      case MotionEvent.ACTION_UP: {
        if (!mReadOnlyMode) {
          // check for bounds and scale
          checkPositionAndScale();
          // Send the release of the pointer when the last finger lifts, also after a pinch or
          // two-finger pan, whose first finger pressed it.
          MotionEvent e = MotionEvent.obtain(event);
          if (changeTouchCoordinatesToFullFrame(e)) {
            activity.processPointerEvent(e, false, false);
          }
          e.recycle();
        } else {
          return true;
        }
        break;
      }
      // Triggers when Finger/Mouse moves while pointer is down
      // OR when pinch to zoom is being performed
      case MotionEvent.ACTION_MOVE:

        // TWO FINGER PAN
        if (event.getPointerCount() == 2) {

          PointF newPoint = new PointF();
          midPoint(newPoint, event);

          // lastPosition was seeded at POINTER_DOWN, so the first move does not jump.
          dx = newPoint.x - lastPosition.x;
          dy = newPoint.y - lastPosition.y;

          // get the last point from inside the pinch zoom matrix
          // in order to make sure the one finger pan does not jump
          // after two finger zooming
          lastPosition.set(newPoint.x, newPoint.y);

          // These fields get the values from before this move's translation.
          matrix.getValues(matrixValues);
          mScale = matrixValues[Matrix.MSCALE_X];
          mTransX = matrixValues[Matrix.MTRANS_X];
          mTransY = matrixValues[Matrix.MTRANS_Y];

          matrix.postTranslate(dx, dy);
          setImageMatrix(matrix);
        }

        // ONE FINGER DRAG
        else {
          // After a two-finger gesture, startPosition holds their midpoint, so the threshold is
          // measured from there.
          if (!mReadOnlyMode) {
            // Movement of at least MINIMUM_PIXEL_MOVEMENT pixels is needed
            // before a drag is sent, so that single and double clicks work
            if (Math.abs(startPosition.x - event.getX()) <= MINIMUM_PIXEL_MOVEMENT
                    && Math.abs(startPosition.y - event.getY()) <= MINIMUM_PIXEL_MOVEMENT) {
              return true;
            }

            MotionEvent e = MotionEvent.obtain(event);
            if (changeTouchCoordinatesToFullFrame(e)) {
              activity.processPointerEvent(e, true, false);
            }
            e.recycle();
          } else {
            return true;
          }
        }
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // Runs again for each extra finger, reseeding both origins with the midpoint of pointers 0
        // and 1.
        midPoint(mid, event);
        startPosition.set(mid.x, mid.y);
        lastPosition.set(mid.x, mid.y);

        savedMatrix.set(matrix);
        break;
      case MotionEvent.ACTION_POINTER_UP:
        if (mode == ZOOM) {
          checkPositionAndScale();
        }
        mode = NONE;
        break;
    }

    // Gets the unconverted event. onDown and onSingleTapUp convert it themselves.
    gestureDetector.onTouchEvent(event);
    this.invalidate();

    // Always consumed, so the rest of the gesture keeps arriving here.
    return true;
  }


  /**
   * With a 1080 px wide view and a 1280 px image at scale 1, boundRight is -200, so X translation
   * ranges from -200 to 0. Top and bottom leave room for the toolbars.
   */
  public void refreshBounds() {

    matrix.getValues(matrixValues);
    mScale = matrixValues[Matrix.MSCALE_X];

    // begin with 0 for everything
    boundLeft = 0f;
    boundRight = (this.getWidth() - wholeImageWidth * mScale);
    boundTop = activity.calculateTopToolbarSize();
    boundBottom = (this.getHeight() - wholeImageHeight * mScale - activity.calculateBottomToolbarSize());

    // allow moving only for the size remaining so that the images is full frame
    if (mScale * wholeImageHeight >= this.getHeight() && mScale * wholeImageWidth >= this.getWidth())
      return;

    // split left and right bound evenly
    // split top and bottom bound evenly
    if (this.getWidth() / wholeImageWidth < this.getHeight() / wholeImageHeight) {
      // Reached unless the scaled image covers the view both ways. Here width limits the fit, so
      // both Y limits pin to the centring offset, which leaves out the bottom toolbar handle as
      // rescale does. For example, (1920 - 675) / 2 = 622.5 without a handle.
      mMaxTransY = (this.getHeight() - activity.calculateBottomToolbarHandleSize() - wholeImageHeight * mScale) / 2f;
      boundTop = mMaxTransY;
      boundBottom = mMaxTransY;

    } else {
      // Height limits the fit, so both X limits pin to the horizontal centring offset.
      mMaxTransX = (this.getWidth() - wholeImageWidth * mScale) / 2f;
      boundLeft = mMaxTransX;
      boundRight = mMaxTransX;
    }

  }

  /**
   * Zooms back out if below the fit scale. While a scale animation runs, only the position is
   * corrected.
   */
  public void checkPositionAndScale() {
    matrixValues = new float[9];
    matrix.getValues(matrixValues);
    mScale = matrixValues[Matrix.MSCALE_X];

    if (mScale < mMinScale && !animScale.isRunning()) {
      rescale();
    } else {
      checkPosition();
    }
  }

  /**
   * Each axis is animated back inside its limits independently. New animators replace the fields
   * but do not cancel earlier ones.
   */
  private void checkPosition() {
    // Check offset
    matrixValues = new float[9];
    matrix.getValues(matrixValues);
    mScale = matrixValues[Matrix.MSCALE_X];
    mTransX = matrixValues[Matrix.MTRANS_X];
    mTransY = matrixValues[Matrix.MTRANS_Y];

    refreshBounds();

    if (mTransX > boundLeft) {

      animX = ValueAnimator.ofFloat(mTransX, boundLeft);
      animX.setDuration(ANIMATION_DURATION);
      animX.addUpdateListener(new AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float newTransX = (Float) animation.getAnimatedValue();

          matrix.getValues(matrixValues);
          // Applies only the difference to the current translation. Scale and other movement are
          // kept, and X ends at the target.
          matrix.postTranslate(newTransX - matrixValues[Matrix.MTRANS_X], 0);
          setImageMatrix(matrix);
        }
      });
      animX.start();
    } else if (mTransX < boundRight) {

      animX = ValueAnimator.ofFloat(mTransX, boundRight);
      animX.setDuration(ANIMATION_DURATION);
      animX.addUpdateListener(new AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float newTransX = (Float) animation.getAnimatedValue();

          matrix.getValues(matrixValues);
          matrix.postTranslate(newTransX - matrixValues[Matrix.MTRANS_X], 0);
          setImageMatrix(matrix);
        }
      });
      animX.start();
    }
    if (mTransY > boundTop) {

      animY = ValueAnimator.ofFloat(mTransY, boundTop);
      animY.setDuration(ANIMATION_DURATION);
      animY.addUpdateListener(new AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float newTransY = (Float) animation.getAnimatedValue();

          matrix.getValues(matrixValues);
          matrix.postTranslate(0, newTransY - matrixValues[Matrix.MTRANS_Y]);
          setImageMatrix(matrix);
        }
      });
      animY.start();
    } else if (mTransY < boundBottom) {
      animY = ValueAnimator.ofFloat(mTransY, boundBottom);
      animY.setDuration(ANIMATION_DURATION);
      animY.addUpdateListener(new AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float newTransY = (Float) animation.getAnimatedValue();

          matrix.getValues(matrixValues);
          matrix.postTranslate(0, newTransY - matrixValues[Matrix.MTRANS_Y]);
          setImageMatrix(matrix);
        }
      });
      animY.start();
    }
  }

  /**
   * Animates scale to mMinScale about the view centre and translation to the centred position over
   * 250 ms.
   */
  public void rescale() {

    // Every time we scale back, we acquire this info:
    refreshBounds();

    // Centring offsets at the final scale. The vertical one leaves out the bottom toolbar handle,
    // matching mMinScale.
    mMaxTransX = (this.getWidth() - wholeImageWidth * mMinScale) / 2f;
    mMaxTransY = (this.getHeight() - activity.calculateBottomToolbarHandleSize() - wholeImageHeight * mMinScale) / 2f;

    matrixValues = new float[9];
    matrix.getValues(matrixValues);

    float originalTransX = matrixValues[Matrix.MTRANS_X];
    float originalTransY = matrixValues[Matrix.MTRANS_Y];

    animScale = ValueAnimator.ofFloat(mScale, mMinScale);
    animScale.setDuration(ANIMATION_DURATION);

    animScale.addUpdateListener(new AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {

        float newScale = (Float) animation.getAnimatedValue();

        // Applies only the ratio to the scale reached so far, then records it. For example, mScale
        // 0.6 and value 0.7 give a step of 1.167.
        float scale = newScale / mScale;
        matrix.postScale(scale, scale, VncCanvas.this.getWidth() / 2, VncCanvas.this.getHeight() / 2);
        VncCanvas.this.mScale *= scale;

        setImageMatrix(matrix);
      }
    });

    animScale.start();
    // Where mMinScale will be the default scale == zoom out image size

    animX = ValueAnimator.ofFloat(originalTransX, mMaxTransX);
    animX.setDuration(ANIMATION_DURATION);
    animX.addUpdateListener(new AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float newTransX = (Float) animation.getAnimatedValue();

        matrix.getValues(matrixValues);
        matrix.postTranslate(newTransX - matrixValues[Matrix.MTRANS_X], 0);
        setImageMatrix(matrix);

      }
    });
    animX.start();

    animY = ValueAnimator.ofFloat(originalTransY, mMaxTransY);
    animY.setDuration(ANIMATION_DURATION);
    animY.addUpdateListener(new AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float newTransY = (Float) animation.getAnimatedValue();

        matrix.getValues(matrixValues);
        matrix.postTranslate(0, newTransY - matrixValues[Matrix.MTRANS_Y]);
        setImageMatrix(matrix);
      }
    });
    animY.start();

  }

  /**
   * When two fingers are down touched down on the display it
   * calculates the middle point between the two points
   *
   * @param point
   * @param event
   */
  private void midPoint(PointF point, MotionEvent event) {
    // Uses pointers 0 and 1 only, so it needs at least two pointers.
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }

  /** Functions for debug */
  void printLog() {
    // Needs a drawable and a display. display is never set in edit mode.
    Drawable image = this.getDrawable();
    Rect scaledRect = image.getBounds();
    int intHeight = image.getIntrinsicHeight();
    int intWidth = image.getIntrinsicWidth();
    int scaledHeight = scaledRect.height();
    int scaledWidth = scaledRect.width();
    display.getSize(size);

    Log.v(TAG, String.format("displayHeight = %d, displayWidth = %d\n",
            size.y, size.x));
    Log.v(TAG, String.format("intrinsicHeight = %d, intrinsicWidth = %d\n",
            intHeight, intWidth));
    Log.v(TAG, String.format("scaledHeight = %d, scaledWidth = %d\n",
            scaledHeight, scaledWidth));

  }


  /**
   * Converts the touch coordinates of the event to framebuffer coordinates.
   * Returns false if the point lies outside the framebuffer in device layout mode.
   *
   * @param e
   */
  public boolean changeTouchCoordinatesToFullFrame(MotionEvent e) {
    // Rewrites e in place. Frame x = (x - transX) / scale, so x 300, transX -200 and scale 2 give
    // 250. Y also uses the X scale.
    matrixValues = new float[9];
    matrix.getValues(matrixValues);
    mScale = matrixValues[Matrix.MSCALE_X];
    mTransX = matrixValues[Matrix.MTRANS_X];
    mTransY = matrixValues[Matrix.MTRANS_Y];

    // Shifts by the view's top before inverting the matrix.
    e.offsetLocation(0, -getTop());
    float onFrameX = (e.getX() - mTransX) / mScale;
    float onFrameY = (e.getY() - mTransY) / mScale;
    // if we are in device layout mode, not only coordinates must be calculated, but also error checked
    if (activity.isDeviceLayoutEnabled()) {
      // Limits are inclusive. Outside them, e keeps drawable coordinates and false is returned.
      if (onFrameX < ((VncCanvasDrawable) this.getDrawable()).framebufferoffsetX || onFrameX > (((VncCanvasDrawable) this.getDrawable()).framebufferoffsetX + ((VncCanvasDrawable) this.getDrawable()).framebufferwidth) || onFrameY < ((VncCanvasDrawable) this.getDrawable()).framebufferoffsetY || onFrameY > (((VncCanvasDrawable) this.getDrawable()).framebufferoffsetY + ((VncCanvasDrawable) this.getDrawable()).framebufferheight)) {
        e.setLocation(onFrameX, onFrameY);
        return false;
      } else {
        // Coordinates become relative to the framebuffer's top-left corner.
        e.setLocation(onFrameX - ((VncCanvasDrawable) this.getDrawable()).framebufferoffsetX, onFrameY - ((VncCanvasDrawable) this.getDrawable()).framebufferoffsetY);
        return true;
      }

    }
    e.setLocation(onFrameX, onFrameY);
    return true;
  }

  /**
   * Must be called before touches, zoom or layout changes, which all use activity.
   */
  public void setActivity(VncCanvasActivity activity) {
    this.activity = activity;
  }

  public void verticalPan(int starty, int dy) {
    matrixValues = new float[9];
    matrix.getValues(matrixValues);

    float originalTransY = matrixValues[Matrix.MTRANS_Y];

    // Moves by dy relative to the current translation.
    animY = ValueAnimator.ofFloat(originalTransY, originalTransY + dy);
    animY.setDuration(ANIMATION_DURATION);
    animY.addUpdateListener(new AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float newTransY = (Float) animation.getAnimatedValue();

        matrix.getValues(matrixValues);
        matrix.postTranslate(0, newTransY - matrixValues[Matrix.MTRANS_Y]);
        setImageMatrix(matrix);
      }
    });
    animY.start();
  }

  public void setCursor(Bitmap bmCursor) {
    VncCanvasDrawable drawable = (VncCanvasDrawable) getDrawable();
    if (drawable != null) {
      drawable.setCursor(bmCursor);
    }
  }

  public void setMousePosition(int x, int y) {
    VncCanvasDrawable drawable = (VncCanvasDrawable) getDrawable();
    if (drawable != null) {
      drawable.setMousePosition(x, y);
    }
  }

  public void setReadOnlyMode(boolean mode) {
    this.mReadOnlyMode = mode;
  }

  /**
   * GestureListener for single click and general touch.
   * Single click is triggered by onSingleTapUp but only if
   * there was onDown before
   */
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    View v;

    GestureListener(View v) {
      this.v = v;
    }

    @Override
    public boolean onDown(MotionEvent e) {
      // Recorded before conversion, because the call below rewrites e.
      activity.setClickEventScreenPosition((int) e.getX(), (int) e.getY());
      boolean result = true;
      // In device layout mode, points outside the framebuffer go to handleExternalEvent, and true
      // is returned.
      if (VncCanvas.this.changeTouchCoordinatesToFullFrame(e))
        result = activity.processPointerEvent(e, true);
      else
        activity.handleExternalEvent(e);
      return result;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      boolean result = true;
      if (VncCanvas.this.changeTouchCoordinatesToFullFrame(e)) {
        result = activity.processPointerEvent(e, false);
      } else {
        activity.handleExternalEvent(e);
      }
      return result;
    }
  }
}
