package com.siemens.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient.Utils;
import com.siemens.smartclient.VncConstants;
import com.siemens.smartclient_us_lite.R;

/**
 * An activity representing a single detail screen. This activity is only used
 * on handset devices.
 */
public class InfoDetailActivity extends Activity {

	private final Context context = this; 
	private AlertDialog mLoginDialog = null;
	private String mAppPassword;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_detail);

		// InfoListActivity passes this on under the same key. An empty string means no password
		// prompt. onRestart calls compareTo on the value, so the extra must be present, or a
		// restart throws NullPointerException.
		mAppPassword = getIntent().getStringExtra(VncConstants.appPASSWORD);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.

		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// Same argument key InfoListActivity uses when it adds the fragment in two-pane mode.
			arguments.putString("item_id", getIntent().getStringExtra("item_id"));
			Fragment fragment = new InfoDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.add(R.id.info_detail_container, fragment).commit();
		}
		// A prompt that was open when the activity was recreated, e.g. on rotation, opens again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("LOGIN_DIALOG_SHOWING")) {
			openLoginPasswordDialog(context);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("LOGIN_DIALOG_SHOWING", mLoginDialog != null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home is consumed without any action.
		case android.R.id.home:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();

        // Prompts whenever the activity returns from the stopped state and a password is set. The
        // null check stops a second dialog from being built while one is still open, since
        // mLoginDialog is cleared only after a correct entry.
        if(mAppPassword.compareTo("") != 0 && mLoginDialog == null)
        {
        	openLoginPasswordDialog(context);
        }
    }
	
	
	public static void openToast(String message, Context context) 
	{		
		Utils.showToast(context, message);
	}
	
	
	/**
	 * Modal password prompt. setCancelable(false) blocks back and outside touches, so it closes
	 * only when getEncryptionKey returns a key.
	 */
	public void openLoginPasswordDialog(Context context)
	{
		//Textview for information
		TextView tvTextView = new TextView(context);
		tvTextView.setText(R.string.authentication_password);
		tvTextView.setPadding(10, 10, 10, 10);
		tvTextView.setGravity(Gravity.LEFT);
		tvTextView.setTextSize(20);
		
		//Edittext for input
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT|
						   InputType.TYPE_TEXT_VARIATION_PASSWORD);
		 
		//title for AlertDialog 
		TextView title = new TextView(context);
		title.setText(R.string.login_password);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		ScrollView sv = new ScrollView(context);
	    LinearLayout lilay = new LinearLayout(context);
	    sv.addView(lilay);
	    lilay.setOrientation(LinearLayout.VERTICAL);
	    lilay.addView(tvTextView);
	    lilay.addView(input);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
		.setCustomTitle(title)
		.setView(sv)
		.setCancelable(false)
		.setPositiveButton(R.string.login_password, new DialogInterface.OnClickListener() {		
				// The builder needs a listener to create the positive button; the real handling is
				// installed in onShow.
				public void onClick(DialogInterface dialog,int id) {
				}
		});
		
		mLoginDialog = alertDialogBuilder.create();

		//prevent that the dialog is canceled when clicking the ok button
		mLoginDialog.setOnShowListener(new DialogInterface.OnShowListener() {

	        @Override
	        public void onShow(final DialogInterface theDialog) {
	            // Dialog buttons exist only once the dialog is shown, so getButton is called here.
	            // Replacing the button's own click listener bypasses the automatic dismiss, which
	            // keeps the dialog open after a wrong password.
	            Button okButton = mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	            okButton.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {
						String security_password = input.getText().toString();
						
						byte[] key = EncryptionSeed.getEncryptionKey(security_password, context);
	                	// A null key counts as a wrong password; the dialog stays open for another
	                	// try.
	                	if(key == null) {
	                		String error_message = context.getString(R.string.wrong_password);
	                		openToast(error_message, context);
	                	} else {
							// Clearing the reference lets the next onRestart prompt again.
							mLoginDialog = null;
							//Dismiss once everything is OK.
							theDialog.dismiss();
	                	
	                	}
	                }
	            });
	        }
	    });		

		mLoginDialog.show();
	}
	
}
