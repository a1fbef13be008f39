package com.siemens.smartclient;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient_us_lite.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Implements OnSmartFunctionsListener so the RfbConnection created in initializeVncConnection can
 * call back into the activity, often from its network thread, which is why most callbacks hop to
 * the UI thread.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
/**
 * Activity showing the remote VNC screen together with its toolbars.
 *
 */
public class VncCanvasActivity extends Activity implements
        OnSmartFunctionsListener {

    /**
     * Shared by the margin animations in hideToolbar and showToolBar.
     */
    private static final long ANIMATION_DURATION = 150; // In milliseconds

    /**
     * True means the toolbar is expanded to 125dp and the top bar is visible; false leaves only a
     * 25dp handle. It starts true, so the first positionToolbar call lays out the expanded
     * toolbar.
     */
    private boolean mToolbarDisplayed = true;
    /* package */RfbConnection rfbConnection;
    /* package */VncCanvas vncCanvas;
    private FrameLayout mMainLayout;
    private LinearLayout mFakeActionBar;
    private ImageView mFakeBackButton;
    private Button mFakeButtonShowKey;
    private Button mFakeButtonReadOnly;
    private RelativeLayout mToolbarHolder;
    private LinearLayout mToolbar;
    /**
     * Top margins are measured from the top of mMainLayout. Min is the expanded position (height
     * minus 125dp) and max is the collapsed one (height minus 25dp); e.g. a 1000px layout at
     * density 2 gives 750 and 950.
     */
    protected int mCurrentMarginTop;
    protected int mMinMarginTop;
    protected int mMaxMarginTop;
    /**
     * Cached height of mMainLayout, filled in by the pre-draw listener. onRestart sets it to 0 so
     * that the next draw counts as a change and repositions the toolbar.
     */
    private int mDisplayHeight;
    /**
     * Progress dialog shown while connecting; it is dismissed on success, on failure or when
     * cancelled with back.
     */
    private ProgressDialog pd;
    private Handler h;    // used to communicate with the main GUI thread
    private static final String TAG = "VncCanvasActivity";
    boolean keyboardStatus = false;    // False is hidden, True it's visible
    /**
     * Replayed into the canvas by onConnectionCompleted once the drawable exists.
     */
    private int startClickX; // remember the mouse position between to on resume of the activity
    private int startClickY;
    /**
     * When false, disconnect() blanks the stored password before writing the record back.
     */
    private boolean mSavePassword = false;
    /**
     * Y coordinate handed back to verticalPan when the keyboard closes, so the automatic pan is
     * undone.
     */
    private int pointOfPan;
    /**
     * Holds only the timeout and disconnect runnables, so the removeCallbacks calls on it cancel
     * every pending timer without touching UI posts on h.
     */
    private Handler mHandler;

    VncDatabase database;
    EncryptedConnectionBean mconnection;
    Resources resources;

    private GestureDetector mToolbarGestureDetector;

    private ViewTreeObserver mTreeObserver;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    InputMethodManager keyboard;

    /**
     * autopanned is set when showKeyboard panned the canvas up; keyboardSize is measured once per
     * configuration and reset to 0 by onConfigurationChanged.
     */
    private boolean autopanned = false;
    private int keyboardSize = 0;

    /**
     * Set through setClickEventScreenPosition; showKeyboard compares lastClickY with the shrunken
     * canvas height to decide whether to pan.
     */
    private int lastClickX, lastClickY;

    /**
     * Lets the anonymous listeners and runnables reach the activity as a Context.
     */
    private final Context context = this;

    /**
     * Remembered so that onConnectionCompleted can apply it again once the drawable is created.
     */
    private boolean activeUser = false;

    /**
     * Both bitmaps are decoded once in onCreate as ARGB_8888; cursorNoInput is the cursor shown
     * while the user is not active.
     */
    Bitmap cursorNormal;
    Bitmap cursorNoInput;

    /**
     * Idle time before the warning dialog, in ms; the default of 600000 (10 min) is replaced by
     * the stored preference in onCreate.
     */
    private long timeToTimeOut = 1000 * 60 * 10;
    /**
     * Length of the countdown in the warning dialog: 60000 ms, shown as "60 s".
     */
    private final long timeToDisconnect = 1000 * 60 * 1;
    /**
     * Lite timers count from the first setTimeout call and are never rescheduled: warning after
     * 60000 ms, forced disconnect after 120000 ms.
     */
    private final long timeToTimeOutLiteMessage = 1000 * 60 * 1;
    private final long timeToTimeOutLiteDisconnect = 1000 * 60 * 2;
    private boolean mLiteVersion;
    /**
     * Guards the lite timers so they are posted only once per activity.
     */
    private boolean mTimeOutSet;

    /**
     * Key taken from the intent; it decrypts the connection bean and is handed out through
     * getEncryptionKey.
     */
    private byte[] mEncryptionKey = null;
    /**
     * When non-empty and the session is kept in the background, onRestart asks for this password
     * again.
     */
    private String mAppPassword = null;
    /**
     * Set when the user confirms the disconnect or declines a certificate; onConnectionClosed
     * reads it to decide the auto-disconnect flag.
     */
    private boolean mIsConnManuallyDisconnected = false;

    private boolean mViewOnlyMode;
    private boolean mdeviceLayoutEnabled;
    /**
     * When true, onStop keeps the connection open and onRestart asks for the app password instead.
     */
    private boolean backgroundAsForeground;

    /**
     * Non-null while the login dialog is open, which stops onRestart from stacking a second one.
     */
    private AlertDialog mLoginDialog = null;

    /**
     * Setup order matters: the connection bean must exist before the views are filled from it, and
     * initializeVncConnection must run before the showKeyboard call, which dereferences
     * rfbConnection.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Setup timeout
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Value is in milliseconds, the unit Handler.postDelayed expects.
        timeToTimeOut = settings.getInt(SmartClient.FOREGROUND_IDLE_TIMEOUT, 1000 * 60 * 10);
        backgroundAsForeground = settings.getBoolean(SmartClient.BACKGROUND_AS_FOREGROUND, false);

        mTimeOutSet = false;
        // getIdentifier returns 0 when the package has no bool resource named "liteversion", so
        // the mere existence of that resource turns on lite mode, whatever its value.
        mLiteVersion = getResources().getIdentifier("liteversion", "bool", getPackageName()) != 0;
        // Keeps the display awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        h = new Handler();
        mHandler = new Handler();
        database = new VncDatabase(this);

        Intent i = getIntent();
        mEncryptionKey = i.getByteArrayExtra(VncConstants.encryptionKey);
        mAppPassword = i.getStringExtra(VncConstants.appPASSWORD);
        Bundle extras = i.getExtras();
        if (extras != null) {
            ContentValues cv = extras.getParcelable(VncConstants.CONNECTION);
            if (cv != null) {
                // The bean is built from the key and the IV stored in the ContentValues, then
                // filled by copyFrom.
                mconnection = new EncryptedConnectionBean(mEncryptionKey, cv.getAsByteArray(EncryptedConnectionBean.COLUMN_IV));
                mconnection.copyFrom(cv);
                mSavePassword = extras.getBoolean(VncConstants.savePASSWORD);
            }
        }

        // In case no port is specified we suppose the default VNC port.
        if (mconnection.getPort() == 0)
            mconnection.setPort(5900);

        // Extract port value from the address field eventually removing port from address.
        String host = mconnection.getAddress();
        if (host != null && host.indexOf(':') > -1) {
            String p = host.substring(host.indexOf(':') + 1);
            try {
                mconnection.setPort(Integer.parseInt(p));
            } catch (Exception e) {
            }
            mconnection.setAddress(host.substring(0, host.indexOf(':')));
        }

        // Toggle states start from the saved connection and are written back to the bean whenever
        // the user flips them.
        mdeviceLayoutEnabled = mconnection.getDeviceLayout();
        mViewOnlyMode = mconnection.getViewOnly();

        setContentView(R.layout.canvas);
        mMainLayout = (FrameLayout) findViewById(R.id.mainLayout);
        mFakeActionBar = (LinearLayout) findViewById(R.id.fakeActionBar);
        // Both toggles are ToggleButtons stored as Button; updateToggleButton casts them back.
        mFakeButtonShowKey = (ToggleButton) findViewById(R.id.fakeButtonShowKey);
        mFakeButtonReadOnly = (ToggleButton) findViewById(R.id.fakeButtonReadOnly);
        mFakeBackButton = (ImageView) findViewById(R.id.fakeBackButton);
        mToolbarHolder = (RelativeLayout) findViewById(R.id.toolbarHolder);
        mToolbar = (LinearLayout) findViewById(R.id.bottomToolbar);
        vncCanvas = (VncCanvas) findViewById(R.id.vnc_canvas);

        // Focus on the canvas makes it the target of key events and of the soft keyboard.
        vncCanvas.setFocusable(true);
        vncCanvas.setFocusableInTouchMode(true);

        vncCanvas.setActivity(this);

        resources = getResources();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        cursorNoInput = BitmapFactory.decodeResource(getResources(),R.drawable.ic_no_input,options);

        cursorNormal = BitmapFactory.decodeResource(getResources(),R.drawable.ic_cursor_square,options);

        TextView fakeConnectionText = (TextView) mFakeActionBar.findViewById(R.id.fakeName);
        fakeConnectionText.setText(mconnection.getAddress()); 

        TextView fakeActionBarName = (TextView) mFakeActionBar.findViewById(R.id.fakeActionBarName);
        fakeActionBarName.setText(mconnection.getNickname());

        // Consuming every touch stops taps on the top bar from reaching the canvas underneath.
        mFakeActionBar.setOnTouchListener(new View.OnTouchListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }            
        });

        mTreeObserver = mMainLayout.getViewTreeObserver();
        // Fires before each draw until it removes itself. Once mMainLayout's height differs from
        // the cached value, it stores the new height, tells the canvas, unregisters and
        // repositions the toolbar. Returning true lets the frame draw; while the height is
        // unchanged it stays registered.
        mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Log.d("Predraw", mMainLayout.getHeight() + " ==== " + mDisplayHeight);
                if (mDisplayHeight != mMainLayout.getHeight()) {
                    mDisplayHeight = mMainLayout.getHeight();
                    vncCanvas.onConfigurationChanged();
                    // A ViewTreeObserver can stop being alive, and calls on a dead one throw, so a
                    // fresh observer is fetched from the layout.
                    if (mTreeObserver.isAlive()) {
                        mTreeObserver.removeOnPreDrawListener(mPreDrawListener);
                    } else {
                        mTreeObserver = mMainLayout.getViewTreeObserver();
                        mTreeObserver.removeOnPreDrawListener(mPreDrawListener);
                    }
                    positionToolbar();
                }
                return true;
            }
        };

        mTreeObserver = mMainLayout.getViewTreeObserver();
        // Registered by showKeyboard after the keyboard opens and removed on its first call, so it
        // runs once. When keyboardStatus is set it treats that layout pass as the keyboard
        // closing: it undoes the pan, restores the toolbar and frees the orientation.
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener only exists from API 16 on,
                // older versions use the deprecated removeGlobalOnLayoutListener
                if (mTreeObserver.isAlive()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mTreeObserver.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                    } else {
                        mTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                    }
                } else {
                    mTreeObserver = mMainLayout.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mTreeObserver.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                    } else {
                        mTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                    }
                }
                Log.w("globalLayout", "global");
                if (keyboardStatus) {
                    keyboardStatus = false;
                    if (autopanned) {
                        autopanned = false;
                        // Panning at pointOfPan by +keyboardSize reverses the -keyboardSize pan
                        // done in showKeyboard.
                        h.post(new Runnable() {
                            public void run() {
                                vncCanvas.verticalPan(pointOfPan, keyboardSize);
                            }
                        });
                    }
                    positionToolbar();
                    mToolbar.setVisibility(View.VISIBLE);
                    // Preference 0 means no fixed orientation, so the lock set by showKeyboard is
                    // released.
                    if (mOrientationPreferences == 0L){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }
        };

        mFakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertBeforeDisconnect();
            }
        });

        // In lite mode an alert replaces the toggle. Otherwise device layout is flipped on the
        // canvas and in the bean (saved on disconnect), and the toolbar collapses without
        // rescaling.
        mFakeButtonShowKey.setOnClickListener(new View.OnClickListener() {
            @Override            
            public void onClick(View v) {

                if (mLiteVersion)
                    Utils.liteVersionAlert(context, R.string.alert_on_lite_version_keylayout).show();
                else {
                    mdeviceLayoutEnabled = !mdeviceLayoutEnabled;
                    updateToggleButton(v, mdeviceLayoutEnabled);
                    vncCanvas.updateDeviceLayout(mdeviceLayoutEnabled);
                    mconnection.setDeviceLayout(mdeviceLayoutEnabled);
                    hideToolbar(false);
                }
            }
        });

        // Read-only mode is flipped both on the canvas and in the bean, so it is saved with the
        // connection.
        mFakeButtonReadOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewOnlyMode = !mViewOnlyMode;
                updateToggleButton(v, mViewOnlyMode);
                vncCanvas.setReadOnlyMode(mViewOnlyMode);
                mconnection.setViewOnly(mViewOnlyMode);
            }
        });

        updateToggleButton(mFakeButtonShowKey, mdeviceLayoutEnabled);
        updateToggleButton(mFakeButtonReadOnly, mViewOnlyMode);

        // A fling moving down the screen (start y below end y) collapses the toolbar; any other
        // fling expands it.
        mToolbarGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1.getY() < e2.getY()) {
                    hideToolbar(true);
                } else {
                    showToolBar();
                }
                return true;
            }
        });

        // Lets the user drag the toolbar by its top margin between the expanded and collapsed
        // positions.
        mToolbarHolder.setOnTouchListener(new View.OnTouchListener() {
            private final PointF startPosition = new PointF();

            @Override
            public boolean onTouch(View v, MotionEvent event) {

               // A fling is handled entirely by the gesture detector, so drag handling is skipped.
               if (mToolbarGestureDetector.onTouchEvent(event)) {
                   return true;
               }

               switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Keep starting position
                        startPosition.set(event.getX(), event.getY());
                        // A press is accepted only in the bottom 125dp when expanded or the bottom
                        // 25dp when collapsed. Returning false on ACTION_DOWN gives up the rest of
                        // that gesture, so the touch can reach other views. Example: 1000px height
                        // at density 2 accepts y from 750 when expanded.
                        if (mToolbarDisplayed) {
                            if (startPosition.y < (mDisplayHeight - Utils.convertDpToPixel(125f, resources)))
                                return false;
                        } else {
                            if (startPosition.y < (mDisplayHeight - Utils.convertDpToPixel(25f, resources)))
                                return false;
                        }

                        // The drag bounds are recalculated on each press, so they follow the
                        // current mDisplayHeight.
                        MarginLayoutParams params = (MarginLayoutParams) mToolbar.getLayoutParams();
                        mCurrentMarginTop = params.topMargin;
                        mMinMarginTop = mDisplayHeight - Utils.convertDpToPixel(125f, resources);
                        mMaxMarginTop = mDisplayHeight - Utils.convertDpToPixel(25f, resources);

                        return true;
                    // On release the toolbar snaps by how many pixels are left between its top and
                    // the bottom: above 100 expands it. Example: height 1000, margin 880 leaves
                    // 120, so showToolBar runs.
                    case MotionEvent.ACTION_UP:
                        params = (MarginLayoutParams) mToolbar.getLayoutParams();
                        mCurrentMarginTop = params.topMargin;
                        if (mDisplayHeight - mCurrentMarginTop > 100) {
                            showToolBar();
                        } else {
                            // Collapse the toolbar and readjust the scaled desktop
                            hideToolbar(true);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // New margin = margin at press + drag distance, clamped to [mMinMarginTop,
                        // mMaxMarginTop]. Example: 950 dragged by -80 gives 870, inside [750,
                        // 950]; compound assignment truncates the float.
                        float diffY = event.getY() - startPosition.y;

                        int marginTop = mCurrentMarginTop;
                        marginTop += diffY;

                        if (mToolbarDisplayed) {
                            marginTop = Math.max(Math.min(marginTop, mMaxMarginTop), mMinMarginTop);
                            params = (MarginLayoutParams) mToolbar.getLayoutParams();
                            params.setMargins(0, marginTop, 0, 0);
                            mToolbar.setLayoutParams(params);
                        } else {
                            marginTop = Math.max(Math.min(marginTop, mMaxMarginTop), mMinMarginTop);
                            params = (MarginLayoutParams) mToolbar.getLayoutParams();
                            params.setMargins(0, marginTop, 0, 0);
                            mToolbar.setLayoutParams(params);
                        }
                        return true;
                }
                return true;
            }
        });

        /*
            Rotate the screen if it's not matching the rotation in which the activity was requested
            Otherwise the screen will stay black
         */
        mOrientationPreferences = mconnection.getOrientationPreferences();

        // Preference 2 asks for portrait and 1 for landscape. When the screen doesn't match, only
        // a rotation is requested here; the pre-draw listener is then added by
        // onConfigurationChanged or by onCreate running again in the right orientation.
        if(mOrientationPreferences == 2L &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if(mOrientationPreferences == 1L &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mTreeObserver.addOnPreDrawListener(mPreDrawListener);
        }

        // Both the toolbar disconnect button and the back button go through the confirmation
        // dialog.
        Button b = (Button) findViewById(R.id.buttonDisconnect);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    alertBeforeDisconnect();
            }
        });

        b = (Button) findViewById(R.id.buttonScreenshot);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                publicScreenshot();
                hideToolbar(true);
            }
        });

        // Starts the connection thread and creates rfbConnection, which the next statements rely
        // on.
        initializeVncConnection();

        keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // We hide the soft keyboard
        rfbConnection.smartFuncListener.showKeyboard(false);        
        // Position toolbar
        positionToolbar();
        // Lets the delayed auto-collapse in onConnectionCompleted run unless hideToolbar has run
        // first.
        userHasInteractedWithToolbar = false;

        // Starts the idle timer for the session.
        setTimeout();
    }

    /**
     * Checks the button and colors its parent FrameLayout when status is true, and clears both
     * otherwise; the view must be a ToggleButton whose parent is a FrameLayout, or the casts
     * throw.
     */
    private void updateToggleButton (View v, boolean status){
        ToggleButton tb = (ToggleButton) v;
        FrameLayout f = (FrameLayout) v.getParent();
        if (status) {
            tb.setChecked(true);
            f.setBackgroundColor(Color.parseColor("#0F54BA"));
        } else {
            tb.setChecked(false);
            f.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Creates the connection, shows a cancelable progress dialog and runs connect, protocol init
     * and the protocol loop on a new thread. The color model name stored in the bean must match a
     * COLORMODEL constant, or valueOf throws.
     */
    void initializeVncConnection() {
        rfbConnection = new RfbConnection();
        rfbConnection.setOnSmartFunctionsListener(this);
        rfbConnection.setPendingColorModel(COLORMODEL.valueOf(mconnection.getColorModel()));

        final Activity activity = this;
        pd = ProgressDialog.show(vncCanvas.getContext(),
                getResources().getString(R.string.progress_dialog_title),
                getResources().getString(R.string.progress_dialog_initial_message),
                true, true, new DialogInterface.OnCancelListener() {
                    // Cancelling with back closes the connection, then a non-cancelable dialog
                    // finishes the activity on acknowledgement.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        rfbConnection.closeConnection();
                        h.post(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("Error");
                                builder.setMessage(Html.fromHtml("VNC mconnection aborted!"));
                                builder.setCancelable(false);
                                builder.setPositiveButton("Acknowledged", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                });

        // Only the back key cancels the progress dialog
        pd.setCanceledOnTouchOutside(false);

        // The three protocol calls run in order on this thread; the first one that throws skips
        // the rest and lands in the catch.
        Thread t = new Thread() {
            public void run() {
                try {
                    // Passes an empty string as the third argument along with the stored password.
                    rfbConnection.connectAndAuthenticate(mconnection.getAddress(),
                            mconnection.getPort(),
                            "",
                            mconnection.getPassword());
                    rfbConnection.doProtocolInitialisation();

                    // Progress text changes once initialisation succeeds, before the normal
                    // protocol phase starts.
                    h.post(new Runnable() {
                        public void run() {
                            pd.setMessage(getResources().getString(R.string.waiting_for_device_layout));
                        }
                    });

                    rfbConnection.processNormalProtocol();
                } catch (final Throwable e) {
                    // Errors are reported only while the connection is still meant to be kept;
                    // otherwise the throwable is dropped. All four timers are cancelled so no
                    // timeout dialog opens over the error.
                    if ((rfbConnection != null) && rfbConnection.getMaintainConnection()) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();

                        if (pd.isShowing()) {
                            pd.dismiss();
                        }

                        mHandler.removeCallbacks(timeoutRunnable);
                        mHandler.removeCallbacks(disconnectRunnable);
                        mHandler.removeCallbacks(timeoutRunnableLiteMessage);
                        mHandler.removeCallbacks(timeoutRunnableLiteDisconnect);

                        // Exact message match for the lite SSL case: the alert's dismissal
                        // finishes the activity.
                        if ("ssl_not_supported_in_lite_version".equals(e.getMessage()))
                            h.post(new Runnable() {
                                public void run() {
                                    AlertDialog alert = Utils.liteVersionAlert(activity, R.string.ssl_lite_not_supported);
                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    });
                                    alert.show();
                                }
                            });
                        else if (!(e instanceof OutOfMemoryError)) {
                            String errorMessage = e.getMessage();

                            // Mapping in order: null becomes the generic failure text, a message
                            // containing "SSL" the refused text, one containing "EHOSTUNREACH" the
                            // unreachable text, and anything else is shown as is. A message with
                            // both markers gets the SSL text.
                            if (errorMessage == null) {
                                errorMessage = getResources().getString(R.string.connection_failed);
                            } else if (errorMessage.contains("SSL")) {
                                errorMessage = getResources().getString(R.string.connection_ssl_refused);
                            } else if (errorMessage.contains("EHOSTUNREACH")) {
                                errorMessage = getResources().getString(R.string.connection_server_not_reachable);
                            }

                            final String messageToShow = errorMessage;
                            h.post(new Runnable() {
                                public void run() {
                                    // A pending certificate dialog is closed first so only the
                                    // fatal message remains.
                                    if (certificateDialog != null) {
                                        certificateDialog.dismiss();
                                        certificateDialog = null;
                                    }
                                    Utils.showFatalErrorMessage(activity, messageToShow);
                                }
                            });
                        }
                    }
                }
            }
        };
        t.start();
    }

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    /**
     * 0 leaves orientation free, 1 keeps landscape and 2 portrait, as read in onCreate,
     * showKeyboard and onConfigurationChanged.
     */
    public long mOrientationPreferences;
    /**
     * Read by the delayed hideAndroidKeyboard; showKeyboard(true) clears it so a pending hide does
     * nothing.
     */
    protected boolean mustHideKeyboard = false;
    /**
     * Animates the top margin to the collapsed position and hides the top bar. State changes at
     * once rather than at the end of the animation, so the following rescale already sees the
     * collapsed toolbar. It also marks the toolbar as touched, which stops the auto-collapse.
     */
    protected void hideToolbar(boolean rescale) {
        Log.d("hide toolbar", "Hide : " + rescale);
        userHasInteractedWithToolbar = true;


        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
        mCurrentMarginTop = params.topMargin;

        // Example: 1000px height at density 2 animates from the current margin to 950.
        ValueAnimator animY = ValueAnimator.ofInt(mCurrentMarginTop,mDisplayHeight - Utils.convertDpToPixel(25.0f, resources) /* pixels. */);
        animY.setDuration(ANIMATION_DURATION);
        animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator was built with ofInt, so the boxed value unboxes to int.
                int value = (int) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
                params.setMargins(0,value,0,0);
                mToolbar.setLayoutParams(params);
            }

        });
        animY.start();
        mToolbarDisplayed = false;
        mFakeActionBar.setVisibility(View.GONE);
        if (rescale)
            vncCanvas.checkPositionAndScale();
    }

    public LinearLayout getFakeActionBar() {
        return mFakeActionBar;
    }

    public boolean isToolbarDisplayed(){
        return mToolbarDisplayed;
    }

    /**
     * Animates the margin to the expanded position and shows the top bar. If the keyboard is open
     * it is hidden first and the expansion waits 450 ms, longer than the 200 ms hide delay, so the
     * keyboard goes before the toolbar grows.
     */
    protected void showToolBar(){
        Log.d("show toolbar", "Show ");

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mToolbar.getLayoutParams();
        mCurrentMarginTop = params.topMargin;

        final ValueAnimator animY = ValueAnimator.ofInt(mCurrentMarginTop,mDisplayHeight - Utils.convertDpToPixel(125.0f,resources) /* pixels. */);
        animY.setDuration(ANIMATION_DURATION);

        animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mToolbar.getLayoutParams();
                params.setMargins(0,value,0,0);
                mToolbar.setLayoutParams(params);
            }
        });

        if (keyboardStatus) {
            showKeyboard(false);
            h.postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void run() {
                    animY.start();
                    mToolbarDisplayed = true;
                    mFakeActionBar.setVisibility(View.VISIBLE);
                    // Bounds are refreshed after mToolbarDisplayed is set, so the canvas sees the
                    // expanded toolbar.
                    vncCanvas.refreshBounds();
                }
            }, 450);
        } else {
            animY.start();
            mToolbarDisplayed = true;
            mFakeActionBar.setVisibility(View.VISIBLE);
            vncCanvas.refreshBounds();
        }
    }

    /**
     * Repaints stop while not visible; the session is closed unless background mode is on.
     */
    @Override
    protected void onStop() {
        rfbConnection.disableRepaints();
        if (! backgroundAsForeground) {
            disconnect();
        }
        super.onStop();
    }

    /**
     * Resets mDisplayHeight and adds the pre-draw listener again so the toolbar is repositioned on
     * the next draw; in background mode it asks again for a non-empty app password.
     */
    @Override
    protected void onRestart() {
        rfbConnection.enableRepaints();
        super.onRestart();
        mDisplayHeight = 0;
        if (mTreeObserver.isAlive()) {
            mTreeObserver.addOnPreDrawListener(mPreDrawListener);
        } else {
            mTreeObserver = mMainLayout.getViewTreeObserver();
            mTreeObserver.addOnPreDrawListener(mPreDrawListener);
        }

        if (backgroundAsForeground) {
            // check password
            if (mAppPassword.compareTo("") != 0 && mLoginDialog == null){
                openLoginPasswordDialog(this.context);
            }
        }
    }

    /**
     * Builds a non-cancelable password dialog; it closes only when EncryptionSeed.getEncryptionKey
     * returns non-null for the typed text, and a null result shows a toast and keeps it open.
     */
    public void openLoginPasswordDialog(final Context context){
        TextView label = new TextView(context);
        label.setText(R.string.authentication_password);
        label.setPadding(10,10,10,10);
        label.setGravity(Gravity.LEFT);
        label.setTextSize(20);
        
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        TextView title = new TextView(context);
        title.setText(R.string.login_password);
        title.setPadding(10,10,10,10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);

        ScrollView sv = new ScrollView(context);
        LinearLayout lilay = new LinearLayout(context);
        sv.addView(lilay);
        lilay.setOrientation(LinearLayout.VERTICAL);
        lilay.addView (label);
        lilay.addView (input);

        // Build the alert dialog
        mLoginDialog = new AlertDialog.Builder(context)
        .setCustomTitle(title)
        .setView(sv)
        .setCancelable(false)
        .setPositiveButton(R.string.login_password, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Left empty: the click is handled by the listener attached in onShow,
                // so the dialog stays open on a wrong password
            }
        })
        .create();
        mLoginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface theDialog) {
                mLoginDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {         
                        byte[] encryptionKey = EncryptionSeed.getEncryptionKey(input.getText().toString(), context);
                        if (encryptionKey == null){
                            Utils.openToast(context.getString(R.string.wrong_password), context);
                        } else {
                            // Cleared before dismissing so that a later onRestart may open the
                            // dialog again.
                            mLoginDialog = null;
                            theDialog.dismiss();  
                        }
                    }
                });
            }
        });
        mLoginDialog.show();        
    }

    /**
     * Closes the database, detaches the canvas and drops the connection and canvas references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
        mMainLayout.removeView(vncCanvas);
        rfbConnection = null;
        vncCanvas = null;
    }

    /**
     * Cancels all four timers. Without a drawable the connection is only closed. Otherwise the
     * framebuffer is drawn into a bitmap and scaled to fit a 400dp square with its aspect kept,
     * saved as a JPEG, and the bean is updated before the connection closes.
     */
    public void disconnect() {

        mHandler.removeCallbacks(timeoutRunnable);
        mHandler.removeCallbacks(disconnectRunnable);
        mHandler.removeCallbacks(timeoutRunnableLiteDisconnect);
        mHandler.removeCallbacks(timeoutRunnableLiteMessage);
        // Add screenshot to the thumbnail:
        // get the vncCanvas image
        Drawable drawable = vncCanvas.getDrawable();
        if (drawable == null) {
            rfbConnection.closeConnection();
        } else {
            Bitmap vncBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(vncBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            // Example: 1920x1080 at density 2 gives an 800px box, scale min(800/1920, 800/1080) =
            // 0.4167, so the thumbnail is 800x450.
            float scale = Math.min((float) Utils.convertDpToPixel(400f, resources) / drawable.getIntrinsicWidth(),
                    (float) Utils.convertDpToPixel(400f, resources) / drawable.getIntrinsicHeight()
            );

            Bitmap b = Bitmap.createScaledBitmap(vncBitmap, (int) (drawable.getIntrinsicWidth() * scale), (int) (drawable.getIntrinsicHeight() * scale), false);

            vncBitmap.recycle();
            // The name is the current epoch time in ms inside the app's private files directory.
            String filename = getFilesDir() + File.separator + new Date().getTime() + ".jpg";
            try {
                FileOutputStream outputStream = new FileOutputStream(filename);
                try {
                    b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    b.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            mconnection.setPicturePath(filename);    
            // The password is blanked through getValues/copyFrom so the written record holds no
            // password.
            if (!mSavePassword) {
                ContentValues cv = mconnection.getValues();
                cv.put(EncryptedConnectionBean.COLUMN_PASSWORD, "");
                mconnection.copyFrom(cv);
            }
            // Writing the record persists the thumbnail path, toggle states, accepted certificate
            // and password setting together.
            mconnection.updateDatabase(database.getWritableDatabase());
            // Closing the connection leads to onConnectionClosed, which finishes the activity.
            rfbConnection.closeConnection();
        }
    }

    /**
     * Saves the framebuffer at full resolution as a PNG in a subfolder of the public Pictures
     * directory, named after the nickname or, if empty, the address plus a yyyyMMdd_HHmmss stamp.
     * The bitmap is also added to MediaStore. A drawable must already be set.
     */
    public void publicScreenshot() {
        Drawable drawable = vncCanvas.getDrawable();

        Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        File pictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File smartClientPictureFolder = new File(pictureFolder,"SmartClient");
        // mkdir just returns false when the folder already exists, so repeated screenshots share
        // it.
        smartClientPictureFolder.mkdir();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateTimeString = sdf.format(new Date());
        String filename;

        if (mconnection.getNickname().length() != 0) {
            filename = mconnection.getNickname()+"_"+currentDateTimeString+".png";
        } else {
            filename = mconnection.getAddress()+"_"+currentDateTimeString+".png";
        }

        File f = new File(smartClientPictureFolder, filename);
        try {
            FileOutputStream outputStream = new FileOutputStream(f.getAbsolutePath());
            try {
                b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaStore.Images.Media.insertImage(getContentResolver(),b,mconnection.getNickname(),mconnection.getNickname());
        Utils.showToast(this, getResources().getString(R.string.screenshot_saved));
    }

    @Override
    /**
     * Called if force write access is needed to perform an action. Asks the user for the password to force write access.
     */
    public void onAuthNeeded() {

        // Built on the UI thread because the request can arrive from the connection thread.
        final Activity activity = this;
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {

                    final EditText input = new EditText(activity);
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                    AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.on_auth_needed_title)
                        .setMessage(R.string.on_auth_needed_message)
                        .setView(input)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_before_leave_negative_button,new DialogInterface.OnClickListener() {
                            // Cancelling sends an empty password and sets authWindowCanceled so
                            // the refusal that follows shows no toast.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                authWindowCanceled = true;
                                rfbConnection.authenticateForceWriteAccessVNC("");
                            }
                        })
                        .setPositiveButton(R.string.alert_before_leave_positive_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value = input.getText().toString();
                                rfbConnection.authenticateForceWriteAccessVNC(value);
                            }
                        })
                    .create();

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        );
    }

    /**
     * Set by the cancel button and consumed by the next onAuthRefused, which resets it.
     */
    private boolean authWindowCanceled = false;
    @Override
    public void onAuthGranted() {
        final Activity activity = this;
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(activity, getResources().getString(R.string.on_auth_granted));
                }
            }
        );
    }
    @Override
    public void onAuthRefused() {
        rfbConnection.sendPointerEventAfterAuthRefused();
        if (! authWindowCanceled) {
            if (! mconnection.getViewOnly()) {
                final Activity activity = this;
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Utils.showToast(activity, getResources().getString(R.string.on_auth_refused));
                            }
                        }
                );
            }
        } else {
            // We reset the status of the canceled auth window
            authWindowCanceled = false;
        }
    }
    
    /**
     * Runs 200 ms after a hide request and does nothing if showKeyboard(true) cleared the flag
     * meanwhile.
     */
    private final Runnable hideAndroidKeyboard = new Runnable() {
        public void run() {
            if (mustHideKeyboard) {
                Log.w("RUNNING","the hide keyboard");
            	keyboard.hideSoftInputFromWindow(vncCanvas.getWindowToken(), 0);
            	mustHideKeyboard = false;
            }
        }
    };
    
    @Override
    public void showKeyboard(boolean status) {

        vncCanvas.requestFocus();
        vncCanvas.requestFocusFromTouch();
        if (status) {
            keyboard.showSoftInput(vncCanvas,0);
            h.removeCallbacks(hideAndroidKeyboard);
            mustHideKeyboard = false;
            if(mOrientationPreferences == 0L) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }
            // Height before the keyboard, compared with the height after the delay.
            final int oldHeight = vncCanvas.getHeight();

            h.postDelayed(new Runnable() {
                public void run() {
                    int newHeight = vncCanvas.getHeight();
                    if(keyboardSize == 0) {
                        // Measured once per configuration: old height minus the 25dp handle minus
                        // new height. Example: 1000 - 50 - 550 = 400. keyboardStatus is still
                        // false here, so the handle size is non-zero.
                        keyboardSize = oldHeight - calculateBottomToolbarHandleSize() - newHeight;
                    }

                    // A last tap below the new visible height is now under the keyboard, so the
                    // canvas pans up by keyboardSize and the point to undo is stored.
                    if (lastClickY > newHeight) {
                        autopanned = true;
                        pointOfPan = lastClickY - keyboardSize;
                        vncCanvas.verticalPan(lastClickY, -keyboardSize);
                    }
                    // The listener is registered before keyboardStatus becomes true; it acts only
                    // when it sees that flag on a later layout pass.
                    mTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
                    keyboardStatus = true;
                }
            }, 500);
        } else {
        	mustHideKeyboard = true;
        	h.postDelayed(hideAndroidKeyboard, 200);
        }
    }

    @Override
    public void onBackPressed() {
        alertBeforeDisconnect();
    }

    /**
     * Confirming marks the disconnect as manual before calling disconnect(); the negative button
     * only closes the dialog.
     */
    public void alertBeforeDisconnect() {
        new AlertDialog.Builder(this).setMessage(R.string.alert_before_disconnect_title)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_before_leave_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mIsConnManuallyDisconnected = true;
                        disconnect();
                    }
                })
                .setNegativeButton(R.string.alert_before_leave_negative_button, null)
                .show();
    }

    /**
     * Back opens the confirmation; every other key is forwarded to the server. Returning true
     * always consumes the event, so the system's default key handling doesn't run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("KEYDOWN", "" + keyCode);
            alertBeforeDisconnect();
        } else {
            rfbConnection.processLocalKeyEvent(keyCode, evt);
        }
        return true;
    }

    /**
     * Back up is consumed without action. Menu toggles the toolbar while the keyboard is closed
     * and is still forwarded like every other key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent evt) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // We do nothing here to make sure the keyboard is hidden
        } else {
            if (keyCode == KeyEvent.KEYCODE_MENU && !keyboardStatus) {
                if (mToolbarDisplayed) {
                    hideToolbar(true);
                } else
                    showToolBar();
            }
            rfbConnection.processLocalKeyEvent(keyCode, evt);
        }
        return true;
    }

    /**
     * A new configuration changes the layout, so keyboardSize is cleared for remeasuring, the
     * pre-draw listener is added again to catch the new height, and any fixed orientation is
     * requested again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Conf","on conf changed");
        keyboardSize = 0;
        if (mTreeObserver.isAlive()) {
            mTreeObserver.addOnPreDrawListener(mPreDrawListener);
        } else {
            mTreeObserver = mMainLayout.getViewTreeObserver();
            mTreeObserver.addOnPreDrawListener(mPreDrawListener);
        }
        if (mOrientationPreferences == 2L) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (mOrientationPreferences == 1L) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }    
    }

    /**
     * Sets the toolbar margin directly, without animation: display height minus 125dp when
     * expanded or 25dp when collapsed.
     */
    public void positionToolbar() {
        Log.d("position","toolbar");

        int marginTop = mDisplayHeight;
        if (mToolbarDisplayed){
            marginTop -= Utils.convertDpToPixel(125f, resources);
            ViewGroup.LayoutParams params = mToolbar.getLayoutParams();
            ((MarginLayoutParams) params).setMargins(0,marginTop,0,0);
            mToolbar.setLayoutParams(params);
        }else {
            marginTop -= Utils.convertDpToPixel(25f, resources);
            ViewGroup.LayoutParams params = mToolbar.getLayoutParams();
            ((MarginLayoutParams) params).setMargins(0,marginTop,0,0);
            mToolbar.setLayoutParams(params);
        }
    }

    /**
     * Top bar height counts only while the toolbar is expanded.
     */
    public int calculateTopToolbarSize(){
        return (mToolbarDisplayed) ? mFakeActionBar.getHeight() : 0;
    }

    /**
     * Space taken at the bottom: 0 while the keyboard is open, else 125dp expanded or 25dp
     * collapsed.
     */
    public int calculateBottomToolbarSize() {
        return keyboardStatus ? 0 : (mToolbarDisplayed) ? Utils.convertDpToPixel(125f, resources) : Utils.convertDpToPixel(25f, resources);
    }

    /**
     * Handle height, or 0 while the keyboard is open.
     */
    public int calculateBottomToolbarHandleSize() {
        return keyboardStatus ? 0 : Utils.convertDpToPixel(25f, resources);
    }

    /**
     * Set only by hideToolbar; it stops the 5 s auto-collapse.
     */
    private boolean userHasInteractedWithToolbar;

    @Override
    public void onConnectionCompleted() {
        if (pd.isShowing()) {
            pd.dismiss();
        }
        h.post(
            new Runnable() {
                public void run() {
                    Log.e("connectionComplete", " create drawable");
                    VncCanvasDrawable drawable = new VncCanvasDrawable(rfbConnection.getBitmapPixels(),
                            rfbConnection.getFrameBufferWidth(),
                            rfbConnection.getFrameBufferHeight(),
                            rfbConnection.getDeviceWidth(),
                            rfbConnection.getDeviceHeight(),
                            rfbConnection.framebufferoffsetX(),
                            rfbConnection.framebufferoffsetY()
                    );    
                vncCanvas.setImageDrawable(drawable);
                setMousePosition(startClickX, startClickY);
                setActiveUser(activeUser);
                vncCanvas.updateDeviceLayout(mdeviceLayoutEnabled);
                vncCanvas.setReadOnlyMode(mViewOnlyMode);
                vncCanvas.rescale();
                }
            }
        );

        h.postDelayed(
            new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        if (!userHasInteractedWithToolbar) {
                            hideToolbar(true);
                        }
                    }
                }
            },
            5000
        );
    }

    // Pointer event handling wrappers

    public boolean processPointerEvent(MotionEvent evt, boolean downEvent) {
        return processPointerEvent(evt, downEvent, false);
    }

    /**
     * Each pointer event restarts the idle timer (lite timers are not restarted); coordinates are
     * truncated to int.
     */
    public boolean processPointerEvent(MotionEvent evt, boolean downEvent, boolean useRightButton) {
        setTimeout();
        return rfbConnection.processPointerEvent((int) evt.getX(), (int) evt.getY(), evt.getAction(), evt.getMetaState(), downEvent, useRightButton);
    }

    /**
     * Counts as activity for the idle timer too.
     */
    public boolean handleExternalEvent(MotionEvent e) {
        setTimeout();
        return rfbConnection.handleExternalEvent(e);
    }

    @Override
    public void updateView() {
        vncCanvas.invalidate();
    }

    /**
     * Acts only once the connection is no longer meant to be kept. The result flag is true only
     * when the user did not disconnect by hand and background mode is off; e.g. a manual
     * disconnect gives false.
     */
    @Override
    public void onConnectionClosed() {
        runOnUiThread(
            new Runnable() {
            @Override
                public void run() {
                    if ((rfbConnection != null) && !rfbConnection.getMaintainConnection()) {
                        vncCanvas.setVisibility(View.GONE);
                        boolean isNotAutoDisconnected = backgroundAsForeground;
                        if (mIsConnManuallyDisconnected)
                            isNotAutoDisconnected = mIsConnManuallyDisconnected;

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(VncConstants.autoDisconnectNotifier, !isNotAutoDisconnected);
                        setResult(RESULT_OK, resultIntent);

                        finish();
                    }
                }
        });
    }

    @Override
    public boolean liteVersion() {
        return mLiteVersion;
    }

    @Override
    public boolean shouldEnforceEncryption() {
        return mconnection.getEnforceEncryption();
    }

    /**
     * Kept so the error path can close it if the connection fails while it is open.
     */
    private AlertDialog certificateDialog;

    @Override
    public void verifyCertificate(final X509Certificate certificate) {
        byte[] storedCertificateData = mconnection.getCertificate();
        byte[] remoteCertificateData = null;

        String sslInfo = "";

        try {
            remoteCertificateData = certificate.getEncoded();

            if (storedCertificateData != null) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                X509Certificate storedCertificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(storedCertificateData));

                // Set after parsing, so a stored certificate that fails to parse leaves the prefix
                // empty.
                sslInfo = getResources().getString(R.string.SCVNCVC_SSL_Different_Certificate);
                if (storedCertificate.equals(certificate)) return;
            } else {
                sslInfo = getResources().getString(R.string.SCVNCVC_SSL_New_Certificate);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String displayString = getResources().getString(R.string.ssl_certificate_read_error);

        try {
            displayString = Utils.displayStringForCertificate(certificate);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        final String finalDisplayString = sslInfo + displayString;

        final byte[] certData = remoteCertificateData;
        // Released by either button, which wakes the waiting connection thread.
        final CountDownLatch decision = new CountDownLatch(1);

        h.post(new Runnable() {
            public void run() {

                // The canvas stays hidden while the certificate dialog is shown
                vncCanvas.setVisibility(View.INVISIBLE);

                certificateDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.ssl_certificate)
                    .setMessage(finalDisplayString)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ssl_accept_certificate, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mconnection.setCertificate(certData);
                            // We show the Drawable when the user accepts the certificate
                            vncCanvas.setVisibility(View.VISIBLE);
                            decision.countDown();
                        }
                    })
                    .setNegativeButton(R.string.ssl_decline_certificate, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mIsConnManuallyDisconnected = true;
                            disconnect();
                            decision.countDown();
                        }
                    })
                .create();

                certificateDialog.show();

            }
        });

        // The connection waits until the user has accepted or declined the certificate
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Only a thread other than the main one waits: the dialog's buttons run on the main
            // looper, so waiting there would never return.
            try {
                decision.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and closes the connection so the protocol thread
                // does not go on without a decision.
                Thread.currentThread().interrupt();
                if (rfbConnection != null) {
                    rfbConnection.closeConnection();
                }
            }
        }
    }

    @Override
    public void setActiveUser(boolean activeUser) {
        this.activeUser = activeUser;
        if (activeUser)
            vncCanvas.setCursor(null);
        else {
            vncCanvas.setCursor(cursorNoInput);

        }
    }

    @Override
    public void setMousePosition(int x, int y){
        startClickX = x;
        startClickY = y;
        vncCanvas.setMousePosition(x, y);
    }

    public boolean isDeviceLayoutEnabled() {
        return mdeviceLayoutEnabled;
    }

    @Override
    public Resources getActivityResources () {
        return getResources();
    }

    /**
     * Records the last tap so showKeyboard can tell whether it would be covered.
     */
    public void setClickEventScreenPosition(int x, int y) {
        lastClickX = x;
        lastClickY = y;
    }

    /**
     * Non-lite idle warning, rescheduled by every setTimeout call.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            showTimeoutAlertDialog();
        }
    };

    /**
     * Same dialog for lite, but its countdown posts no disconnect; the separate lite disconnect
     * timer does that.
     */
    private final Runnable timeoutRunnableLiteMessage = new Runnable(){
        public void run() {
            showTimeoutAlertDialog();
        }
    };

    /**
     * Hides the canvas and shows the lite alert; dismissing it disconnects.
     */
    private final Runnable timeoutRunnableLiteDisconnect = new Runnable(){
        public void run(){
            vncCanvas.setVisibility(View.GONE);
            AlertDialog alert = Utils.liteVersionAlert(context, R.string.alert_on_lite_disconnect);
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    disconnect();
                }
            });
            alert.show();
        }
    };

    /**
     * Non-lite: remove and repost, so the warning comes timeToTimeOut after the last activity.
     * Lite: both timers are posted on the first call and later calls do nothing, e.g. warning at
     * 60 s and disconnect at 120 s.
     */
    public void setTimeout() {
        if (!mLiteVersion) {
            mHandler.removeCallbacks(timeoutRunnable);
            mHandler.postDelayed(timeoutRunnable, timeToTimeOut);
        } else if (!mTimeOutSet) {
            mHandler.postDelayed(timeoutRunnableLiteMessage, timeToTimeOutLiteMessage);
            mHandler.postDelayed(timeoutRunnableLiteDisconnect, timeToTimeOutLiteDisconnect);
            mTimeOutSet = true;
        }
    }

    /**
     * Posted to mHandler so that disconnect() and the error path can cancel it along with the
     * other timers.
     */
    private final Runnable disconnectRunnable = new Runnable(){
        public void run() {
            disconnect();
        }
    };

    /**
     * Shows a 60 s countdown; tapping the title, the message or outside cancels it and restarts
     * the idle timer. At zero it dismisses the dialog, and dismiss doesn't fire the cancel
     * listener, so no restart happens; outside lite mode the disconnect is then posted.
     */
    private void showTimeoutAlertDialog() {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        TextView title = new TextView(context);
        title.setText(R.string.timeout_dialog_title);
        title.setPadding(10,10,10,10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);

        final TextView message = new TextView(context);

        // 60000 / 1000 gives the first text "60 s".
        message.setText(String.format("%d s",timeToDisconnect/1000));
        message.setPadding(10,10,10,10);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(20);

        final CountDownTimer timer = new CountDownTimer(timeToDisconnect, 1000) {
            public void onTick(long millisUntilFinished) {
               // Integer division truncates, e.g. 59980 ms left shows "59 s".
               message.setText(String.format("%d s", millisUntilFinished / 1000));
               message.invalidate();
            }

            public void onFinish() {
                alertDialog.dismiss();
                // The lite version disconnects through its own timer
                if (!mLiteVersion)
                    mHandler.post(disconnectRunnable);
            }
        };

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCustomTitle(title);
        alertDialog.setView(message);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                // Removes a disconnect that onFinish may already have posted, then restarts the
                // idle timer.
                mHandler.removeCallbacks(disconnectRunnable);
                timer.cancel();
                setTimeout();
            }
        });

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        alertDialog.show();
        // Started after show so the countdown matches what is on screen.
        timer.start();
    }
}
