/*
 * Sign-in screen for the cloud anti-theft service. loginClick checks the fields, then a background
 * thread posts the device ids, email and password to the register endpoint and hands a result code
 * to loginHandler on the main thread. Only a reply of exactly 1 counts as success; the email and a
 * registered flag are then saved and the polling alarm is armed before the screen closes. The
 * polling service also uses deviceParameters, so both calls identify the device the same way.
 */
package com.syviNia.antiTheftCloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;
import com.syviNia.mainTab.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs the device in to the cloud anti-theft service with the user's account, so that the
 * commands given on the web reach it by push and by the polling alarm.
 */
public class AntiTheft_LoginActivity extends Activity {
	// The cloud anti-theft server, as the main screen names it.
	public static final String SERVER_URL = "http://gcm-server.example:8080/gcm-demo";
	/**
	 * Bound in onCreate; loginClick and the handler use these views.
	 */
	private EditText etEmail;
	private EditText etPassword;
	private TextView tvError;

	/*
	 * Shows what the sign-in thread got: 1 signed in, 2 refused, 3 no answer.
	 */
	private final Handler loginHandler = new Handler() {
		// Runs on the thread that created the handler, here the main thread, so it can update
		// views that the sign-in thread must not touch.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(AntiTheft_LoginActivity.this, R.string.cloud_signed_in, Toast.LENGTH_LONG).show();
				finish();
			} else if (msg.what == 2) {
				tvError.setText(R.string.cloud_sign_in_refused);
			} else {
				tvError.setText(R.string.cloud_server_not_reachable);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.antitheft_login);
		etEmail = (EditText) findViewById(R.id.etLoginEmail);
		etPassword = (EditText) findViewById(R.id.etLoginPassword);
		tvError = (TextView) findViewById(R.id.tvLoginError);
		// Prefills the email saved by an earlier successful sign-in, or leaves the field empty.
		etEmail.setText(PreferenceManager.getDefaultSharedPreferences(this).getString(commonGlobalVariables.USER_EMAIL, ""));
	}

	public void loginClick(View view) {
		final String email = etEmail.getText().toString().trim();
		final String password = etPassword.getText().toString().trim();
		// Both values are already trimmed, so input of only spaces counts as empty.
		if (email.length() == 0 || password.length() == 0) {
			tvError.setText(R.string.cloud_enter_email_and_password);
			return;
		}
		tvError.setText("");
		// The network exchange runs off the main thread; its int result becomes the message's
		// what.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loginHandler.sendEmptyMessage(signIn(email, password));
			}
		}).start();
	}

	private int signIn(String email, String password) {
		List<NameValuePair> parameters = deviceParameters(this);
		parameters.add(new BasicNameValuePair("email", email));
		parameters.add(new BasicNameValuePair("password", password));
		try {
			String reply = new EscanServerCommunication(this).communicate(SERVER_URL + "/register", parameters,
					EscanServerCommunication.POST);
			WriteLogToFile.write_general_log("AntiTheft_LoginActivity - sign in reply = " + reply, this);
			// Any other reply, including 1 with surrounding whitespace, counts as a refusal and
			// nothing is saved.
			if (!reply.equals("1"))
				return 2;
		} catch (EscanException e) {
			// Code 3 covers any EscanException, so an unreachable server and a failed exchange
			// look the same to the user.
			return 3;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(commonGlobalVariables.USER_EMAIL, email);
		editor.putBoolean(commonGlobalVariables.REGISTERED_ON_SERVER, true);
		editor.commit();
		// The alarm is armed only after the registration flag has been committed.
		commonGlobalVariables.setAlarm(this);
		return 1;
	}

	/*
	 * The ids the server knows the device by: its push registration id, IMEI and MAC address.
	 */
	static List<NameValuePair> deviceParameters(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("regId", GCMRegistrar.getRegistrationId(context)));
		parameters.add(new BasicNameValuePair("imei", commonGlobalVariables.checkIfUnknown(telManager.getDeviceId()).toUpperCase()));
		parameters.add(new BasicNameValuePair("mac", commonGlobalVariables.getMacIdForAll(context)));
		return parameters;
	}
}
