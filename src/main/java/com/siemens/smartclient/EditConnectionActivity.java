/*
 * Edits one connection profile in a form and hands it back to the caller as the activity result.
 * onCreate builds an EncryptedConnectionBean from the intent, either filled from passed values or
 * fresh with a new IV. It then loads the widgets from the bean and wires the save, back and
 * certificate buttons. Saving copies the widgets back into the bean through
 * updateConnectionRecordFromView and returns getValues() with RESULT_OK; leaving compares widgets
 * to the bean through isProfileEdited and asks before discarding changes. When the intent carries
 * a non-empty app password, coming back to the activity shows a login prompt that closes only once
 * EncryptionSeed yields a key for the typed text.
 */
package com.siemens.smartclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.siemens.db.EncodeDecodeAES;
import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient_us_lite.R;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class EditConnectionActivity extends Activity
{
	// GUI elements
	private EditText mAddress;
	private EditText mPort;
	private EditText mNickname;
	private EditText mPassword;
	private Spinner mColor;
	private Spinner mLayoutMode;
	private Button mSave;
	private CheckBox mEnforceEncryptionCheckbox;
	private Button mResetCertificateButton;
	private Button mShowCertificateButton;
	private ImageView mFakeBackButton;
	
	/**
	 * Set as soon as the password field gains focus, which also clears it, so isProfileEdited
	 * reports an edit even if the same password is retyped.
	 */
	private boolean mIsPasswordChanged = false;
	private boolean mIsCreatingNew;
	/**
	 * The profile being edited; widgets are loaded from it and saved back into it, and its values
	 * are what the caller receives.
	 */
	private EncryptedConnectionBean mConnectionRecord;
	private boolean mLiteVersion;
	private final Context context = this;
	/**
	 * Controls the warning shown before saving a non-empty password. It is read from preferences
	 * in onCreate and toggled by the checkbox in alertBeforeSave, but only persisted when that
	 * dialog is confirmed.
	 */
	private boolean showSaveAlertAgain;
	private byte[] mEncryptionKey = null;
	/**
	 * Taken from the intent; a non-empty value makes onRestart ask for the login password.
	 */
	private String mAppPassword;
	/**
	 * Non-null only while the login prompt is open. onSaveInstanceState records it so the prompt
	 * reopens after recreation, and onRestart checks it to avoid stacking a second prompt.
	 */
	private AlertDialog mLoginDialog = null;
	
	public EditConnectionActivity()
	{
	}
	
	public EditConnectionActivity(Context context)
	{
	}
	
	/**
	 * onCreate always assigns a new record, so a record set before onCreate runs is replaced.
	 */
	public void setConnectionRecord(EncryptedConnectionBean mConnectionRecord)
	{
		this.mConnectionRecord = mConnectionRecord;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_connection);
		Bundle extras = getIntent().getExtras();
		mAppPassword = getIntent().getStringExtra(VncConstants.appPASSWORD);
		mEncryptionKey = getIntent().getByteArrayExtra(VncConstants.encryptionKey);
		// With the auto-detect flag set, a new record is built; the detected address fills it in
		// below.
		if (!extras.getBoolean(VncConstants.autoDetectFlag)) {
		    // With passed values the bean takes its fields from them; without any, a fresh bean
		    // gets a newly generated IV.
		    ContentValues cv = extras.getParcelable(VncConstants.CONNECTION);
		    if (cv != null) {
		        mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey); 
		        mConnectionRecord.copyFrom(cv);
	        } else {
	            mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey, EncodeDecodeAES.generateIV());
	        }
		} else {
			mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey, EncodeDecodeAES.generateIV());
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showSaveAlertAgain = settings.getBoolean(SmartClient.SHOW_SAVE_ALERT_AGAIN, true);
		mFakeBackButton = (ImageView)findViewById(R.id.fakeBackButton);
		mAddress=(EditText)findViewById(R.id.textIP);
		mPort=(EditText)findViewById(R.id.textPORT);
		mPassword = (EditText) findViewById(R.id.textPASSWORD);
		mNickname = (EditText)findViewById(R.id.textNickname);
		mEnforceEncryptionCheckbox = (CheckBox) findViewById(R.id.enforceEncrpytionCheckbox);
		mResetCertificateButton = (Button) findViewById(R.id.resetCertificate);
		mShowCertificateButton = (Button) findViewById(R.id.showCertificate);
		// Tests only whether a bool resource named liteversion exists; getIdentifier returns 0
		// when it does not, and the resource's value is never read.
		mLiteVersion = (getResources().getIdentifier("liteversion", "bool", getPackageName()) != 0);
		mSave = (Button)findViewById(R.id.fakeButtonSave);
		
		// handle click event on save
		mSave.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                //alert before save profile to inform the security risk if the password is not empty
                if (mPassword.getText().length()!=0 && showSaveAlertAgain) {
                    alertBeforeSave();
                } else {
                    updateConnectionRecordFromView();
                    // send back user profile
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(VncConstants.CONNECTION, mConnectionRecord.getValues());

                    setResult(RESULT_OK,resultIntent);
                    finish();
                }
            }
         });
	
	    //handle click event on the back button
		mFakeBackButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                alertBeforeLeave();
            }
         });
		
		//listener to detect if the password is changed
		mPassword.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The stored password is never edited in place: focusing clears it, so the user
				// must retype it, and leaving it empty saves an empty password.
				if (hasFocus)
				{
					mIsPasswordChanged= true;
					mPassword.setText("");
				}
				
			}
		});
		
		if (mLiteVersion) {
			mEnforceEncryptionCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// In lite builds the box is forced back to unchecked after any change, so
					// enforce encryption is never turned on, and an alert explains why.
					buttonView.setChecked(false);
					Utils.liteVersionAlert(context, R.string.ssl_lite_not_supported).show();
                }});
				
			mResetCertificateButton.setVisibility(View.GONE);
			mShowCertificateButton.setVisibility(View.GONE);
		} else {
			mResetCertificateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Clears the certificate held in the bean, then removes the stored copy
					// through a writable database.
					mConnectionRecord.setCertificate(null);
					mConnectionRecord.resetCertificate(new VncDatabase(context).getWritableDatabase());
					Utils.showToast(context, getResources().getString(R.string.ssl_certificate_deleted));
                }});

			mShowCertificateButton.setOnClickListener(new OnClickListener() {
				@Override
	            public void onClick(View v) {
					String displayString =  getResources().getString(R.string.ssl_no_certificate);
					if (mConnectionRecord.getCertificate() != null) {
						try {
							// The stored bytes are parsed as X.509; if parsing fails, the "no
							// certificate" text is shown instead.
							X509Certificate storedCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(mConnectionRecord.getCertificate()));
							displayString = Utils.displayStringForCertificate(storedCertificate);
						} catch (CertificateException e) {
							e.printStackTrace();
						}
	                }

					new AlertDialog.Builder(context)
					  	.setTitle(R.string.ssl_certificate)
					  	.setMessage(displayString)
					    .setPositiveButton("OK", null)
					    .show();
				}
			});
		}
 
		mColor = (Spinner) findViewById(R.id.colorformat);

		COLORMODEL[] models = COLORMODEL.values();
		ArrayAdapter<COLORMODEL> colorSpinnerAdapter = new ArrayAdapter<COLORMODEL>(this, android.R.layout.simple_spinner_item, models);
		mColor.setAdapter(colorSpinnerAdapter);
		// A default only; updateViewFromConnectionRecord reselects the record's color model
		// afterwards.
		mColor.setSelection(0);
		
		mLayoutMode = (Spinner) findViewById(R.id.layout_mode);
		mLayoutMode.setAdapter(ArrayAdapter.createFromResource(this,R.array.layout_mode,
				android.R.layout.simple_spinner_item));
		
		// Must run after both spinners have adapters, because it selects their items by position.
		updateViewFromConnectionRecord();
		if (extras.getBoolean(VncConstants.autoDetectFlag)) {
			mNickname.setText(getResources().getString(R.string.autodetected_profile) + " " + 
							  extras.getString(VncConstants.autoDetectAddress));
			mAddress.setText(extras.getString(VncConstants.autoDetectAddress));
		}
		// A prompt that was open when the activity was recreated, e.g. on rotation, opens again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("LOGIN_DIALOG_SHOWING")) {
			openLoginPasswordDialog(context);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only records whether the login prompt is open; the typed text is not saved.
		outState.putBoolean("LOGIN_DIALOG_SHOWING", mLoginDialog != null);
	}
	
	protected void updateConnectionRecordFromView() {
        mConnectionRecord.setAddress(mAddress.getText().toString());
        try {
            // An empty or non-numeric port leaves the bean's previous port unchanged.
            mConnectionRecord.setPort(Integer.parseInt(mPort.getText().toString()));
        } catch (NumberFormatException ex) {
        }
        mConnectionRecord.setNickname(mNickname.getText().toString());
        // For an ArrayAdapter the item id equals its position, which is why
        // updateViewFromConnectionRecord can restore it with setSelection.
        mConnectionRecord.setOrientationPreferences(mLayoutMode.getSelectedItemId());
        if (mPassword != null && mPassword.getText().length() == 0) {
            mConnectionRecord.setPassword("");
        } else {
            mConnectionRecord.setPassword(mPassword.getText().toString());
        }
        // Read back in updateViewFromConnectionRecord through COLORMODEL.valueOf.
        mConnectionRecord.setColorModel(((COLORMODEL) mColor.getSelectedItem()).nameString());
        mConnectionRecord.setEnforceEncryption(mEnforceEncryptionCheckbox.isChecked());
	}

	private void updateViewFromConnectionRecord() {
	    if (mConnectionRecord != null) {
    		mAddress.setText(mConnectionRecord.getAddress());
    		mPort.setText(Integer.toString(mConnectionRecord.getPort()));
    		if(mConnectionRecord.getPassword().length()>0){
    			mPassword.setText(mConnectionRecord.getPassword());
    		}else{
    			mPassword.setText("");
    		}
    		mLayoutMode.setSelection((int)mConnectionRecord.getOrientationPreferences());
    		mNickname.setText(mConnectionRecord.getNickname());
    		
    		// valueOf throws IllegalArgumentException unless the stored string equals a constant's
    		// name exactly.
    		COLORMODEL cm = COLORMODEL.valueOf(mConnectionRecord.getColorModel());
    		COLORMODEL[] colors = COLORMODEL.values();
    		// Looks up the index of the matching constant, because the spinner's adapter holds
    		// values() in the same order.
    		for (int i = 0; i < colors.length; i++) {
    			if (colors[i] == cm) {
    				mColor.setSelection(i);
    				break;
    			}
    		}
    		mEnforceEncryptionCheckbox.setChecked(mConnectionRecord.getEnforceEncryption());
	    }
	}

	/**
	 * Restores form defaults, including port 5900; the layout mode spinner is left as it was.
	 */
	public void clearView() {
		mNickname.setText("");
		mAddress.setText("");
		mPort.setText("5900");
		mPassword.setText("");
		mColor.setSelection(0);
		mEnforceEncryptionCheckbox.setChecked(false);
	}

	public boolean isCreatingNew() {
		return mIsCreatingNew;
	}
	
	/**
	 * Stores the flag and always returns false.
	 */
	public boolean setCreatingNew(boolean b) {
		mIsCreatingNew= b;
		return false;
	}

	@Override
	public void onBackPressed() {
	    alertBeforeLeave();
	}
	
	/**
	 * The two comparisons together mean int1 == int2: for 5 and 5 both hold, while for 5 and 6 the
	 * second fails.
	 */
	public static boolean isSameInt(int int1, int int2) {
		//true if both values are equal
		return (int1 >= int2 && int1 <= int2);
	}
	
	/**
	 * Compares each widget with the bean. The password counts as edited only through
	 * mIsPasswordChanged, and the color model is not compared, so changing only the color does not
	 * trigger the leave prompt.
	 */
	private boolean isProfileEdited()
	{
		int port;
		try {
			port = Integer.parseInt(mPort.getText().toString());
		} catch (NumberFormatException ex) {
			// an unparsable port field counts as an edit
			return true;
		}
		return mIsPasswordChanged 
				||!mConnectionRecord.getNickname().equals(mNickname.getText().toString())		
				||!mConnectionRecord.getAddress().equals(mAddress.getText().toString())	
				||!isSameInt(mConnectionRecord.getPort(),port)	
				||!isSameInt((int)mConnectionRecord.getOrientationPreferences(),(int) mLayoutMode.getSelectedItemId())
				||mConnectionRecord.getEnforceEncryption() != mEnforceEncryptionCheckbox.isChecked();
	}
	
	/**
	 * Neither path calls setResult, so the caller gets the default cancelled result and the record
	 * is not returned.
	 */
	public void alertBeforeLeave()
	{
		if(!isProfileEdited()){
			
			finish();
		}else{
			
			 new AlertDialog.Builder(this)
		    .setMessage(R.string.alert_before_leave_message)
		    .setCancelable(false)
		    .setPositiveButton(R.string.alert_before_leave_positive_button, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   finish();
		           }
		        })
		    .setNegativeButton(R.string.alert_before_leave_negative_button, null)
		    .show();
		}
	}
	
	public void alertBeforeSave()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		// The checkbox flips showSaveAlertAgain immediately, even if the dialog is then cancelled;
		// only confirming writes it to preferences.
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_this_again);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showSaveAlertAgain = !isChecked;
            }});
		TextView title = new TextView(this);
	    title.setText(R.string.alert_before_save_title);
	    title.setPadding(10, 10, 10, 10);
	    title.setGravity(Gravity.CENTER);
	    title.setTextSize(20);

	    new AlertDialog.Builder(this)
	    .setCustomTitle(title)
	    .setCancelable(false)
	    .setView(checkBox)
	    .setPositiveButton(R.string.alert_before_leave_positive_button, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   // Saves the preference before finishing, so a ticked checkbox suppresses the
                   // warning on later saves as well.
                   editor.putBoolean(SmartClient.SHOW_SAVE_ALERT_AGAIN, showSaveAlertAgain);
                   editor.commit();
                   updateConnectionRecordFromView();
                    // send back user profile
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(VncConstants.CONNECTION, mConnectionRecord.getValues());

                    setResult(RESULT_OK,resultIntent);
                    finish();
               }
            })
        .setNegativeButton(R.string.alert_before_leave_negative_button, null)
        .show();
	}
	
    @Override
    protected void onRestart() {
        super.onRestart();
        // compareTo("") is non-zero exactly when the app password is non-empty.
        if (mAppPassword.compareTo("") != 0)
        {
            if (mLoginDialog == null)
                openLoginPasswordDialog(context);
        }
    }
    
    public void openLoginPasswordDialog(final Context context) {
        TextView label = new TextView(context);
        label.setText(R.string.authentication_password);
        label.setPadding(10, 10, 10, 10);
        label.setGravity(Gravity.LEFT);
        label.setTextSize(20);
        
        final EditText input = new EditText(context);
        // The password variation masks the typed characters.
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
        
        // The empty positive listener only creates the button. The real handler is attached in
        // onShow, since AlertDialog buttons exist only after showing, and it replaces the default
        // behaviour that would dismiss the dialog even on a wrong password.
        mLoginDialog =  new AlertDialog.Builder(context)
            .setCustomTitle(title)
            .setView(sv)
            
            .setCancelable(false)
            .setPositiveButton(R.string.login_password, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) { }
              })
            .create();
        mLoginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface theDialog) {
                mLoginDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null key means the password was rejected: a toast is shown and the
                        // prompt stays open.
                        byte[] encryptionKey = EncryptionSeed.getEncryptionKey(input.getText().toString(), context);
                        if(encryptionKey == null) {
                            Utils.openToast(context.getString(R.string.wrong_password), context);
                        } else {
                            // Cleared before dismissing so that onRestart and onSaveInstanceState
                            // no longer see an open prompt.
                            mLoginDialog = null;
                            theDialog.dismiss();
                        }
                    }
                });
            }
        });
        
        mLoginDialog.show();
    }
}
