/*
 * Shows and edits the app's settings, which are kept in the default SharedPreferences: the
 * foreground idle timeout, the background mode and the connection check. The controls are filled
 * from the stored values in onCreate, and only save() writes them back. Both back paths go through
 * alertBeforeLeave, which compares each control with its stored value and asks before unsaved
 * edits are dropped. A change-password dialog checks the old password against the one passed in
 * the starting intent and sends the new one as a local broadcast. When a password is set, a login
 * prompt blocks the screen after a restart until EncryptionSeed accepts the entry.
 */
package com.siemens.smartclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient_us_lite.R;

public class SettingsActivity extends Activity {

    /**
     * Holds the activity itself, so that anonymous listeners, where this would mean the listener,
     * can still build views, dialogs and toasts.
     */
    private final Context context = this;

    private ImageView mFakeBackButton;
    private Spinner mBackgroundMode;
    private SeekBar mForegroundSeekbar;
    private TextView mForegroundValue;
    private Button mSave;

    /**
     * Read from preferences in onCreate, flipped by the checkbox in alertBeforeSave, and written
     * only when that dialog is confirmed.
     */
    private boolean showSaveAlertAgain;

    private Button mResetButton;
    
    private CheckBox mCheckBoxCheckCon;
    /**
     * Mirrors the checkbox; save and isSettingEdited read this field, not the checkbox.
     */
    private boolean mCheckCon;
    
    private Button mChangePasswordButton;
    
    /**
     * Current app password: the old-password check compares against it, a successful change
     * replaces it, and onRestart treats an empty value as no password set.
     */
    private String mAppPassword;
    private String mNewPassword;
    /**
     * Set when the change button is pressed; it gates both the success branch of the change dialog
     * and the broadcast.
     */
    private boolean mIsPasswordChanged = false;
    /**
     * Non-null only while the login prompt is open; cleared only on a correct password. onRestart
     * uses it to avoid a second prompt and onSaveInstanceState persists it.
     */
    private AlertDialog mLoginDialog = null;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        
        // The password comes only from the starting intent; the rest of the class relies on this
        // field.
        mAppPassword = getIntent().getStringExtra(VncConstants.appPASSWORD);

        // init
        mFakeBackButton = (ImageView) findViewById(R.id.fakeBackButton);
        mBackgroundMode = (Spinner) findViewById(R.id.background_mode);

        mForegroundSeekbar = (SeekBar) findViewById(R.id.foregroundSeekbar);
        mForegroundValue = (TextView) findViewById(R.id.foregroundValue);

        mResetButton = (Button) findViewById(R.id.buttonReset);

        mCheckBoxCheckCon = (CheckBox) findViewById(R.id.checkBoxCheckCon);
        

        mChangePasswordButton = (Button) findViewById(R.id.changePasswordButton);

        // the seekbar starts at 0, the displayed minutes start at 2
        mForegroundSeekbar.setMax(98);
        
        // The bar runs from 0 to 98, which maps to 2 to 100 minutes; for example, progress 8 shows
        // 10.
        mForegroundSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
       

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes here; nothing is stored until save.
                mForegroundValue.setText(Integer.toString(progress+2));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        mSave = (Button) findViewById(R.id.fakeButtonSave);

        mSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Values are committed before finish, so nothing goes through alertBeforeLeave on
                // this path.
                save();
                finish();
            }
        });

        mFakeBackButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The on-screen back arrow takes the same unsaved-changes check as the hardware
                // back key.
                alertBeforeLeave();
            }
        });

        // init spinner
        mBackgroundMode.setAdapter(ArrayAdapter.createFromResource(SettingsActivity.this, R.array.background_mode, android.R.layout.simple_spinner_item));

        // Reset touches only the alert flags, so the controls on screen keep their current values.
        mResetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                reset();
                Utils.showToast(context, getResources().getString(R.string.warnings_reset));
            }
        });
        
        
        mCheckBoxCheckCon.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the field changes; the stored CHECK_CON stays as it is until save.
				mCheckCon = isChecked;
			}
		});
        
        mChangePasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Set before the dialog opens, so the dialog's success branch runs its update and
                // broadcast.
                mIsPasswordChanged = true;
            	changePasswordAlertDialog();
            }
        });
        
        // load settings and populate the UI
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // the settings are saved in milliseconds. We translate to minutes for the seekbar
        int minutes = settings.getInt(SmartClient.FOREGROUND_IDLE_TIMEOUT, 600000) / 60000;
        // Set a different value first so the progress change is always triggered.
        mForegroundSeekbar.setProgress(1);
        // Integer division truncates: the default 600000 ms gives 10 minutes and progress 8, and
        // 150000 ms gives 2 minutes and progress 0.
        mForegroundSeekbar.setProgress(minutes-2);
        
        // Defaults to true, so the save alert is shown until the user opts out.
        showSaveAlertAgain = settings.getBoolean(SmartClient.SHOW_SAVE_ALERT_AGAIN, true);
        
        // Uses the same default as isSettingEdited, so an unset key counts as unchanged.
        mCheckCon = settings.getBoolean(SmartClient.CHECK_CON, true);  
        
        boolean asBackground = settings.getBoolean(SmartClient.BACKGROUND_AS_FOREGROUND, false);
       
        // The stored flag picks spinner position 1 when true and 0 when false. save maps back by
        // comparing the selected text with as_in_foreground, so the array order and that string
        // must agree.
        if (asBackground){
            mBackgroundMode.setSelection(1, true);
        }else{
            mBackgroundMode.setSelection(0, true);
        }
        
        // Set after mCheckCon is loaded, so the listener, if it fires, writes the same value back.
        mCheckBoxCheckCon.setChecked(mCheckCon);
        // A prompt that was open when the activity was recreated, e.g. on rotation, opens again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("LOGIN_DIALOG_SHOWING")) {
            // A fresh prompt is built; the text typed before recreation is not kept.
            openLoginPasswordDialog(context);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stays true for as long as the login prompt has not been passed.
        outState.putBoolean("LOGIN_DIALOG_SHOWING", mLoginDialog != null);
    }

    public SettingsActivity(Context context) {
    }

    public SettingsActivity() {
    }

    /**
     * Sets the three alert flags back to true so that those alerts show again; the idle timeout,
     * the background mode and the connection check are left untouched.
     */
    public void reset() {
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	SharedPreferences.Editor editor = settings.edit();
    	
    	editor.putBoolean(SmartClient.SHOW_SAVE_ALERT_AGAIN, true);
        editor.putBoolean(SmartClient.ALERT_ON_APP_START, true);
        editor.putBoolean(SmartClient.ALERT_BEFORE_CONNECT, true);
    	
    	// commit writes synchronously, so the flags are stored before the confirming toast
    	// appears.
    	editor.commit();
    	
    }

    /**
     * Writes the three on-screen settings to preferences; it does not finish the activity itself.
     */
    public void save() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();

        // Inverse of onCreate's mapping: progress 8 gives 10 minutes, which is 600000 ms, and the
        // maximum of 98 gives 6000000 ms, well within int range.
        int milliSeconds = (mForegroundSeekbar.getProgress()+2) * 60 * 1000;
        editor.putInt(SmartClient.FOREGROUND_IDLE_TIMEOUT, milliSeconds);

        // The mode is derived from the selected entry's text, not its position.
        boolean asForeground = mBackgroundMode.getSelectedItem().toString().equals(getResources().getString(R.string.as_in_foreground));
        editor.putBoolean(SmartClient.BACKGROUND_AS_FOREGROUND, asForeground);
        
        editor.putBoolean(SmartClient.CHECK_CON, mCheckCon);
        
        editor.commit();
        }

    public void onBackPressed() {
        // Back never closes the screen directly, so unsaved edits always get the check.
        alertBeforeLeave();
    }

    /**
     * Reads each stored value with the same defaults as onCreate and reports whether any control
     * differs. For example, a stored 600000 ms maps to progress 8, so moving the bar to 9 makes
     * this true.
     */
    private boolean isSettingEdited() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int foregroundSeekVal = settings.getInt(SmartClient.FOREGROUND_IDLE_TIMEOUT, 600000) / 60000 - 2;

        // For an ArrayAdapter the item id is its position, so the last two clauses check that
        // false pairs with position 0 and true with position 1.
        return foregroundSeekVal != mForegroundSeekbar.getProgress() 
               || settings.getBoolean(SmartClient.CHECK_CON, true) != mCheckCon
               || ((settings.getBoolean(SmartClient.BACKGROUND_AS_FOREGROUND, false) == false) && (mBackgroundMode.getSelectedItemId() != 0))
               || ((settings.getBoolean(SmartClient.BACKGROUND_AS_FOREGROUND, false) == true) && (mBackgroundMode.getSelectedItemId() != 1));

    }

    /**
     * alert message before leaving the Activity, if settings were changed but not saved.
     */
    public void alertBeforeLeave() {
        // With nothing edited the screen closes without a dialog.
        if (!isSettingEdited()) {
            finish();
        } else {
            // The dialog cannot be cancelled, so the user must choose: the positive button
            // discards the edits and finishes, and the negative one, with a null listener, just
            // closes the dialog and stays.
            new AlertDialog.Builder(this).setMessage(R.string.alert_before_leave_message).setCancelable(false)
                	.setPositiveButton(R.string.alert_before_leave_positive_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).setNegativeButton(R.string.alert_before_leave_negative_button, null).show();

        }
    }

    /**
     * Builds a confirmation dialog with a "don't show again" checkbox. Confirming stores only that
     * flag and finishes; the settings themselves are not saved here.
     */
    public void alertBeforeSave() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = settings.edit();

        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dont_show_this_again);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A ticked box means "don't show again", so the stored flag becomes false.
                    showSaveAlertAgain = !isChecked;
                }

            });

        TextView title = new TextView(this);
        title.setText(R.string.alert_before_save_title);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);

        new AlertDialog.Builder(this).setCustomTitle(title).setCancelable(false).setView(checkBox)
                .setPositiveButton(R.string.alert_before_leave_positive_button, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
                    	// The editor was taken before the dialog opened, and only this one key is
                    	// put into it.
                    	editor.putBoolean(SmartClient.SHOW_SAVE_ALERT_AGAIN, showSaveAlertAgain);
                    	editor.commit();
                    	finish();
            		}
        		}).setNegativeButton(R.string.alert_before_leave_negative_button, null).show();
    }
    
    /**
     * Builds a scrollable form with old, new and confirm fields. On save it checks, in order, for
     * an empty new password, then a wrong old password, then a mismatched confirmation. Each
     * failure shows a toast and opens a new, empty dialog, because the default button has already
     * closed this one.
     */
    public void changePasswordAlertDialog() {
        
        final TextView labelInfo = new TextView(context);
        labelInfo.setText(R.string.set_password_settings_dialog_text);
        labelInfo.setPadding(10, 10, 10, 10);
        labelInfo.setGravity(Gravity.LEFT);
        labelInfo.setTextSize(16);
        
        final TextView labelOldPassword = new TextView(context);
        labelOldPassword.setText(R.string.old_password);
        labelOldPassword.setPadding(10, 10, 10, 10);
        labelOldPassword.setGravity(Gravity.LEFT);
        labelOldPassword.setTextSize(16);
        
        final EditText inputOldPassword = new EditText(context);
        inputOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        final TextView labelNewPassword = new TextView(context);
        labelNewPassword.setText(R.string.enter_new_password);
        labelNewPassword.setPadding(10, 10, 10, 10);
        labelNewPassword.setGravity(Gravity.LEFT);
        labelNewPassword.setTextSize(16);
        
        final EditText inputNewPassword = new EditText(context);
        inputNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final TextView labelConfirmPassword = new TextView(context);
        labelConfirmPassword.setText(R.string.confirm_new_password);
        labelConfirmPassword.setPadding(10, 10, 10, 10);
        labelConfirmPassword.setGravity(Gravity.LEFT);
        labelConfirmPassword.setTextSize(16);
        
        final EditText inputConfirmPassword = new EditText(context);
        inputConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        TextView title = new TextView(context);
        title.setText(R.string.change_password);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);

        // A ScrollView takes a single child, so all the fields go into one vertical LinearLayout.
        final ScrollView sv = new ScrollView(context);
        final LinearLayout lilay = new LinearLayout(context);
        sv.addView(lilay);
        lilay.setOrientation(LinearLayout.VERTICAL);
        lilay.addView(labelInfo);
        lilay.addView(labelOldPassword);
        lilay.addView(inputOldPassword);
        lilay.addView(labelNewPassword);
        lilay.addView(inputNewPassword);
        lilay.addView(labelConfirmPassword);
        lilay.addView(inputConfirmPassword);

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setCustomTitle(title)
            .setView(sv)
            .setCancelable(false)
    		.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int whichButton) {
    		        // Canceled.
    		    }
    		})
    		.setPositiveButton(R.string.save_button_text, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id){
        			String password = inputNewPassword.getText().toString();
        			// Checked first, so an empty new password is rejected even when the
        			// confirmation matches.
        			if(password.isEmpty()){
        				Utils.openToast(context.getString(R.string.set_empty_password_text), context);
        				changePasswordAlertDialog();
        			}
                    else if(inputOldPassword.getText().toString().compareTo(mAppPassword)!=0){
        				Utils.openToast(context.getString(R.string.wrong_old_password), context);
        				changePasswordAlertDialog();
                    }
        			else if(inputNewPassword.getText().toString().compareTo(inputConfirmPassword.getText().toString())==0){
        				if(mIsPasswordChanged){
        					Utils.openToast(context.getString(R.string.saved_password), context);
        					
        					mNewPassword = inputNewPassword.getText().toString();
        		            // Later changes and the onRestart check now compare against the new
        		            // password.
        		            mAppPassword = mNewPassword;
        		    		sendBroadcastForPasswordChange();
        	            }
        			}else{
        				Utils.openToast(context.getString(R.string.wrong_new_password), context);
        				changePasswordAlertDialog();
        			}
    		    }
    		})
    		.create();
                              
    	dialog.show();
    }
    
    /**
     * Uses a local broadcast, so only receivers in this app's process get it. The action and the
     * extra key are the same constant.
     */
    private void sendBroadcastForPasswordChange() {
        // send new password broadcast only if the user has changed the password
        if (mIsPasswordChanged) {
            Intent resultIntent = new Intent(VncConstants.newPASSWORD);
            resultIntent.putExtra(VncConstants.newPASSWORD, mNewPassword);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
    }
    
    /**
     * Coming back from the background asks for the password again when one is set and no prompt is
     * already open.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    	// On restart of the Activity we need to check for password
    	if (mAppPassword.compareTo("") != 0 && mLoginDialog == null) {
    		openLoginPasswordDialog(context);
    	}
    }
    
    /**
     * Shows a login prompt that cannot be cancelled and only closes on an entry that
     * EncryptionSeed accepts.
     */
    public void openLoginPasswordDialog(Context context){
        
        TextView label = new TextView(context);
        label.setText(R.string.authentication_password);
        label.setPadding(10, 10, 10, 10);
        label.setGravity(Gravity.LEFT);
        label.setTextSize(20);
      
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        TextView title = new TextView(context);
        title.setText(R.string.login_password);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);

        final ScrollView sv = new ScrollView(context);
        final LinearLayout lilay = new LinearLayout(context);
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
            	// replaced in onShow so the dialog stays open on a wrong password
            }
        })
       .create();
    	
        // The positive button exists only once the dialog is shown, hence this listener. Replacing
        // its click handler stops the default dismiss, so a wrong entry leaves the prompt open.
        mLoginDialog.setOnShowListener(new DialogInterface.OnShowListener() {

    		@Override
    		public void onShow(final DialogInterface theDialog) {
    			Button b = mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    			b.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					// An entry counts as correct when getEncryptionKey returns non-null; the
    					// returned key is not kept here.
    					if (EncryptionSeed.getEncryptionKey(input.getText().toString(), context) == null) {
    						Utils.openToast(context.getString(R.string.wrong_password), context);
    					} else {
    						// Cleared before dismissing, so onRestart and onSaveInstanceState see
    						// that no prompt is open.
    						mLoginDialog = null;
    						theDialog.dismiss();
    					}
    				}
    			});
    		}
    	});
    	
        // Showing the dialog fires onShow, which fits the checking click handler.
        mLoginDialog.show();
    }
}
