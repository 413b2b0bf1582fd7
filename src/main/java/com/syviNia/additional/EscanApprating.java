/*
 * Reuses the common popup layout as a rating dialog. The virus-deletion body is inflated into its
 * middle and relabelled, the application-name line is hidden, and the three common buttons become
 * Rate now, Later and No thanks. Rate now and No thanks both set dontshowagain before finishing,
 * so asking stops either way. Later only finishes and leaves the flag as it was.
 */
package com.syviNia.additional;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/**
 * Asks the user to rate the application (started by AppRater). "Rate now" opens the store page and
 * "No, thanks" ends the asking (apprater/dontshowagain); "Later" asks again at a later start.
 */
public class EscanApprating extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		// The window spans the full screen width; its height still wraps the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout llcenter = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.delete_virus_dialog, llcenter);
		((TextView) llcenter.findViewById(R.id.tvThreatName)).setText(R.string.rate_message);
		llcenter.findViewById(R.id.tvApplicationName).setVisibility(View.GONE);
		((TextView) findViewById(R.id.commonTitleId)).setText(R.string.rate_title);

		Button btnRate = (Button) findViewById(R.id.btnOkCommon);
		btnRate.setText(R.string.rate_now);
		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is saved before the store page is requested, so it is set even if
				// opening the store fails.
				dontShowAgain();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				finish();
			}
		});
		Button btnLater = (Button) findViewById(R.id.btnCancelCommon);
		btnLater.setText(R.string.remind_me_later);
		btnLater.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button btnNoThanks = (Button) findViewById(R.id.btnCloseCommon);
		btnNoThanks.setText(R.string.no_thanks);
		btnNoThanks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dontShowAgain();
				finish();
			}
		});
	}

	private void dontShowAgain() {
		// Mode 0 is private; commit writes synchronously, so the flag is stored before the
		// activity finishes.
		SharedPreferences.Editor editor = getSharedPreferences("apprater", 0).edit();
		editor.putBoolean("dontshowagain", true);
		editor.commit();
	}
}
