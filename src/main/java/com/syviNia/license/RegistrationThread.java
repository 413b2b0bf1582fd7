package com.syviNia.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers a licence key (request 0, the key the registration form stored under "kflk") or checks
 * the registered key "ktlk" (request 1) with the licence server. The server answers with a code,
 * followed for a valid key by "{minutes{suspended{key{expiry{install{commtouchKey". The handler gets
 * the code as what: 2001/2002/2003 trial expired/suspended/valid, 3001/3002/3003 licence
 * expired/suspended/valid; any other code as arg1 with what -14, and -1 when the server can't be
 * reached.
 */
public class RegistrationThread extends Thread {
	public static final String REGISTRATION_URL = "http://db.vendor.example/mwscnew/androidregistration.asp";
	public static final int REQUEST_REGISTER = 0;
	private Context context;
	private Handler handler;
	private int request;
	private int typeOfLicense;

	public RegistrationThread(Context context, Handler handler, int request, int typeOfLicense) {
		this.context = context;
		this.handler = handler;
		this.request = request;
		this.typeOfLicense = typeOfLicense;
	}

	@Override
	public void run() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String licKey = pref.getString(request == REQUEST_REGISTER ? commonGlobalVariables.KEY_FULL_LICENSE_KEY
				: commonGlobalVariables.KEY_MAIN_LICENSE_KEY, "");
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("key", licKey));
		parameters.add(new BasicNameValuePair("request", String.valueOf(request)));
		parameters.add(new BasicNameValuePair("type", String.valueOf(typeOfLicense)));
		parameters.add(new BasicNameValuePair("pid", commonGlobalVariables.CURRENT_PRODUCT_PID));
		parameters.add(new BasicNameValuePair("device", commonGlobalVariables.getMacAddrForMashMallow()));
		for (String key : new String[] { commonGlobalVariables.USER_NAME, commonGlobalVariables.USER_EMAIL,
				commonGlobalVariables.USER_MOBILE_NUMBER, commonGlobalVariables.USER_COUNTRY })
			parameters.add(new BasicNameValuePair(key, pref.getString(key, "")));

		Message msg = Message.obtain();
		try {
			String[] reply = RegistrationJava.convertToArray(
					new EscanServerCommunication(context).communicate(REGISTRATION_URL, parameters, EscanServerCommunication.POST));
			int code = Integer.parseInt(reply[0].trim());
			WriteLogToFile.write_general_log("RegistrationThread - server code " + code, context);
			if (code == 2001 || code == 2002 || code == 2003 || code == 3001 || code == 3002 || code == 3003) {
				msg.what = code;
				if (reply.length > 6) {
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(commonGlobalVariables.KEY_REMAINING_TIME,
							EscanEncoder.androidEncode(String.valueOf(60 * 1000 * Long.valueOf(reply[1].trim()))));
					editor.putBoolean(commonGlobalVariables.KEY_SUSPENDED, reply[2].trim().equals("1"));
					editor.putString(commonGlobalVariables.KEY_MAIN_LICENSE_KEY, reply[3].trim());
					editor.putString(commonGlobalVariables.KEY_EXPIRY_DATE,
							EscanEncoder.androidEncode(String.valueOf(commonGlobalVariables.convertDateInMillis(reply[4]))));
					editor.putString(commonGlobalVariables.KEY_INITIALIZATION_TIME,
							EscanEncoder.androidEncode(String.valueOf(commonGlobalVariables.convertDateInMillis(reply[5]))));
					editor.putString(commonGlobalVariables.KEY_COMMTOUCH_LICENSE, reply[6].trim());
					editor.commit();
				}
			} else {
				msg.what = -14;
				msg.arg1 = code;
			}
		} catch (EscanException e) {
			msg.what = -1;
		} catch (NumberFormatException e) {
			msg.what = -1;
		}
		handler.sendMessage(msg);
	}
}
