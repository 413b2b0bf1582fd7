/*
 * Builds a message dialog on the common popup layout by adding a plain TextView to its middle,
 * hides the close button, and offers OK and Cancel. OK opens the system add-account screen limited
 * to the com.google account type and then finishes; Cancel only finishes.
 */
package com.syviNia.antiTheftCloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/**
 * Shown by the cloud anti-theft tab on an old device without a Google account, which push needs:
 * OK opens the system's page for adding a Google account.
 */
public class GoogleSignInPopUp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		// The popup fills the screen width; its height wraps the message and buttons.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		((TextView) findViewById(R.id.commonTitleId)).setText(R.string.google_account_needed);
		TextView tvMessage = new TextView(this);
		tvMessage.setText(R.string.google_account_needed_for_cloud_anti_theft);
		((LinearLayout) findViewById(R.id.middelCommonLayout)).addView(tvMessage);
		findViewById(R.id.btnCloseCommon).setVisibility(View.GONE);
		((Button) findViewById(R.id.btnOkCommon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
				// Restricting the account types limits the chooser to that one type instead of
				// listing every account provider.
				intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
				startActivity(intent);
				finish();
			}
		});
		((Button) findViewById(R.id.btnCancelCommon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
