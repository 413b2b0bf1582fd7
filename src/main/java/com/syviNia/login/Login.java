package com.syviNia.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mainTab.EScanAntivirusMainActivity;
import com.syviNia.mainTab.R;

/**
 * Administrator login, opened by the main screen's admin button. The passcode is the decoded
 * "cn_dsa" (default "1234"); the right one sets ADMIN/adminlogin. Either way the main screen, which
 * closed itself, is opened again.
 */
public class Login extends Activity {
	private EditText etPassword;
	private TextView tvError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		etPassword = (EditText) findViewById(R.id.etAdminPassword);
		tvError = (TextView) findViewById(R.id.tvLoginError);
	}

	public void loginClick(View view) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String passcode = EscanEncoder.androidDecode(pref.getString("cn_dsa", "1234"));
		if (etPassword.getText().toString().trim().equals(passcode)) {
			WriteLogToFile.write_general_log("Login - admin login", this);
			SharedPreferences.Editor admin = getSharedPreferences("ADMIN", Context.MODE_PRIVATE).edit();
			admin.putBoolean("adminlogin", true);
			admin.commit();
			onBackPressed();
		} else {
			WriteLogToFile.write_general_log("Login - wrong passcode", this);
			etPassword.setText("");
			tvError.setVisibility(View.VISIBLE);
		}
	}

	public void cancelClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, EScanAntivirusMainActivity.class));
		finish();
	}
}
