/*
 * Drives the app's start screen: a list of stored remote-desktop connection profiles whose fields
 * are encrypted with a key derived from an app password. After a three-second splash,
 * openPasswordAlert leads into setting, entering or skipping that password, which fills
 * mEncryptionKey and mAppPassword; these travel as extras to the activities started from here, and
 * the key is needed before the list can be read from VncDatabase. Profiles live in mConnections,
 * are reloaded through EncryptedConnectionBean.fillList and are shown by ConnectionAdapter, whose
 * edit mode adds duplicate and delete actions. While the check-connections setting is on,
 * checkConnectionsRunnable reposts itself every two seconds and starts CheckConnectionsTask, which
 * probes the visible profiles and colours their LED icons. AutoDetectTask scans the Wi-Fi subnet
 * on port 5900 with four worker threads and lets found hosts be saved or connected to.
 */
package com.siemens.smartclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.siemens.db.EncodeDecodeAES;
import com.siemens.db.EncryptionSeed;
import com.siemens.db.PRNGFixes;
import com.siemens.info.InfoListActivity;
import com.siemens.smartclient_us_lite.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance holds all state of the list screen; the listeners, dialogs and tasks below share
 * its fields. Each path that starts one of this app's activities sets mIsOtherActivityStarted
 * first, so that onRestart does not treat the return as a return from outside and ask for the app
 * password again.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SmartClient extends Activity {

	/**
	 * Sentinel held in mActionMode during edit mode; every check compares with == against this
	 * constant, which works because mActionMode is only ever set to it or to null.
	 */
	private static final String EDIT_MODE = "EDIT_MODE";
	
	/**
	 * Highest package versionCode whose stored passwords are still in the old format and get
	 * rewritten by changingEncryptionSeed.
	 */
	private static final int VERSION_CODE_FOR_ENCRYPTION_CHANGE = 8;
	/**
	 * onStart applies PRNGFixes only when SDK_INT is at or below this level, for example on API 18
	 * but not on API 19.
	 */
	private static final int ANDROID_API_VERSION_PRNG_FIX = 18;
	
	private ListView mConnectionList;
	private ArrayList<EncryptedConnectionBean> mConnections;
	private ConnectionAdapter mAdapter = null;
	/**
	 * null in normal mode and EDIT_MODE while editing; the edit button toggles it, back clears it,
	 * and ConnectionAdapter.getView and the row click handler read it.
	 */
	private Object mActionMode = null;
	private Button mFakeButtonEditMode;
	private Button mFakeButtonAdd;
	private Button mFakeButtonAutoDetect;
	private Button mButtonSettings;
	private Button mButtonInfo;
	/**
	 * True when the package defines a bool resource named liteversion; it then caps the list at
	 * one profile, as add and duplicate refuse when the adapter is non-empty, and blocks
	 * auto-detect.
	 */
	private boolean mLiteVersion;
	/**
	 * Cleared by the first onStart, so the splash screen, PRNGFixes and the password flow that
	 * follows the splash run once per activity instance, not on every return to the foreground.
	 */
	private boolean mShowSplash = true;
	private boolean mCheckCon;
	private Dialog mSplashDialog;
	private VncDatabase mDatabase;
	private EncryptedConnectionBean mConnectionRecord;
	private String oldPwValue;
	/**
	 * Alias of this for building intents inside anonymous listeners, where this means the
	 * listener.
	 */
	private SmartClient mActivity;
	private Handler mCheckConnectionsHandler;
	private final Context context = this;
	private boolean alertOnAppStart;
	private boolean showSaveAlertAgain;
	private boolean showTermofUse;
	private boolean alertBeforeConnect;
	private boolean mSavePassword = false;
	private FrameLayout mFakeButtonEditModeFrame;
	/**
	 * Socket of the latest connection-check probe, kept so the row click handler can close it and
	 * abort a probe still in progress.
	 */
	private Socket mCheckConnectionsSocket;
	/**
	 * Null until a password dialog or openPasswordAlert derives it; each EncryptedConnectionBean
	 * built here receives it, and it goes along with the intents that carry profile data.
	 */
	private byte[] mEncryptionKey = null;
	/**
	 * Current app password; an empty string means no app password is in use, and the re-login
	 * prompts in onRestart and onActivityResult are skipped in that case.
	 */
	private String mAppPassword = null;
	/**
	 * Password received from the new-password broadcast and read by onChangePassword.
	 */
	private String mNewAppPassword = null;
	/**
	 * Set true just before starting one of this app's activities; onRestart consumes it instead of
	 * asking for the app password.
	 */
	private boolean mIsOtherActivityStarted = false;
	/**
	 * True until the first password dialog succeeds. While it is true onRestart asks for nothing
	 * and checkForDataMigration adds the demo profile; the set-password path calls
	 * checkForDataMigration before clearing it, while the reset path clears it first and so adds
	 * no demo profile.
	 */
	private boolean mIsAppInitialized = true;
	/**
	 * Checkbox state in the set-password dialog; when true, Save skips validation and uses an
	 * empty app password.
	 */
	private boolean mUseNoAppPassword;
	/**
	 * Request codes for startActivityForResult; the settings screen is also started with
	 * EDIT_CONNECTION.
	 */
	private static final int EDIT_CONNECTION = 1;
	private static final int ADD_CONNECTION = 2;
	private static final int VNC_ACTIVITY = 3;

	/**
	 * Non-null while the re-login dialog is open; onRestart and onActivityResult check it so only
	 * one such dialog is shown, and a correct password sets it back to null.
	 */
	private AlertDialog mLoginDialog = null;

	/**
	 * Keys into the default SharedPreferences. Where read here, the alert, terms-of-use and
	 * CHECK_CON flags default to true when absent, DATA_MIGRATION_REQUIRED to true, and the
	 * key-initialized and demo flags to false.
	 */
	public static final String ALERT_BEFORE_CONNECT = "ALERT_BEFORE_CONNECT";
	public static final String ALERT_ON_APP_START = "ALERT_ON_APP_START";
	public static final String SHOW_ACCEPT_TERMOFUSE = "SHOW_ACCEPT_TERMOFUSE";
	public static final String SHOW_SAVE_ALERT_AGAIN = "SHOW_SAVE_ALERT_AGAIN";
	public static final String DATA_MIGRATION_REQUIRED = "DATA_MIGRATION_REQUIRED";
	public static final String ENCRYPTION_KEY_INITIALIZED = "ENCRYPTION_KEY_INITIALIZED";
	public static final String DID_ADD_DEMO_PROFILE = "DID_ADD_DEMO_PROFILE";
	public static final String CHECK_CON = "CHECK_CON";
	public static final String BACKGROUND_AS_FOREGROUND = "BACKGROUND_AS_FOREGROUND";
	public static final String FOREGROUND_IDLE_TIMEOUT = "FOREGROUND_IDLE_TIMEOUT";
	/**
	 * Optional preference that overrides the demo profile's address; addDemoProfile falls back to
	 * a built-in default when it is absent.
	 */
	public static final String DEMO_PROFILE_ADDRESS = "DEMO_PROFILE_ADDRESS";
	
	/****************************************** Activity lifecycle *****************************************/ 
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection_list);
		
		// Lifts every StrictMode thread check on API levels above GINGERBREAD, so blocking calls
		// made on the main thread by the listeners below, such as closing the probe socket, are
		// not flagged.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}

		mActivity = this;

		mDatabase = new VncDatabase(this);
		mConnections = new ArrayList<EncryptedConnectionBean>();
		// getIdentifier returns 0 when no bool resource named liteversion exists, so only builds
		// that define it run as the lite version.
		mLiteVersion = (getResources().getIdentifier("liteversion", "bool", getPackageName()) != 0) ? true : false;

		// Preferences are read once here; onActivityResult rereads the ones the settings screen
		// can change, while alertOnAppStart and showTermofUse change only through their own
		// dialogs.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		alertOnAppStart = settings.getBoolean(ALERT_ON_APP_START, true);
		showSaveAlertAgain = settings.getBoolean(SHOW_SAVE_ALERT_AGAIN, true);
		showTermofUse = settings.getBoolean(SHOW_ACCEPT_TERMOFUSE, true);
		alertBeforeConnect = settings.getBoolean(ALERT_BEFORE_CONNECT, true);
		mCheckCon = settings.getBoolean(CHECK_CON, true);
		// Handler on the main thread; it schedules checkConnectionsRunnable and carries LED
		// updates from the probe thread back to the views.
		mCheckConnectionsHandler = new Handler();

		mConnectionList = (ListView) findViewById(R.id.connectionListView);
		mFakeButtonEditMode = (Button) findViewById(R.id.fakeButtonEditMode);
		mFakeButtonEditModeFrame = (FrameLayout) findViewById(R.id.fakeButtonEditModeFrame);
		mFakeButtonAdd = (Button) findViewById(R.id.fakeButtonAdd);
		mFakeButtonAutoDetect = (Button) findViewById(R.id.buttonAutoDetect);
		mButtonSettings = (Button) findViewById(R.id.buttonSettings);
		mButtonInfo = (Button) findViewById(R.id.buttonInfo);
		
		// Marking mIsOtherActivityStarted before leaving keeps onRestart from asking for the app
		// password when the user comes back.
		mButtonInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mIsOtherActivityStarted = true;
				Intent intent = new Intent(mActivity, InfoListActivity.class);
				intent.putExtra(VncConstants.appPASSWORD, mAppPassword);
				startActivity(intent);
			}
		});

		// Probing stops before leaving; the reply arrives under EDIT_CONNECTION, which makes
		// onActivityResult reread the preferences and rebuild the adapter for the current
		// check-connections setting.
		mButtonSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				mIsOtherActivityStarted = true;
				mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
				Intent intent = new Intent(mActivity, SettingsActivity.class);
				intent.putExtra(VncConstants.appPASSWORD, mAppPassword);
				startActivityForResult(intent, EDIT_CONNECTION);
			}
		});

		mFakeButtonAutoDetect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lite version shows an alert instead of scanning.
				if (mLiteVersion) {
					showLiteVersionAlert(true);
				}
				else {
					new AutoDetectTask().execute();
				}
			}
		});
		
		mFakeButtonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the lite version a second profile is refused; mAdapter here is the one set by
				// invalidateListView or onActivityResult.
				if (mLiteVersion && mAdapter.getCount() > 0) {
					showLiteVersionAlert(false);
				} 
				else {
					mIsOtherActivityStarted = true;
					mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);

					// The editor gets the app password and key; its RESULT_OK reply carries the
					// profile values, which onActivityResult inserts under ADD_CONNECTION.
					Intent intent = new Intent(mActivity, EditConnectionActivity.class);
					intent.putExtra(VncConstants.autoDetectFlag, false);
					intent.putExtra(VncConstants.appPASSWORD, mAppPassword);
					intent.putExtra(VncConstants.encryptionKey, mEncryptionKey);
					startActivityForResult(intent, ADD_CONNECTION);
				}
			}
		});
		
		mFakeButtonEditMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles edit mode and highlights the button frame while it is on;
				// notifyDataSetChanged rebinds every row so getView shows or hides the duplicate
				// and delete actions.
				if(mActionMode == null) {
					mActionMode = EDIT_MODE;
					mFakeButtonEditModeFrame.setBackgroundColor(Color.parseColor(ConnectionAdapter.EDIT_MODE_ACTIVE_COLOR));
				} 
				else {
					mActionMode = null;
					mFakeButtonEditModeFrame.setBackgroundColor(Color.TRANSPARENT);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		mConnectionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so it triggers nothing else.
				return true;
			}
		});

		// Row click: stops the periodic probe, the running check task and its socket first, so no
		// check keeps running while the editor or the VNC screen is open.
		onClickConnectionItem = new View.OnClickListener() {
			public void onClick(View v) {

				mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
				if (mCheckConnectionsTask != null) {
					mCheckConnectionsTask.cancel(true);
				}
				try {
					if (mCheckConnectionsSocket != null) {
						mCheckConnectionsSocket.close();
					}
				} catch (IOException e) {
					Log.i("Exception", "Socket did not close");
					e.printStackTrace();
				}

				// The clicked view is the row itself; getPositionForView maps it back to its
				// adapter position.
				int itemPosition = mConnectionList.getPositionForView(v);
				mConnectionRecord = (EncryptedConnectionBean) mConnectionList.getItemAtPosition(itemPosition);

				// In edit mode a click opens the profile in the editor with its current values;
				// otherwise it connects.
				if (mActionMode == EDIT_MODE) {
					mIsOtherActivityStarted = true;
					Intent intent = new Intent(mActivity, EditConnectionActivity.class);
					ContentValues cv = mConnectionRecord.getValues();
					intent.putExtra(VncConstants.appPASSWORD, mAppPassword);
					intent.putExtra(VncConstants.encryptionKey, mEncryptionKey);
					intent.putExtra(VncConstants.CONNECTION, cv);
					oldPwValue = cv.getAsString(EncryptedConnectionBean.COLUMN_PASSWORD);
					startActivityForResult(intent, EDIT_CONNECTION);
				} else {
					canvasStart();
				}
			}
		};

		// Delete action: the button lies inside a row, so getPositionForView still finds the row's
		// position. The profile leaves both mConnections and the database table.
		onDeleteConnectionItem = new View.OnClickListener() {
			public void onClick(View v) {
				int itemPosition = mConnectionList.getPositionForView(v);
				mConnectionRecord = (EncryptedConnectionBean) mConnectionList.getItemAtPosition(itemPosition);

				mConnections.remove(mConnectionRecord);
				mConnectionRecord.deleteDatabase(mDatabase.getWritableDatabase());
				mAdapter.notifyDataSetChanged();
				mConnectionList.invalidateViews();
				Utils.showToast(context, getResources().getString(R.string.profile_deleted_toast));
			}
		};

		onDuplicateConnectionItem = new View.OnClickListener() {
			public void onClick(View v) {

				if (mLiteVersion && mAdapter.getCount() > 0) {
					showLiteVersionAlert(false);
				}
				else {
					int itemPosition = mConnectionList.getPositionForView(v);
					mConnectionRecord = (EncryptedConnectionBean) mConnectionList.getItemAtPosition(itemPosition);
					
					// The duplicate keeps the IV of the existing record
					EncryptedConnectionBean newConnectionRecord = new EncryptedConnectionBean(mEncryptionKey, 
							mConnectionRecord.getIV());
					
					// copyFrom takes over the original's values; the copy is appended, inserted as
					// a new row, and fillList is then run against the table with mConnections.
					newConnectionRecord.copyFrom(mConnectionRecord);
					mConnections.add(newConnectionRecord);
					newConnectionRecord.insertDatabase(mDatabase.getWritableDatabase());
					newConnectionRecord.fillList(mDatabase.getReadableDatabase(), mConnections);
					mAdapter.notifyDataSetChanged();
					mConnectionList.invalidateViews();
					Utils.showToast(context, getResources().getString(R.string.profile_copied_toast));
				}
			}
		};
		
		// Posting to the list defers the first probe until the list has been laid out, so first
		// and last visible positions are valid; the first check starts two seconds later.
		mConnectionList.post(new Runnable() {
			public void run() {
				if(mCheckCon) {
					mCheckConnectionsHandler.postDelayed(checkConnectionsRunnable, 2000);
				}
			}
		});
		
		// Listens in-process for the new-password broadcast; onDestroy unregisters the same
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessage,
	      new IntentFilter(VncConstants.newPASSWORD));
	}
	
	private BroadcastReceiver mMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	mNewAppPassword = intent.getStringExtra(VncConstants.newPASSWORD);
        	onChangePassword();
        	
        	// The order matters: onChangePassword also replaces mEncryptionKey, so the bean built
        	// after it reads the list with the new key.
        	EncryptedConnectionBean newConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);
    		newConnectionRecord.fillList(mDatabase.getReadableDatabase(), mConnections);
        }
    };
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessage);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Rows may have changed while the activity was stopped, so the list is refilled from the
		// table under the current key before the views are refreshed.
		EncryptedConnectionBean newConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);
		newConnectionRecord.fillList(mDatabase.getReadableDatabase(), mConnections);

		// mAdapter is still null until the first password flow has loaded the list, so the refresh
		// is skipped then.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mConnectionList.invalidateViews();
		}
		// Probing resumes one second after the return; onStop had removed the pending runnable.
		if (mCheckCon) {
			mCheckConnectionsHandler.postDelayed(checkConnectionsRunnable, 1000);
		}
		
		// Before the first password flow finishes, mIsAppInitialized is true and nothing is asked
		// here.
		if (!mIsAppInitialized) {
			// Ask for the app password unless the return comes from an activity started by this app
			if(!mIsOtherActivityStarted) {
				if (mAppPassword.compareTo("") != 0 && mLoginDialog == null) {
					openLoginPasswordDialog(context);
				}
			}
			else {
				// Returning from one of this app's activities consumes the flag, so the next
				// return from outside prompts again.
				mIsOtherActivityStarted = false;
			}
		}
	}

	@Override
	protected void onStop() {
		// Stops the two-second probe cycle while the list is not visible; onRestart and
		// invalidateListView post it again.
		mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The settings screen may have changed these flags, so they are reread on every result,
		// whatever its request code or result code.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showSaveAlertAgain = settings.getBoolean(SHOW_SAVE_ALERT_AGAIN, true);
		alertBeforeConnect = settings.getBoolean(ALERT_BEFORE_CONNECT, true);
		mCheckCon = settings.getBoolean(CHECK_CON, true);
		
		// A fresh adapter is built because the row layout with or without the LED is chosen from
		// mCheckCon; getView inflates new rows by the same flag.
		if(mCheckCon) {
			mAdapter = new ConnectionAdapter(this, R.layout.connection_item, mConnections);
		} else {
			mAdapter = new ConnectionAdapter(this, R.layout.connection_item_without_led, mConnections);
		}
		mConnectionList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		mConnectionList.invalidateViews();
		
		// Only RESULT_OK replies change data; for ADD_CONNECTION and EDIT_CONNECTION the reply
		// carries the profile values as a ContentValues extra.
		if (resultCode == Activity.RESULT_OK) {
			mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);

			ContentValues cv = data.getExtras().getParcelable(VncConstants.CONNECTION);
			switch (requestCode) {
			// New profile: inserted as a row and appended to the in-memory list.
			case ADD_CONNECTION:
				mConnectionRecord.copyFrom(cv);
				mConnectionRecord.insertDatabase(mDatabase.getWritableDatabase());
				mConnections.add(mConnectionRecord);
				break;
			// Edited profile: the existing row is updated from the returned values.
			case EDIT_CONNECTION:
				mConnectionRecord.copyFrom(cv);
				mConnectionRecord.updateDatabase(mDatabase.getWritableDatabase());
				oldPwValue = cv.getAsString(EncryptedConnectionBean.COLUMN_PASSWORD);
				break;
			case VNC_ACTIVITY:
				// The VNC activity reports an automatic disconnect through this extra. The result
				// comes after onRestart, so the app password is asked here.
				if (data.getBooleanExtra(VncConstants.autoDisconnectNotifier, false)
						&& mAppPassword.compareTo("") != 0 && mLoginDialog == null) {
					openLoginPasswordDialog(context);
				}
				break;
			}
			
			// The list is refilled from the table under the current key so it reflects the insert
			// or update.
			EncryptedConnectionBean newConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);
			newConnectionRecord.fillList(mDatabase.getReadableDatabase(), mConnections);
			mAdapter.notifyDataSetChanged();
			mConnectionList.invalidateViews();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode; only a back press outside edit mode gets the default
		// handling.
		if(mActionMode == EDIT_MODE) {
			mActionMode = null;
			mFakeButtonEditModeFrame.setBackgroundColor(Color.TRANSPARENT);
			mAdapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
		}
	}

	public void onStart() {
		super.onStart();

		// A splash dialog is built on every start, but only the first start shows it and schedules
		// its removal.
		mSplashDialog = new Dialog(this, R.style.splashScreen);
		mSplashDialog.setContentView(R.layout.splashscreen);
		mSplashDialog.setCancelable(false);

		if (mShowSplash) {
			// PRNGFixes is applied before the splash ends, so it is in place before
			// removeSplashScreen leads into the password flow and key derivation.
			if (android.os.Build.VERSION.SDK_INT <= ANDROID_API_VERSION_PRNG_FIX) {
				// Problem bug in SecureRandom for Android devices
				PRNGFixes.apply();
			}
			
			mShowSplash = false;

			showSplashScreen();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	protected void removeSplashScreen() {
		if (mSplashDialog != null) {
			// Clearing the image drops the splash bitmap before the dialog is dismissed; setting
			// mSplashDialog to null makes a second call do nothing, so the password flow starts
			// only once.
			ImageView iv = (ImageView) mSplashDialog.findViewById(R.id.imageView1);
			iv.setImageBitmap(null);
			mSplashDialog.dismiss();
			mSplashDialog = null;
			
			// Handle app password at app start
			openPasswordAlert();
		}
	}

	/**
	 * Shows the splash screen over the full Activity
	 */
	protected void showSplashScreen() {
		// removeSplashScreen runs on the main thread 3000 ms after the splash appears.
		mSplashDialog.show();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeSplashScreen();
			}
		}, 3000);
	}

	/****************************************** Intent creation/handling *****************************************/ 
	
	private void canvasStart() {
		// Connects only when a profile has been picked; under low system memory the user must
		// confirm first, and the No button has no listener, so it does nothing further.
		if (mConnectionRecord != null) {
			ActivityManager.MemoryInfo info = Utils.getMemoryInfo(this);
			if (info.lowMemory) {
				Utils.showYesNoPrompt(this, "Continue?", "Android reports low system memory.\nContinue with VNC connection?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						vnc();
					}
				}, null);
			} else {
				vnc();
			}
		}
	}

	private void vnc() {
		Intent intent = new Intent(this, VncCanvasActivity.class);
		// An empty stored password means the user chose to be asked at connect time; otherwise the
		// stored values are sent as they are and savePASSWORD is true.
		ContentValues cv = mConnectionRecord.getValues();
		String pwValue = cv.getAsString(EncryptedConnectionBean.COLUMN_PASSWORD);

		intent.putExtra(VncConstants.encryptionKey, mEncryptionKey);
		intent.putExtra(VncConstants.appPASSWORD, mAppPassword);

		// The user chose to be asked at connection time
		if (pwValue.length() == 0) {
			// Show dialog to request password
			showLatePwInput(intent, cv);
		} else {
			intent.putExtra(VncConstants.CONNECTION, cv);
			mSavePassword = true;
			intent.putExtra(VncConstants.savePASSWORD, mSavePassword);
			
			// With the connect alert enabled, the disclaimer's OK button starts the VNC screen;
			// otherwise it starts right away.
			if(alertBeforeConnect) {
				alertBeforeConnect(intent);
			} else {
				mIsOtherActivityStarted = true;
				startActivityForResult(intent, VNC_ACTIVITY);
			}
		}
	}

	/****************************************** Hard key handling *****************************************/ 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		boolean used = false;
		
		// The hardware menu key opens settings the same way as the settings button.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mIsOtherActivityStarted = true;
			mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
			Intent intent = new Intent(mActivity, SettingsActivity.class);
			intent.putExtra(VncConstants.appPASSWORD, mAppPassword);
			startActivityForResult(intent, EDIT_CONNECTION);
		}
		else {
			used = super.onKeyDown(keyCode, evt);
		}
		return used;
	}
	
	/****************************************** AutoDetect functionality *****************************************/ 
	
	private String getSubnetMask() throws UnknownHostException, SocketException {
		
		// Derives the dotted netmask of the Wi-Fi network from the prefix length of the interface
		// that owns the device's Wi-Fi address.
		InetAddress ip = InetAddress.getByName(getDeviceIp());
		NetworkInterface networkInterface = NetworkInterface.getByInetAddress(ip);
		short netPrefix = 0;
		
		if (networkInterface != null) {
			// Keeps the prefix of the last address listed on the interface. If no interface owns
			// the address, the prefix stays 0.
			for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
				netPrefix = address.getNetworkPrefixLength();
			}
		}
		
		// Left shift of -1 by (32 - netPrefix) bits gives the netmask
		int mask = -1 << 32 - netPrefix;
		// For prefix 24, -1 << 8 is 0xFFFFFF00 and the bytes are 255, 255, 255, 0. For prefix 0
		// the shift distance 32 is taken modulo 32, so the mask stays -1 and gives
		// 255.255.255.255.
		byte[] bytes = { (byte) (mask >>> 24), (byte) (mask >> 16 & 0xff),
				(byte) (mask >> 8 & 0xff), (byte) (mask & 0xff) };
		
		InetAddress netAddr = InetAddress.getByAddress(bytes);
		String[] ipv4 = netAddr.toString().split("/");
		
		return ipv4[ipv4.length - 1];
	}

	private String getDeviceIp() {
		
		WifiManager wifiMng = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiMng.getConnectionInfo().getIpAddress();
		
        return String.format( "%d.%d.%d.%d",(ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
	}
	
	/**
	 * Scans the local subnet for hosts listening on port 5900. onPreExecute checks the network and
	 * opens the result dialog, doInBackground builds the address list and runs the workers, and
	 * onProgressUpdate adds each find to the dialog list on the main thread.
	 */
	public class AutoDetectTask extends AsyncTask<Void, String, Void> {
		/**
		 * Set by Abort, by cancelling the dialog or by Connect; each worker checks it before every
		 * address and stops.
		 */
		boolean cancelFlag = false;
		LinearLayout titleLilay;
		ProgressBar progressIndicator;
		AlertDialog dialog;
		String[] deviceIp;
		String[] subnetMask;
		String deviceIpRaw;
		/**
		 * Addresses found; written only in onProgressUpdate and shown through AutoDetectAdapter.
		 */
		ArrayList<String> availableSmSv = new ArrayList<String>();
		/**
		 * Every address to check, filled completely before any worker starts and only read
		 * afterwards; workers index into it by position.
		 */
		List<String> ipsToScan = new ArrayList<String>();
		ExecutorService mExService;
		/**
		 * Counts the four worker chains started in doInBackground; the chain that brings it to
		 * zero shuts down the pool.
		 */
		AtomicInteger runningWorkers = new AtomicInteger(4);
		AutoDetectAdapter adapter;
		/**
		 * False while scanning; onPostExecute or the first Abort sets it true and turns Abort into
		 * Refresh.
		 */
		boolean searchStopped = false;

		@Override
		protected void onPreExecute() {

			// Four threads, one per starting offset 0, 64, 128 and 192.
			mExService = Executors.newFixedThreadPool(4);
			deviceIpRaw = getDeviceIp();
			// The IP and mask are split into their four dotted parts; the regex [.] matches a
			// literal dot.
			deviceIp = getDeviceIp().split("[.]");

			try {
				subnetMask = getSubnetMask().split("[.]");
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			}

			// Cancelling before the background work starts keeps doInBackground from running; no
			// Wi-Fi address, or a mask whose first octet is not 255 (a prefix below 8), ends the
			// task with a message.
			if (deviceIpRaw.equals("0.0.0.0")) {
				Toast.makeText(context, R.string.auto_detect_no_wlan,
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else if (!subnetMask[0].equals("255")) {
				showNoNetworkPropertiesAlert();
				cancel(true);
			} else {
				// Only a valid network opens the dialog; its spinner, adapter and buttons are
				// reached later through the fields set by showAutoDetectDialog.
				dialog = showAutoDetectDialog();
				Toast.makeText(context, R.string.auto_detect_alert,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			int param = 0;
			progressIndicator.setVisibility(View.VISIBLE);

			if (subnetMask[1].equals("0")) {
				param = 3;
				for (int i = 0; i < 256; i++) {
					for (int j = 0; j < 256; j++) {
						for (int k = 0; k < 256; k++) {
							ipsToScan.add(deviceIp[0] + "." + i + "."
									+ j + "." + k);
						}
					}
				}
			} else if (subnetMask[2].equals("0")) {
				param = 2;
				for (int i = 0; i < 256; i++) {
					for (int j = 0; j < 256; j++) {
						ipsToScan.add(deviceIp[0] + "." + deviceIp[1]
								+ "." + i + "." + j);
					}
				}
			} else {
				param = 1;
				for (int i = 0; i < 256; i++) {
					ipsToScan.add(deviceIp[0] + "." + deviceIp[1] + "."
							+ deviceIp[2] + "." + i);
				}
			}

			// Each worker checks a block of 64 addresses and, for larger scans, queues the block
			// 256 further on, so the worker started at 0 covers 0-63, 256-319 and so on; together
			// the four interleave over the whole list. With 256 addresses each worker runs once.
			mExService.execute(getAppropriateRunnable(0, param));
			mExService.execute(getAppropriateRunnable(64, param));
			mExService.execute(getAppropriateRunnable(128, param));
			mExService.execute(getAppropriateRunnable(192, param));
			
			try {
				// Blocks until the pool has been shut down, by the last worker or by cancelling
				// the dialog, and its queued blocks are done, or for at most one hour.
				mExService.awaitTermination(1, TimeUnit.HOURS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... params) {
			availableSmSv.add(params[0]);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Scan finished: the spinner goes and Abort becomes Refresh; flipping searchStopped to
			// true makes the next press start a new scan.
			adapter.notifyDataSetChanged();
			progressIndicator.setVisibility(View.INVISIBLE);
			titleLilay.removeView(progressIndicator);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
					R.string.auto_detect_dialog_button_refresh);
			searchStopped = !searchStopped;
		}

		@Override
		protected void onCancelled(Void unused) {
			super.onCancelled(unused);
		}

		/**
		 * Builds and shows the result dialog: a title row with a spinner, and a list bound to
		 * availableSmSv through AutoDetectAdapter.
		 */
		private AlertDialog showAutoDetectDialog() {

			titleLilay = new LinearLayout(context);
			titleLilay.setOrientation(LinearLayout.HORIZONTAL);
			titleLilay.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			titleLilay.setGravity(Gravity.CENTER);
			TextView title = new TextView(context);
			title.setText(R.string.auto_detect_dialog_title);
			title.setPadding(10, 10, 10, 10);
			title.setGravity(Gravity.CENTER);
			title.setTextSize(20);
			progressIndicator = new ProgressBar(context, null,
					android.R.attr.progressBarStyle);
			titleLilay.addView(title);
			titleLilay.addView(progressIndicator);

			LinearLayout lilay = new LinearLayout(context);
			lilay.setOrientation(LinearLayout.VERTICAL);
			lilay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));

			ListView lv = new ListView(context);
			Rect displayRectangle = new Rect();
			Window window = ((SmartClient) context).getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			// The list takes half the visible window height with weight 3 and at least four fifths
			// of it: a 1000 px frame gives 500 px and a minimum of 800 px.
			lv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					displayRectangle.height() / 2, 3.0f));
			lv.setMinimumHeight((int) (displayRectangle.height() - displayRectangle
					.height() / 5));
			lv.setClickable(true);
			lv.setFocusable(true);
			adapter = new AutoDetectAdapter(context, availableSmSv);
			lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			lilay.addView(lv);

			// Abort gets a null listener here and is rewired in onShow: a listener set on the
			// button itself replaces the default handling that would dismiss the dialog, so Abort
			// can turn into Refresh while the dialog stays open.
			AlertDialog autoDetectAlert = new AlertDialog.Builder(context)
					.setCancelable(true)
					.setCustomTitle(titleLilay)
					.setView(lilay)
					.setPositiveButton(R.string.auto_detect_dialog_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									dialog.cancel();
								}
							})
					.setNegativeButton(R.string.auto_detect_dialog_button_abort, null)
					.create();

			autoDetectAlert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// First press stops the scan and keeps the found hosts; a
									// later press, once the scan has ended or been stopped, closes
									// this dialog and starts a new task.
									cancelFlag = true;
									cancel(true);
									if (!searchStopped) {
										titleLilay.removeView(progressIndicator);
										adapter.notifyDataSetChanged();
										((AlertDialog) dialog).getButton(
												AlertDialog.BUTTON_NEGATIVE).setText(
												R.string.auto_detect_dialog_button_refresh);
										searchStopped = !searchStopped;
									} else {
										dialog.dismiss();
										dialog.cancel();
										new AutoDetectTask().execute();
									}
								}
							});
				}
			});

			autoDetectAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Back, or OK which calls cancel, stops the workers at their next address,
					// closes the pool to new blocks and resumes the connection checks.
					cancelFlag = true;
					cancel(true);
					mExService.shutdown();
					if (mCheckCon) {
						mCheckConnectionsHandler.post(checkConnectionsRunnable);
					}
				}
			});

			autoDetectAlert.show();

			return autoDetectAlert;
		}

		/**
		 * Compares against each saved profile's address as an exact string.
		 */
		private boolean conWithIpAlreadyExists(String ip) {
			
			for (EncryptedConnectionBean mCon : mConnections) {
				if (mCon.getAddress().equals(ip)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * param is the first index of the block, size the number of varied octets. Each address
		 * gets a 100 ms reachability check and, when it answers, a 100 ms TCP connect to port
		 * 5900; only a completed connect is reported through publishProgress, and a failed one
		 * throws and moves on to the next address.
		 */
		private Runnable getAppropriateRunnable(final int param, final int size) {
		
			return new Runnable() {
				@Override
				public void run() {
					for (int x = param; x < (param + 64); x++) {
						try {
							if (!cancelFlag){
								if (InetAddress.getByName(ipsToScan.get(x)).isReachable(100)) {
									Socket socket = new Socket();
									socket.connect(new InetSocketAddress(ipsToScan.get(x), 5900), 100);
									if (socket.isConnected()) {
										publishProgress(ipsToScan.get(x));
									}
									socket.close();
								} 
							} 
							else {
								break;
							}
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Continuation: a block starting at p is followed by p + 256 while that stays
					// inside the list; for 65,536 addresses the chain started at 192 ends after
					// the block at 65,472.
					if (size == 2 && !cancelFlag && param + 256 < 65536 ) {
						mExService.execute(getAppropriateRunnable(param+256, size));
					}
					else if (size == 3 && !cancelFlag && param + 256 < 16777216){
						mExService.execute(getAppropriateRunnable(param+256, size));
					}
					// The last worker to end shuts the pool down; the others may still queue
					// their next chunk.
					else if (runningWorkers.decrementAndGet() == 0) { 
						mExService.shutdown();
					}
				}
			};
		}

		/**
		 * Shows each found address with a note when a saved profile already uses it; a tap opens a
		 * popup to add the host as a profile or to connect to it.
		 */
		private class AutoDetectAdapter extends BaseAdapter {
			
			LayoutInflater inflater;
			ArrayList<String> items;

			public AutoDetectAdapter(Context context, ArrayList<String> items) {
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.items = items;
			}

			public int getCount() {
				return items.size();
			}

			public Object getItem(int position) {
				// Returns the position rather than the address; the code here reads availableSmSv
				// directly.
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(final int position, View convertView, ViewGroup parent){
				
				View vi = convertView;
				// Recycled rows are rebound fully, including the click listener, since the
				// convertView may have shown another address.
				if (convertView == null) {
					vi = inflater.inflate(R.layout.auto_detect_list_item, null);
				}
				
				TextView textView = (TextView) vi.findViewById(R.id.textView);
				TextView textViewExists = (TextView) vi.findViewById(R.id.textViewExists);
				
				textView.setText(items.get(position));
				if (conWithIpAlreadyExists(items.get(position))) {
					textViewExists.setText(R.string.auto_detect_dialog_already_exists);
				} else {
					textViewExists.setText("");
				}
				vi.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						PopupMenu popUp = new PopupMenu(context, v);
						popUp.getMenu().add(R.string.auto_detect_dialog_submenu_add_profile);
						popUp.getMenu().add(R.string.auto_detect_dialog_submenu_connect);
						popUp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Each detected host gets a fresh IV, port 5900, a nickname made
								// of the localized prefix plus the address, and an empty password,
								// so connecting asks for one.
								EncryptedConnectionBean detectedProfile = new EncryptedConnectionBean(mEncryptionKey, EncodeDecodeAES.generateIV());
								detectedProfile.setAddress(availableSmSv.get(position));
								detectedProfile.setPort(5900);
								detectedProfile.setNickname(getResources().getString(R.string.autodetected_profile)
										+ " " + availableSmSv.get(position));
								detectedProfile.setPassword("");
								
								// The two menu items are told apart by their title, compared with
								// the add-profile string.
								if (item.getTitle().toString().equals(getResources().
										getString(R.string.auto_detect_dialog_submenu_add_profile))) {
									detectedProfile.insertDatabase(mDatabase.getWritableDatabase());
									// The new profile goes where its nickname falls in sorted
									// order among the current nicknames; refreshing
									// AutoDetectAdapter then marks the host as existing.
									int i = findAutodetectIndexPosition(mConnections,detectedProfile.getNickname());
									mConnections.add(i,detectedProfile);
									mAdapter.notifyDataSetChanged();
									AutoDetectAdapter.this.notifyDataSetChanged();
								} else {
									// Connect stops the scan, closes its dialog and stops the
									// connection checks before asking for the password.
									cancelFlag = true;
									cancel(true);
									dialog.dismiss();
									dialog.cancel();
									if (mCheckConnectionsTask != null) {
										mCheckConnectionsTask.cancel(true);
									}
									mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
									ContentValues cv = detectedProfile.getValues();
									Intent intent = new Intent(mActivity,VncCanvasActivity.class);
									intent.putExtra(VncConstants.encryptionKey, mEncryptionKey);
									intent.putExtra(VncConstants.appPASSWORD, mAppPassword);
									showQuickPwInput(intent, cv);
								}
								return true;
							}

							// Sorts the new nickname together with all current ones and returns
							// its index, the first equal entry when names repeat. With current
							// names A and Z and new name M, the sorted list is A, M, Z and the
							// result is 1. The index never exceeds mConnections.size(), so add(i,
							// ...) stays in range.
							private int findAutodetectIndexPosition(ArrayList<EncryptedConnectionBean> mConnections, String nickname) {
								ArrayList<String> nicknames = new ArrayList<String>();
								int i;
								
								nicknames.add(nickname);
								
								for (i = 0; i < mConnections.size(); i++ ){
									nicknames.add(mConnections.get(i).getNickname());
								}
								Collections.sort(nicknames);
								for (i = 0; i < nicknames.size(); i++){
									if (nicknames.get(i).equals(nickname)){
										 nicknames.clear();
										 return i;
									} 
								}
								nicknames.clear();
								return 0;
							}
						});
						popUp.show();
					}

					// Asks for the VNC password of a detected host. Unlike showLatePwInput it
					// offers no save checkbox and puts no savePASSWORD extra.
					private void showQuickPwInput(Intent intent, ContentValues cv) {

						EditText input = new EditText(context);
						input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
						LinearLayout lilay = new LinearLayout(context);
						lilay.setOrientation(LinearLayout.VERTICAL);
						lilay.addView(input);
						TextView title = new TextView(context);
						title.setText(R.string.pw_late_dialog_title);
						title.setPadding(10, 10, 10, 10);
						title.setGravity(Gravity.CENTER);
						title.setTextSize(20);

						final AlertDialog dialog = new AlertDialog.Builder(context)
							.setCustomTitle(title)
							.setMessage(R.string.pw_late_dialog_message)
							.setView(lilay)
							.setCancelable(true)
							.setNegativeButton(R.string.pw_late_dialog_negative, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									dialog.cancel();
								}
							})
							.setPositiveButton(R.string.pw_late_dialog_positive, 
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int whichButton) {

									try {
										// The typed password is encrypted with the app key and the
										// profile's own IV; if encryption throws, the empty
										// password stays and the connection still goes ahead.
										cv.put(EncryptedConnectionBean.COLUMN_PASSWORD, 
												EncodeDecodeAES.encrypt(getEncryptionKey(),
														input.getText().toString(), cv.getAsByteArray(EncryptedConnectionBean.COLUMN_IV)));
									} catch (Exception e) {
										e.printStackTrace();
									}
									intent.putExtra(VncConstants.CONNECTION, cv);

									InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									// Toggles the soft keyboard that was forced visible for the
									// password field.
									keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

									if (alertBeforeConnect) {
										alertBeforeConnect(intent);
									} else {
										mIsOtherActivityStarted = true;
										mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
										startActivityForResult(intent, VNC_ACTIVITY);
									}
								}
							}).show();
						
						// When the field gains focus, the dialog window asks for the keyboard to
						// stay visible.
						input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}
							}
						});
					}

				});
				return vi;
			}
		}
	}
	
	/****************************************** Initial passwords alert *****************************************/ 
	
	public void showTermOfUseOnAppStart() {
		
		// Terms of use, shown until accepted; the dialog cannot be cancelled, accepting stores
		// false under SHOW_ACCEPT_TERMOFUSE, and declining finishes the activity.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();

		TextView title = new TextView(this);
		title.setText(R.string.alert_term_of_use);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		
		WebView wv = new WebView(context);
		// The page comes from the app's assets, from a folder whose name ends with the
		// localized_asset string, so each language loads its own copy.
		wv.loadUrl("file:///android_asset/doku" + getResources().getString(R.string.localized_asset) + "/TermsOfUse.htm");
		LinearLayout lilay = new LinearLayout(this);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(wv);

		new AlertDialog.Builder(this)
			.setCustomTitle(title)
			.setView(lilay)
			.setCancelable(false)
			.setPositiveButton(R.string.accept_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					showTermofUse = false;
					editor.putBoolean(SHOW_ACCEPT_TERMOFUSE, showTermofUse);
					editor.commit();
				}
			})
			.setNegativeButton(R.string.decline_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
	}

	public void showAlertOnAppStart() {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		// The checkbox is inverted into alertOnAppStart, which OK stores, so a checked box keeps
		// the alert from appearing again.
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_this_again);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				alertOnAppStart = !isChecked;
			}
		});
		
		TextView title = new TextView(this);
		title.setText(R.string.alert_on_app_start_title);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		new AlertDialog.Builder(this)
			.setCustomTitle(title)
			.setCancelable(false)
			.setView(checkBox)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					editor.putBoolean(ALERT_ON_APP_START, alertOnAppStart);
					editor.commit();
				}
			}).show();
	}

	/**
	 * Shown by AutoDetectTask when the first octet of the netmask is not 255.
	 */
	public void showNoNetworkPropertiesAlert() {

		TextView title = new TextView(this);
		title.setText(R.string.error_alert_title);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		new AlertDialog.Builder(this)
				.setCustomTitle(title)
				.setCancelable(false)
				.setMessage(R.string.alert_no_network_properties)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						dialog.cancel();
					}
				}).show();
	}

	private void showLatePwInput(final Intent intent, final ContentValues cv) {
		
		// Asks for a profile password that was not stored with the profile.
		EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.pw_late_dialog_checkbox_text);
		// mSavePassword starts false for each prompt and then follows the checkbox.
		mSavePassword = false;
		
		LinearLayout lilay = new LinearLayout(this);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(input);
		lilay.addView(checkBox);
		
		TextView title = new TextView(this);
		title.setText(R.string.pw_late_dialog_title);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				mSavePassword = isChecked;
			}
		});

		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setCustomTitle(title)
			.setMessage(R.string.pw_late_dialog_message)
			.setView(lilay)
			.setCancelable(true)
			.setNegativeButton(R.string.pw_late_dialog_negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					dialog.cancel();
				}
			})
			.setPositiveButton(R.string.pw_late_dialog_positive,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {

					try {
						// Encrypted with the app key and the IV stored in the profile values; an
						// exception leaves the empty password in place.
						cv.put(EncryptedConnectionBean.COLUMN_PASSWORD, EncodeDecodeAES.encrypt(getEncryptionKey(),
								input.getText().toString(), cv.getAsByteArray(EncryptedConnectionBean.COLUMN_IV)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					intent.putExtra(VncConstants.CONNECTION, cv);
					intent.putExtra(VncConstants.savePASSWORD, mSavePassword);

					InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

					// Order of steps: the save warning first when saving is chosen and the warning
					// is still enabled, then the connect disclaimer, else the VNC screen starts
					// directly; each later step is reached from the earlier dialog's positive
					// button.
					if (showSaveAlertAgain && mSavePassword) {
						dialog.dismiss();
						dialog.cancel();
						alertBeforeSave(intent, cv);
					} else if (alertBeforeConnect) {
						alertBeforeConnect(intent);
					} else {
						mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
						mIsOtherActivityStarted = true;
						startActivityForResult(intent, VNC_ACTIVITY);
					}
				}
			}).create();

		// Cancelling, including through the negative button, which calls cancel, restarts the
		// connection checks that the row click stopped.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mCheckCon) {
					mCheckConnectionsHandler.post(checkConnectionsRunnable);
				}
			}
		});

		dialog.show();

		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}

	/**
	 * Warns before a typed password is stored. Back cannot close it, but the negative button calls
	 * cancel, which clears the password in cv and restarts the connection checks; that button also
	 * resets showSaveAlertAgain to true whatever the checkbox says.
	 */
	public void alertBeforeSave(final Intent intent, final ContentValues cv) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();

		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_this_again);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				showSaveAlertAgain = !isChecked;
			}
		});
		
		TextView title = new TextView(this);
		title.setText(R.string.alert_before_save_title);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setCustomTitle(title)
			.setCancelable(false)
			.setView(checkBox)
			.setPositiveButton(R.string.alert_before_leave_positive_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					// Only the positive button stores the checkbox choice.
					editor.putBoolean(SHOW_SAVE_ALERT_AGAIN, showSaveAlertAgain);
					editor.commit();

					if (alertBeforeConnect) {
						alertBeforeConnect(intent);
					} else {
						mIsOtherActivityStarted = true;
						mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
						startActivityForResult(intent, VNC_ACTIVITY);
					}
				}
			})
			.setNegativeButton(R.string.alert_before_leave_negative_button,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					showSaveAlertAgain = true;
					dialog.dismiss();
					dialog.cancel();
				}
			}).create();
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cv.put(EncryptedConnectionBean.COLUMN_PASSWORD, "");
				if (mCheckCon) {
					mCheckConnectionsHandler.post(checkConnectionsRunnable);
				}
			}
		});
		
		dialog.show();
	}

	/**
	 * Disclaimer before connecting, showing the localized gestures page. OK stores the checkbox
	 * choice and starts the VNC screen; cancelling with back or a tap outside restarts the
	 * connection checks.
	 */
	public void alertBeforeConnect(final Intent intent) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();

		TextView title = new TextView(this);
		title.setText("Disclaimer");
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		WebView wv = new WebView(context);
		wv.loadUrl("file:///android_asset/doku"
				+ getResources().getString(R.string.localized_asset) + "/Gestures.htm");
		
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_this_again);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				alertBeforeConnect = !isChecked;
			}
		});

		View dividerView = new View(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0.0f);
		dividerView.setLayoutParams(lp);
		dividerView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
		// The web view takes all remaining height (weight 1) and the 2 px divider none, so the
		// checkbox stays visible below the page.
		LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		wv.setLayoutParams(webViewParams);
		
		LinearLayout lilay = new LinearLayout(this);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(wv);
		lilay.addView(dividerView);
		lilay.addView(checkBox);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context)
			.setCustomTitle(title)
			.setView(lilay)
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					editor.putBoolean(ALERT_BEFORE_CONNECT, alertBeforeConnect);
					editor.commit();
					mIsOtherActivityStarted = true;
					mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
					startActivityForResult(intent, VNC_ACTIVITY);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					dialog.cancel();
					if (mCheckCon) {
						mCheckConnectionsHandler.post(checkConnectionsRunnable);
					}
				}
			});
		alert.show();
	}
	
	/**
	 * Three cases: no key ever set up leads to the set-password dialog; if deriving a key from the
	 * empty password returns null, the enter-password dialog follows; otherwise the app runs
	 * without a password and the list is loaded right away.
	 */
	private void openPasswordAlert() {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean encryptionKeyInitialized = settings.getBoolean(ENCRYPTION_KEY_INITIALIZED, false);
		
		if (!encryptionKeyInitialized) {
			openSetPasswordAlert();
		}
		else {
			byte[] encryptionKey = EncryptionSeed.getEncryptionKey("", context);
			if (encryptionKey == null) {
				openEnterPasswordAlert();
			}
			else {
				showAppDialogs();
				mIsAppInitialized = false;
				mAppPassword = "";
				mEncryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);
				invalidateListView();
			}
		}
	}
	
	/**
	 * First-run dialog; Save checks the fields itself, so the dialog stays open on an empty or
	 * mismatched password.
	 */
	public void openSetPasswordAlert() {
		
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.set_password_checkbox_text);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				mUseNoAppPassword = isChecked;
			}
		});
		
		// getTextSize returns pixels while setTextSize takes sp, so dividing by scaledDensity lets
		// the info text match the checkbox: 42 px at density 3.0 gives 14 sp.
		float textSize = checkBox.getTextSize();
		textSize = textSize/context.getResources().getDisplayMetrics().scaledDensity;
		
		TextView labelInfo = new TextView(context);
		labelInfo.setText(R.string.set_password_dialog_text);
		labelInfo.setPadding(10, 10, 10, 10);
		labelInfo.setGravity(Gravity.LEFT);
		labelInfo.setTextSize(textSize);
		
		TextView label = new TextView(context);
		label.setText(R.string.enter_new_password);
		label.setPadding(10, 10, 10, 10);
		label.setGravity(Gravity.LEFT);
		labelInfo.setTextSize(textSize);
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		
		TextView label2 = new TextView(context);
		label2.setText(R.string.confirm_new_password);
		label2.setPadding(10, 10, 10, 10);
		label2.setGravity(Gravity.LEFT);
		labelInfo.setTextSize(textSize);
		final EditText input2 = new EditText(context);
		input2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		
		TextView title = new TextView(context);
		title.setText(R.string.set_password);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		ScrollView sv = new ScrollView(context);
		LinearLayout lilay = new LinearLayout(context);
		sv.addView(lilay);
		lilay.setOrientation(LinearLayout.VERTICAL);
		
		lilay.addView(labelInfo);
		lilay.addView(label);
		lilay.addView(input);
		lilay.addView(label2);
		lilay.addView(input2);
		lilay.addView(checkBox);

		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setCustomTitle(title)
			.setView(sv)
			.setCancelable(false)
			.setPositiveButton(R.string.save_button_text, new DialogInterface.OnClickListener() {
				// Placeholder; onShow replaces the button's click handling so a failed check does
				// not dismiss the dialog.
				public void onClick(DialogInterface dialog, int id) {
	                //'Save' button will be overridden
				}
			}).create();

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(final DialogInterface theDialog) {
		    		
		            Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		            saveButton.setOnClickListener(new View.OnClickListener() {

		                @Override
		                public void onClick(View v) {
		                	if(!mUseNoAppPassword){
		                		if(input.getText().toString().isEmpty()){
		                			Utils.openToast((context.getString(R.string.set_empty_password_text)), context);
		                		}
		                		else if(!(input.getText().toString().compareTo(input2.getText().toString())==0)){
		                			Utils.openToast(context.getString(R.string.wrong_new_password), context);
		                		}
		                		else {
		                			theDialog.dismiss();
		                			mAppPassword = input.getText().toString();
		                			// The seed is initialized before the key is derived from it,
		                			// and the key must exist before checkForDataMigration, which
		                			// does nothing while mEncryptionKey is null.
		                			EncryptionSeed.initializeEncryptionSeed(mAppPassword, context);
		    						// Get encryption key based on a new password
		    						mEncryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);
		    						checkForDataMigration();
		    						
		    						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    						final SharedPreferences.Editor editor = settings.edit();
		    						// Stored only after migration; from then on openPasswordAlert
		    						// sends later starts past the set-password dialog.
		    						editor.putBoolean(ENCRYPTION_KEY_INITIALIZED, true);
		    						editor.commit();
		    							                			
		                			Utils.openToast(context.getString(R.string.saved_password), context);
		    						showAppDialogs();
		    						// Cleared after checkForDataMigration, which therefore adds
		    						// the demo profile on this first setup.
		    						mIsAppInitialized = false;
		                		}
		                	}
		                	else {
		                		// No app password required: use an empty password
		    					theDialog.dismiss();
		    					// Same steps as above with an empty password, which
		    					// openPasswordAlert later detects by getting a key for the empty
		    					// password.
		    					mAppPassword = "";
		                		EncryptionSeed.initializeEncryptionSeed(mAppPassword, context);
		                		mEncryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);
		                		checkForDataMigration();
		                		
		                		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								final SharedPreferences.Editor editor = settings.edit();
		                		editor.putBoolean(ENCRYPTION_KEY_INITIALIZED, true);
		                		editor.commit();

		                		showAppDialogs();
		                		mIsAppInitialized = false;
	                		}
		                }
		            });
					
				}
			});
			
			dialog.show();
	}
	
	/**
	 * Replaces a forgotten app password. Cancel returns to the enter-password dialog; Save checks
	 * the fields itself, so the dialog stays open on errors.
	 */
	public void openResetPasswordAlert() {

		TextView message = new TextView(context);
		message.setText(R.string.reset_password_explanation);
		message.setPadding(10, 10, 10, 10);
		message.setGravity(Gravity.LEFT);
		message.setTextSize(20);
		
		TextView label = new TextView(context);
		label.setText(R.string.enter_new_password);
		label.setPadding(10, 10, 10, 10);
		label.setGravity(Gravity.LEFT);
		label.setTextSize(20);
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		
		TextView label2 = new TextView(context);
		label2.setText(R.string.confirm_new_password);
		label2.setPadding(10, 10, 10, 10);
		label2.setGravity(Gravity.LEFT);
		label2.setTextSize(20);
		final EditText input2 = new EditText(context);
		input2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		
		TextView title = new TextView(context);
		title.setText(R.string.reset_password);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		ScrollView sv = new ScrollView(context);
		LinearLayout lilay = new LinearLayout(context);
		sv.addView(lilay);
		lilay.setOrientation(LinearLayout.VERTICAL);
		
		lilay.addView(message);
		lilay.addView(label);
		lilay.addView(input);
		lilay.addView(label2);
		lilay.addView(input2);

		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setCustomTitle(title)
				.setView(sv)
				.setCancelable(false)
				.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						openEnterPasswordAlert();
					}
				})
				.setPositiveButton(R.string.save_button_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
		                //'Save' button will be overridden
					}
				}).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(final DialogInterface theDialog) {
		    		
		            Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		            saveButton.setOnClickListener(new View.OnClickListener() {

			            @Override
			            public void onClick(View v) {
			            	
			            	// Checking password conditions
			            	if(input.getText().toString().isEmpty()) {
	                			Utils.openToast((context.getString(R.string.set_empty_password_text)), context);
			            	}
			            	else if(!(input.getText().toString().compareTo(input2.getText().toString())==0)){
	                			Utils.openToast(context.getString(R.string.wrong_new_password), context);
	                		}
			            	else {
		    					theDialog.dismiss();
			            		// Cleared before checkForDataMigration, so a reset never re-adds
			            		// the demo profile; once migration is done, that call erases the
			            		// fields stored under the old key.
			            		mIsAppInitialized = false;
		    					
		    					// Set new password
		    					mAppPassword = input.getText().toString();
		    					// Initialize new encryption seed based on a new password
		    				    EncryptionSeed.initializeEncryptionSeed(mAppPassword, context);
		    				    // Get encryption key based on a new password
		    				    mEncryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);
		    				    checkForDataMigration();

		    				    Utils.openToast(context.getString(R.string.saved_password), context);
			            	}
				    }			
		    });
	    }					
		});
		
		dialog.show();
	}
	
	/**
	 * Login at start when an app password exists. Reset opens the reset dialog; Login derives the
	 * key and keeps the dialog open with a message when the key comes back null.
	 */
	public void openEnterPasswordAlert() {
		
		TextView label = new TextView(context);
		label.setText(R.string.authentication_password);
		label.setPadding(10, 10, 10, 10);
		label.setGravity(Gravity.LEFT);
		label.setTextSize(20);
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		TextView title = new TextView(context);
		title.setText(R.string.login_password);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		ScrollView sv = new ScrollView(context);
		LinearLayout lilay = new LinearLayout(context);
		sv.addView(lilay);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(label);
		lilay.addView(input);

		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setCustomTitle(title)
				.setView(sv)
				.setCancelable(false)
				.setNegativeButton(R.string.reset_button_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								openResetPasswordAlert();
							}
				})
				.setPositiveButton(R.string.login_password, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
	                	//'Save' button will be overridden
					}
				}).create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface theDialog) {
	    		
	            Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	            saveButton.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {
	                	
	                	mAppPassword = input.getText().toString();
	                	mEncryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);
	                	if (mEncryptionKey == null) {
	                		Utils.openToast(context.getString(R.string.wrong_password), context);
	                	}
	                	else {
		                	theDialog.dismiss();
	    					// Correct password: the start dialogs show and the list is loaded with
	    					// the derived key.
	    					showAppDialogs();
		                	invalidateListView();	
		                	mIsAppInitialized = false;
	                	}
	                }
	            });
				
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Re-login after the app comes back from outside. It only checks the typed password;
	 * mEncryptionKey and mAppPassword stay as they are. It has no cancel path, so only a correct
	 * password closes it.
	 */
	public void openLoginPasswordDialog(final Context context) {
		
		TextView label = new TextView(context);
		label.setText(R.string.authentication_password);
		label.setPadding(10, 10, 10, 10);
		label.setGravity(Gravity.LEFT);
		label.setTextSize(20);
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		TextView title = new TextView(context);
		title.setText(R.string.login_password);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		ScrollView sv = new ScrollView(context);
		LinearLayout lilay = new LinearLayout(context);
		sv.addView(lilay);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(label);
		lilay.addView(input);

		mLoginDialog = new AlertDialog.Builder(context)
				.setCustomTitle(title)
				.setView(sv)
				.setCancelable(false)
				.setPositiveButton(R.string.login_password, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
	                	//'Save' button will be overridden
					}
				}).create();
		
		mLoginDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface theDialog) {
	    		
	            Button saveButton = mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	            saveButton.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {
	                	
	                	byte[] encryptionKey = EncryptionSeed.getEncryptionKey(input.getText().toString(), context);
	                	if (encryptionKey == null) {
	                		Utils.openToast(context.getString(R.string.wrong_password), context);
	                	}
	                	else {
	                		// Clearing mLoginDialog lets onRestart or onActivityResult open a new
	                		// prompt next time.
	                		mLoginDialog = null;
		                	theDialog.dismiss();
	                	}
	                }
	            });
				
			}
		});
		
		mLoginDialog.show();
	}
	
	/****************************************** Data migration support *****************************************/ 
	
	@SuppressWarnings("deprecation")
	private void checkForDataMigration() {
		
		// Runs after each new key: the first migration or the erase after a reset, then the demo
		// profile on first setup, then the list reload.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		
		try {
			// Nothing happens without a key.
			if (mEncryptionKey != null){
				boolean isMigrationRequired = settings.getBoolean(DATA_MIGRATION_REQUIRED, true);
				if (isMigrationRequired) {
					int apiVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

					// Migration runs only while DATA_MIGRATION_REQUIRED is unset or true and the
					// installed versionCode is at most 8. The flag is cleared before
					// re-encrypting, so the re-encryption runs at most once even if it throws,
					// and on any versionCode, so that a later reset erases the passwords.
					// Set it to false for future version upgrades
					editor.putBoolean(DATA_MIGRATION_REQUIRED, false);
					editor.commit();
					if (VERSION_CODE_FOR_ENCRYPTION_CHANGE >= apiVersionCode) {
						changingEncryptionSeed();
					}
				}
				else {
					// Rest of passwords should be erased if user reset the current password
					eraseConnPasswordOnReset();
				}
					
				// mIsAppInitialized is still true here only on the set-password path.
				if (mIsAppInitialized) {
					addDemoProfile();
				}
				invalidateListView();
			}
		} 
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites every stored profile from the old password format to records encrypted with
	 * mEncryptionKey.
	 */
	public void changingEncryptionSeed() {

		ArrayList<ConnectionBean> connections = new ArrayList<ConnectionBean>();
		// Reads the rows as plain ConnectionBean records, whose password column still holds data
		// in the old format.
		ConnectionBean.fillList(mDatabase.getReadableDatabase(), connections);

		Iterator<ConnectionBean> it = connections.iterator();
		mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);

		while (it.hasNext()) {
			ConnectionBean con = it.next();
			ContentValues cv = con.getValues();

			if (cv != null) {
				String password = null;
				try {
					// The old format is decrypted with Utils.getMacSeed; if that throws, a null
					// password is re-encrypted.
					password = EncodeDecodeAES.decryptOldData(
							Utils.getMacSeed(), cv.getAsString(EncryptedConnectionBean.COLUMN_PASSWORD));
				} catch (Exception e) {
					e.printStackTrace();
				}
				cv.put(EncryptedConnectionBean.COLUMN_PASSWORD, password);
				
				// Encrypt with new encryption seed and update if needed
				EncryptedConnectionBean encryptedConnectionBean = mConnectionRecord.encryptConnectionBean(cv);
				mConnectionRecord.copyFrom(encryptedConnectionBean);
				mConnectionRecord.updateDatabase(mDatabase.getWritableDatabase());
			}
		}
	}
	
	public void eraseConnPasswordOnReset() {
		
		// mConnections is refilled under the new key first, then each row is rewritten.
		EncryptedConnectionBean newConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);
		newConnectionRecord.fillList(mDatabase.getReadableDatabase(), mConnections);

		Iterator<EncryptedConnectionBean> it = mConnections.iterator();
		String invalidString = "";
		mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);

		while (it.hasNext()) {
			EncryptedConnectionBean con = it.next();
			ContentValues cv = con.getValues();

			// Each profile keeps its identity but gets its password, certificate, picture and
			// display settings reset to defaults, and its port reset to 5900. The encrypted
			// columns are set under the new key; the address, unreadable under it, is emptied.
			if (cv != null) {
				try {
					cv.put(EncryptedConnectionBean.COLUMN_PASSWORD, invalidString);
					cv.put(EncryptedConnectionBean.COLUMN_CERTIFICATE, invalidString);
					cv.put(EncryptedConnectionBean.COLUMN_COLORMODEL, COLORMODEL.C24bit.nameString());
					con.setDeviceLayout(false);
					con.setEnforceEncryption(false);
					cv.put(EncryptedConnectionBean.COLUMN_ORIENTATIONPREFERENCES, 0);
					cv.put(EncryptedConnectionBean.COLUMN_PICTUREPATH, invalidString);
					con.setPort(5900);
					con.setViewOnly(false);
					con.setAddress(invalidString);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				mConnectionRecord.copyFrom(cv);
				mConnectionRecord.updateDatabase(mDatabase.getWritableDatabase());
			}
		}
	}
	
	/**
	 * Builds the new seed and key, then re-encrypts each loaded profile from the current key,
	 * which getEncryptionKey still returns, to the new one. mEncryptionKey may only change after
	 * the loop, or getEncryptionKey would hand over the new key as the old one.
	 */
	public void onChangePassword() {
				
		EncryptionSeed.initializeEncryptionSeed(mNewAppPassword, context);
		byte[] encryptionKey = EncryptionSeed.getEncryptionKey(mNewAppPassword, context);

		Iterator<EncryptedConnectionBean> it = mConnections.iterator();
		mConnectionRecord = new EncryptedConnectionBean(encryptionKey);

		while (it.hasNext()) {
			EncryptedConnectionBean encConn = it.next();
			ContentValues cv = encConn.getValues();

			if (cv != null) {
				EncryptedConnectionBean encryptedConnectionBean = mConnectionRecord.
						reEncryptConnectionBean(cv, encryptionKey, getEncryptionKey());
				mConnectionRecord.copyFrom(encryptedConnectionBean.getValues());
				mConnectionRecord.updateDatabase(mDatabase.getWritableDatabase());
			}
		}
		
		// Update EncryptionKey and password
		mAppPassword = mNewAppPassword;
		mEncryptionKey = encryptionKey;
	}
	
	public void showAppDialogs() {
		
		// Show start alert and terms of use
		if(alertOnAppStart) {
			// Both may show; the terms dialog is shown second and so appears above the start
			// alert.
			showAlertOnAppStart();
		}
		if(showTermofUse) {
			showTermOfUseOnAppStart();
		}
	}
	
	/**
	 * Refills mConnections from the table under the current key, binds a fresh adapter with or
	 * without LEDs, and starts the connection checks one second later.
	 */
	private void invalidateListView() {
		
		EncryptedConnectionBean newConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);
		newConnectionRecord.fillList(mDatabase.getReadableDatabase(), mConnections);

		if(mCheckCon) {
			mAdapter = new ConnectionAdapter(this, R.layout.connection_item, mConnections);
		}
		else {
			mAdapter = new ConnectionAdapter(this, R.layout.connection_item_without_led, mConnections);
		}
		mAdapter.setNotifyOnChange(true);
		mConnectionList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		mConnectionList.invalidateViews();
		
		// Repeated posts collapse into one cycle because checkConnectionsRunnable removes its
		// pending copies each time it runs.
		if (mCheckCon) {
			mCheckConnectionsHandler.postDelayed(checkConnectionsRunnable, 1000);
		}
	}
	
	private void addDemoProfile() {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Adds the demo profile once per install; DID_ADD_DEMO_PROFILE stays true afterwards even
		// if the profile is deleted.
		boolean didAddDemoProfile = settings.getBoolean(DID_ADD_DEMO_PROFILE, false);
		if (!didAddDemoProfile) {
			EncryptedConnectionBean con = new EncryptedConnectionBean(mEncryptionKey, EncodeDecodeAES.generateIV());
			con.setNickname("Demo");
			con.setAddress(settings.getString(DEMO_PROFILE_ADDRESS, "203.0.113.10"));
			con.setPort(5902);
			con.setPassword("demo");
			con.insertDatabase(mDatabase.getWritableDatabase());
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(DID_ADD_DEMO_PROFILE, true);
			editor.commit();
		}
	}
	
	/****************************************** Lite version support *****************************************/ 
	
	private void showLiteVersionAlert(boolean autodetect) {
		
		// The auto-detect variant uses its own title.
		int titleResource = R.string.alert_on_lite_version;
		if(autodetect) {
			titleResource = R.string.alert_on_lite_version_autodetect;
		}
		Utils.liteVersionAlert(this, titleResource).show();	
	}
	
	/****************************************** Check connections support *****************************************/ 
	
	public byte[] getEncryptionKey() {
		return mEncryptionKey;
	}

	/**
	 * Probes a range of list positions on a background thread and reports each result through
	 * setConnectionLED.
	 */
	private class CheckConnectionsTask extends AsyncTask<Integer, Void, Void> {
		
		/**
		 * Index of the profile being checked; params[0] is the first visible position and
		 * params[1] the count, so rows 3 to 7 visible give (3, 5) and checks of 3 through 7.
		 */
		int currVisible;
		String ip = "";
		int port = 5900;
		EncryptedConnectionBean mCon = null;

		@Override
		protected Void doInBackground(Integer... params) {

			currVisible = params[0];

			while (currVisible < params[0] + params[1]) {
				if (currVisible < mConnections.size()) {
					mCon = mConnections.get(currVisible);
				}

				if (mCon != null) {
					ip = mCon.getAddress() == null ? "" : mCon.getAddress();
					port = mCon.getPort();
					try {
						
						// Ping the host first (100 ms timeout), then try to open the port (500 ms timeout)
						if (InetAddress.getByName(ip).isReachable(100) && !ip.equals("")) {
							try {
								mCheckConnectionsSocket = new Socket();
								mCheckConnectionsSocket.connect(new InetSocketAddress(ip, port), 500);
								// The LED index is relative to the first visible row at report
								// time, matching getChildAt: 2 means the port accepted a
								// connection, 1 reachable but the connect failed, 0 not reachable.
								setConnectionLED(currVisible - mConnectionList.getFirstVisiblePosition(), 2);
								mCheckConnectionsSocket.close();
							} catch (IOException e) {
								setConnectionLED(currVisible - mConnectionList.getFirstVisiblePosition(), 1);
							}
						} else {
							setConnectionLED(currVisible - mConnectionList.getFirstVisiblePosition(), 0);
						}

					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				currVisible++;
			}
			return null;
		}
	}

	/**
	 * Posts to the main-thread handler because the probe runs on a background thread and views may
	 * only change on the main thread. currVisible is a child index among the visible rows; a row
	 * scrolled away gives null and is only logged.
	 */
	private void setConnectionLED(final int currVisible, final int isWorking) {

		mCheckConnectionsHandler.post(new Runnable() {
			public synchronized void run() {

				View child = mConnectionList.getChildAt(currVisible);
				if (child != null) {
					ImageView led = (ImageView) child.findViewById(R.id.connectionLED);
					Drawable onDrawable;
					switch (isWorking) {
					case 0: // Not reachable
						onDrawable = getResources().getDrawable(R.drawable.led_grey);
						break;
					case 1: // Port not open
						onDrawable = getResources().getDrawable(R.drawable.led_yellow);
						break;
					case 2: // Connected
						onDrawable = getResources().getDrawable(R.drawable.led_green);
						break;
					// Any other state leaves the LED unchanged.
					default:
						return;
					}
					if (led.getDrawable() != onDrawable) {
						led.setImageDrawable(onDrawable);
						led.refreshDrawableState();
					}
				} 
				else {
					Log.e("_thread_state_", "Child was NULL");
				}
			}
		});
	}

	/**
	 * Latest probe task, kept so row clicks and Connect can cancel it.
	 */
	private static AsyncTask<Integer, Void, Void> mCheckConnectionsTask;

	/**
	 * Starts a check of the visible rows, then reschedules itself two seconds later; removing
	 * pending copies first leaves a single pending run however often it was posted.
	 */
	Runnable checkConnectionsRunnable = new Runnable() {
		public void run() {
			mCheckConnectionsTask = new CheckConnectionsTask();
			// Count is last visible minus first visible plus one, e.g. 7 - 3 + 1 = 5 rows.
			mCheckConnectionsTask.execute(mConnectionList.getFirstVisiblePosition(), mConnectionList.getLastVisiblePosition() - mConnectionList.getFirstVisiblePosition() + 1);
			mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
			mCheckConnectionsHandler.postDelayed(checkConnectionsRunnable, 2000);
		}
	};
	
	/****************************************** Connection Adapter *****************************************/ 
	
	public View.OnClickListener onDeleteConnectionItem;
	/**
	 * Row action listeners, built in onCreate and attached by ConnectionAdapter.getView on each
	 * bind.
	 */
	public View.OnClickListener onDuplicateConnectionItem;
	private View.OnClickListener onClickConnectionItem;
	
	/**
	 * Binds profiles to rows; the list passed in is the shared mConnections, so changes to it show
	 * after notifyDataSetChanged.
	 */
	private class ConnectionAdapter extends ArrayAdapter<EncryptedConnectionBean> {
	
		private final ArrayList<EncryptedConnectionBean> items;
	
		public ConnectionAdapter(Context context, int textViewResourceId, ArrayList<EncryptedConnectionBean> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
	
		public ConnectionAdapter(Context context, int textViewResourceId, EncryptedConnectionBean[] items) {
			super(context, textViewResourceId, items);
			this.items = new ArrayList<EncryptedConnectionBean>(Arrays.asList(items));
		}
		
		/**
		 * Background of the edit button frame while edit mode is on.
		 */
		private static final String EDIT_MODE_ACTIVE_COLOR = "#0F54BA";
	
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
	
			// New rows use the layout matching mCheckCon; recycled rows keep the layout they were
			// inflated with.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if(mCheckCon) { // Check connections enabled
					v = vi.inflate(R.layout.connection_item, null);
				}
				else { // Check connections disabled
					v = vi.inflate(R.layout.connection_item_without_led, null);
				}
			}
	
			// Listeners are reset on every bind because rows are recycled across positions.
			v.setOnClickListener(onClickConnectionItem);
	
			EncryptedConnectionBean connection = items.get(position);
			if (connection != null) {
				TextView connectionAddress = (TextView) v.findViewById(R.id.connectionAddress);
				TextView connectionName = (TextView) v.findViewById(R.id.connectionName);
				ImageView iv = (ImageView) v.findViewById(R.id.connectionPicture);
	
				if (connectionName != null) {
					connectionName.setText(connection.getNickname());
				}
	
				if (connectionAddress != null) {
					connectionAddress.setText(connection.getAddress());
				}
	
				if (iv != null) {
					// The default picture is set first, so a recycled row never keeps another
					// profile's picture when this one has no picture file.
					iv.setImageResource(R.drawable.screenshot);
	
					if (connection.getPicturePath() != null) {
						File file = new File(connection.getPicturePath());
						if (file.exists()) {
							iv.setImageURI(Uri.fromFile(file));
						}
					}
				}
			}
	
			LinearLayout actions = (LinearLayout) v.findViewById(R.id.actionsLayout);
			// Edit mode shows the duplicate and delete buttons; their listeners find the row again
			// through getPositionForView.
			if (mActionMode == EDIT_MODE) {
				actions.setVisibility(View.VISIBLE);
				
				Button actionDuplicate = (Button) v.findViewById(R.id.duplicate);
				Button actionDelete = (Button) v.findViewById(R.id.delete);
				
				actionDuplicate.setOnClickListener(onDuplicateConnectionItem);
				actionDelete.setOnClickListener(onDeleteConnectionItem);
			} 
			else {
				actions.setVisibility(View.GONE);
			}
			
			return v;
		}
	}
}
