/*
 * Shows a lock screen that can also act as a home-screen candidate; Block enables it as a launcher
 * only while it checks or sets the default home. When "is_blocked" is false, it disables itself,
 * may turn the block on if this app is the default home, and finishes. Otherwise it shows a keypad
 * and swallows keys until the stored code is entered. A correct code clears "is_blocked", disables
 * the component and sends the user to HOME, which no longer resolves to this activity.
 */
package com.syviNia.antiTheftCloud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.help.MainHelp;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mainTab.R;
import com.syviNia.parental.ParentalService;

public class EnterAntiLost1 extends Activity {

	private EditText etPassword;

	private TextView tvError;

	private Button btnEnter;

	private LinearLayout layoutClear;

	public static final String KEY_IS_OPENED = "key_is_opened";
	String pwd;

	public void btnClicks(View v) {
	
		// Appends the tapped button's label to the entry and moves the cursor to the end.
		String etStr = etPassword.getText().toString() + ((TextView)v).getText();
		etPassword.setText(etStr);
		etPassword.setSelection(etPassword.getText().length());
	}


	public void btnMenuClick(View v) {
		openOptionsMenu();
	}
	

	public void clearClick(View v) {
		  // Action 0 is ACTION_DOWN, so this deletes one character before the cursor.
		  KeyEvent event = new KeyEvent(0, KeyEvent.KEYCODE_DEL);
				etPassword.dispatchKeyEvent(event);
	}

	private View.OnLongClickListener clearClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			etPassword.setText("");
			// Returning false leaves the long press unconsumed after the entry is cleared.
			return false;
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean is_blocked = pref.getBoolean("is_blocked",false);
		if(!is_blocked){
		final PackageManager pm = getPackageManager();
		final ComponentName cn = new ComponentName(this, EnterAntiLost1.class);
		// Disabling this component first leaves it off even after isMyLauncherDefault re-enables
		// it briefly.
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		Intent fromHomeScreen = getIntent();
		Bundle b = fromHomeScreen.getExtras();
    // The block is switched on only when this app resolved as the default home and the intent did
    // not carry IS_SIMWATCH_BLOCK as true. Block's selector puts false, so it passes this check.
    if(Block.isMyLauncherDefault(EnterAntiLost1.this) && (b == null || !b.getBoolean(Block.IS_SIMWATCH_BLOCK))){
			 SharedPreferences.Editor editor = pref.edit();
			 editor.putBoolean(Block.KEY_ENABLE_BLOCK, true);
			 editor.commit();
			 Intent parentalService = new Intent(this,ParentalService.class);
		    	startService(parentalService);
        		}
		   
		// finish() only schedules the close, so the view setup below still runs.
		finish();
		}
		ImageView ivHelp = (ImageView)findViewById(R.id.ivHelp);
		ivHelp.setVisibility(View.GONE);
		
	etPassword = (EditText) findViewById(R.id.etPassword);
		tvError = (TextView) findViewById(R.id.tvSecretCodeError);
		
		btnEnter = (Button) findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(SubmitListener);
		etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
			}
		});
	

		Button btnclear = (Button) findViewById(R.id.btnClear1);
		btnclear.setOnLongClickListener(clearClickListener);
	}

	View.OnClickListener SubmitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(EnterAntiLost1.this);
			// The stored code is decoded from "cn_dsa", and both sides are trimmed, so an entry of
			// "1234 " matches "1234".
			String strPwd = EscanEncoder.androidDecode(sharedPrefs.getString("cn_dsa", null));
			if (etPassword.getText().toString().trim()
					.equals(strPwd.trim())) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				 editor.putBoolean("is_blocked", false);
				 editor.commit();
				 
				  PackageManager pm = getPackageManager();
					ComponentName cn = new ComponentName(EnterAntiLost1.this, EnterAntiLost1.class);
					// Disabling the component before starting HOME keeps the next HOME resolution
					// away from this activity.
					pm.setComponentEnabledSetting(cn,
										      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
											  PackageManager.DONT_KILL_APP);
					
					Intent selector = new Intent(Intent.ACTION_MAIN);
					selector.addCategory(Intent.CATEGORY_HOME);
					selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(selector);
					
				   finish();
				   
			
			} else {

				tvError.setVisibility(View.VISIBLE);
				tvError.setText(R.string.secret_Code_incorrect);
				// A wrong code shows the error and empties the entry for a new attempt.
				etPassword.setText("");

			}
		}
	};

	/**
	 * Returning true consumes every key event the activity receives, including back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
	
	public void onHelpClick(View view){
		Intent i = new Intent(this, MainHelp.class);
		// The help screen receives an asset URL string under "raw_id".
		i.putExtra("raw_id", "file:///android_asset/help/block_app_website_login_help.html");
		startActivity(i);	
	}

	 public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.menu_help, menu);
		    
		    return true;
	 }

	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
		 boolean ret;
	        // Handle item selection
	        switch (item.getItemId()) {
	            case R.id.icontext:
	            	Intent i = new Intent(this, MainHelp.class);
	            	i.putExtra("raw_id", "file:///android_asset/help/block_app_website_login_help.html");
	    			startActivity(i);
	                ret = true;
	                break;
	            default:
	            	ret = super.onOptionsItemSelected(item);
	        }
			return ret;
	    }
	 
	 @Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		    super.onWindowFocusChanged(hasFocus);
		    Log.d("Focus debug", "Focus changed !");

		    // When the window loses focus, HOME is started again and system dialogs are told to
		    // close, so this screen comes back while it is the default home.
		    if(!hasFocus) {
		        Log.d("Focus debug", "Lost focus !");

		        Intent homeScreen = new Intent(
		                Intent.ACTION_MAIN);
		        homeScreen.addCategory(Intent.CATEGORY_HOME);
		        homeScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(homeScreen);

		        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			    sendBroadcast(closeDialog);
		    }
		}

	
}
