package com.syviNia.license;

import android.app.Activity;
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
 * Popup with the licence server's answer: remaining_status -1 shows the server's error text,
 * 3000-3002 the state of a trial and 4000-4002 the state of a full licence (remaining_time in
 * milliseconds for the registered ones).
 */
public class TimeExpiredPopUp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout llcenter = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.delete_virus_dialog, llcenter);

		int status = getIntent().getIntExtra("remaining_status", -1);
		long days = getIntent().getLongExtra("remaining_time", 0) / (1000 * 60 * 60 * 24);
		String message;
		switch (status) {
		case 3000:
			message = getString(R.string.trial_period_expired);
			break;
		case 3001:
		case 4001:
			message = getString(R.string.your_trial_period_is_suspended);
			break;
		case 3002:
			message = String.format(getString(R.string.your_trial_period_will_expire_in_), days);
			break;
		case 4000:
			message = getString(R.string.license_has_expired);
			break;
		case 4002:
			message = String.format(getString(R.string.your_license_will_expire_in_), days);
			break;
		default:
			message = getIntent().getStringExtra("error");
			break;
		}
		((TextView) llcenter.findViewById(R.id.tvThreatName)).setText(message);
		llcenter.findViewById(R.id.tvApplicationName).setVisibility(View.GONE);
		((TextView) findViewById(R.id.commonTitleId)).setText(R.string.registration);
		findViewById(R.id.btnCancelCommon).setVisibility(View.GONE);
		findViewById(R.id.btnCloseCommon).setVisibility(View.GONE);
		Button btnOk = (Button) findViewById(R.id.btnOkCommon);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
