package com.siemens.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.siemens.db.EncryptionSeed;
import com.siemens.smartclient.Utils;
import com.siemens.smartclient.VncConstants;
import com.siemens.smartclient_us_lite.R;

/**
 * An activity representing a list of Infos. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link InfoDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link InfoListFragment} and the item details (if present) is a
 * {@link InfoDetailFragment}.
 * <p>
 * This activity also implements the required {@link InfoListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class InfoListActivity extends Activity
		implements InfoListFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	private final Context context = this; 
	private ImageView mFakeBackButton;
	/**
	 * Set when the detail activity is started. The next onRestart comes from returning from it and
	 * skips the prompt, because the detail activity prompts on its own restarts.
	 */
	private boolean mIsOtherActivityStarted = false;
	private AlertDialog mLoginDialog = null;
	private String mAppPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_list);
		// Same rule as in InfoDetailActivity. An empty string means no prompt, and a missing extra
		// makes onRestart throw NullPointerException.
		mAppPassword = getIntent().getStringExtra(VncConstants.appPASSWORD);

		// Two-pane mode is chosen purely by whether the layout has the detail container. In that
		// case the layout must also hold an InfoListFragment with id info_list, or the cast or the
		// call fails.
		if (findViewById(R.id.info_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((InfoListFragment) getFragmentManager()
					.findFragmentById(R.id.info_list))
					.setActivateOnItemClick(true);
		}
		
		// Every layout variant needs a fakeBackButton view, or the listener call throws. Finishing
		// returns to whatever started this list.
		mFakeBackButton = (ImageView)findViewById(R.id.fakeBackButton);
		mFakeBackButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Done button clicked
		    	InfoListActivity.this.finish();
			}
		});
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
		case android.R.id.home:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callback method from {@link InfoListFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		// Two-pane mode swaps the fragment in place. No activity is started, so the skip flag
		// stays false.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("item_id", id);
			InfoDetailFragment fragment = new InfoDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.replace(R.id.info_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			mIsOtherActivityStarted = true;
			Intent detailIntent = new Intent(this, InfoDetailActivity.class);
			detailIntent.putExtra("item_id", id);
			// The password is forwarded so the detail screen can prompt on its own restart.
			detailIntent.putExtra(VncConstants.appPASSWORD, mAppPassword);
			startActivity(detailIntent);
		}
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();

        // Skips the prompt once after returning from the detail activity. The flag is then cleared
        // so that later restarts, such as coming back from the background, prompt again.
        if(!mIsOtherActivityStarted)
        {
	        if(mAppPassword.compareTo("") != 0 && mLoginDialog == null)
	        {
	        	openLoginPasswordDialog(context);
	        }
        }
        else
        {
        	mIsOtherActivityStarted = false;
        }
    }
	
	
	public static void openToast(String message, Context context) 
	{		
		Utils.showToast(context, message);
	}
	
	
	/**
	 * Builds the same non-cancelable prompt as InfoDetailActivity. It closes only when
	 * getEncryptionKey returns a key.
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
			// Needed only so the builder creates the positive button; clicks are handled in
			// onShow.
			public void onClick(DialogInterface dialog,int id) {
			}
		});
		mLoginDialog = alertDialogBuilder.create();
		

		//prevent that the dialog is canceled when clicking the ok button
		mLoginDialog.setOnShowListener(new DialogInterface.OnShowListener() {

	        @Override
	        public void onShow(final DialogInterface theDialog) {
	            // getButton has a result only after show. Overriding the button's listener
	            // bypasses the automatic dismiss, so a wrong password leaves the dialog open.
	            Button okButton = mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	            okButton.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {
						String security_password = input.getText().toString();
						
						byte[] key = EncryptionSeed.getEncryptionKey(security_password, context);
	                	// A null key is treated as a wrong password; a toast is shown and the
	                	// dialog stays open.
	                	if(key == null) {
	                		String error_message = context.getString(R.string.wrong_password);
	                		openToast(error_message, context);
	                	} else {       
							// Clearing the reference allows the next onRestart to open a new
							// prompt.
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
