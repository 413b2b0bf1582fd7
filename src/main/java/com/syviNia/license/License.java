package com.syviNia.license;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.EScanAntivirusMainActivity;
import com.syviNia.mainTab.R;

/**
 * The launcher: opens the main screen, or with isShowPage the registration form. The form stores the
 * licence key ("kflk") and the user details, registers them with the licence server through
 * RegistrationThread and shows the server's refusal in TimeExpiredPopUp.
 */
public class License extends Activity {
	private static final String[] KEYS = { commonGlobalVariables.KEY_FULL_LICENSE_KEY, commonGlobalVariables.USER_NAME,
			commonGlobalVariables.USER_EMAIL, commonGlobalVariables.USER_MOBILE_NUMBER, commonGlobalVariables.USER_COUNTRY };
	private static final int[] FIELDS = { R.id.etLicenseKey, R.id.etUserName, R.id.etUserEmail, R.id.etUserMobile, R.id.etUserCountry };
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getIntent().getBooleanExtra("isShowPage", false)) {
			startActivity(new Intent(this, EScanAntivirusMainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.registration);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		for (int i = 0; i < KEYS.length; i++)
			((EditText) findViewById(FIELDS[i])).setText(pref.getString(KEYS[i], ""));
	}

	public void registerClick(View view) {
		EditText etKey = (EditText) findViewById(R.id.etLicenseKey);
		if (etKey.getText().toString().trim().length() == 0) {
			etKey.setError(getString(R.string.please_enter_license_key));
			return;
		}
		WriteLogToFile.write_general_log("License - register", this);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		for (int i = 0; i < KEYS.length; i++)
			editor.putString(KEYS[i], ((EditText) findViewById(FIELDS[i])).getText().toString().trim());
		editor.commit();
		progressDialog = ProgressDialog.show(this, null, getString(R.string.registering_to_server), true, false);
		new RegistrationThread(this, handler, RegistrationThread.REQUEST_REGISTER, 2).start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			WriteLogToFile.write_general_log("License - server code " + msg.what + " " + msg.arg1, License.this);
			if (msg.what == 2003 || msg.what == 3003) {
				startActivity(new Intent(License.this, EScanAntivirusMainActivity.class));
				finish();
				return;
			}
			Intent intent = new Intent(License.this, TimeExpiredPopUp.class);
			intent.putExtra("remaining_status", -1);
			intent.putExtra("error", refusal(msg));
			startActivity(intent);
		}
	};

	/** The text of a refusal, as UpdateService shows the licence server's codes. */
	private String refusal(Message msg) {
		switch (msg.what) {
		case -1:
			return getString(R.string.check_internet_connection_try_again);
		case 2001:
			return getString(R.string.trial_period_expired);
		case 2002:
			return getString(R.string.your_trial_period_is_suspended);
		case 3001:
			return getString(R.string.license_key_expired);
		case 3002:
			return getString(R.string.your_license_is_suspended);
		}
		switch (msg.arg1) {
		case 1005:
			return getString(R.string.invalid_license_key);
		case 1006:
			return getString(R.string.license_key_expired_);
		case 1007:
			return getString(R.string.license_key_is_already_in_use_on_another_device);
		case 1009:
			return getString(R.string.device_date_not_correct_please_correct_the_date_and_try_again);
		case 1010:
			return getString(R.string.application_is_deactive);
		case 1011:
			return getString(R.string.short_code_does_not_match);
		case 1012:
			return getString(R.string.invalid_secret_code);
		case 1013:
			return getString(R.string.invalid_ip);
		case 1014:
			return getString(R.string.invalid_keyword);
		case 1015:
			return getString(R.string.your_key_has_been_suspended_by_the_administrator);
		}
		return getString(R.string.server_response_activation_failed) + " (" + commonGlobalVariables.ERROR_CODE + msg.arg1 + ")";
	}
}
