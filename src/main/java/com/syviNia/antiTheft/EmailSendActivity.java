/*
 * Intent service that turns a latitude and longitude from its intent into a map link or Not found.
 * It wraps that text, the locate address and the IMEI into one encoded para1 parameter and posts
 * it on its worker thread. The static request and send helpers are shared with the SIM watch
 * receiver, which builds its own details and posts to the SIM-change service instead.
 */
package com.syviNia.antiTheft;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;
import com.syviNia.locationtracker.services.LocateService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service (LocateService starts it) that mails the position of the device to the locate address
 * (EmailPopUp) through the vendor's locate service. A position of 0,0 is no position: the mail
 * then says "Not found".
 */
public class EmailSendActivity extends IntentService {

	public EmailSendActivity() {
		super("EmailSendActivity");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Missing extras default to 0.0, so an intent without a position is reported as Not found.
		String location = locationLink(intent.getDoubleExtra(LocateService.LATITUDE, 0.0),
				intent.getDoubleExtra(LocateService.LONGITUDE, 0.0));
		String email = PreferenceManager.getDefaultSharedPreferences(this).getString(EmailPopUp.EMAIL_ADDRESS_LOCATE, "");
		send(this, commonGlobalVariables.URL_LOCATE, request(this, email, location));
	}

	/** The maps link of a position, or "Not found" for 0,0. */
	public static String locationLink(double latitude, double longitude) {
		// Only the exact point 0,0 counts as missing; a position such as 0,12.5 still gives a
		// link.
		if (latitude == 0.0 && longitude == 0.0)
			return "Not found";
		return "http://maps.google.co.in/maps?q=" + latitude + "," + longitude;
	}

	/** The request of a mail to the given address: para1 = encoded "email{IMEI{details". */
	public static ArrayList<NameValuePair> request(Context context, String email, String details) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The IMEI goes through checkIfUnknown and is upper-cased before it becomes the middle
		// brace-separated field.
		String IMEIID = commonGlobalVariables.checkIfUnknown(telManager.getDeviceId()).toUpperCase();
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("para1", EscanEncoder.androidEncode(email + "{" + IMEIID + "{" + details)));
		return list;
	}

	/** Posts the request to the service; the answer is only logged. */
	public static void send(Context context, String url, ArrayList<NameValuePair> list) {
		try {
			// An EscanException from the exchange is logged and not rethrown, so the caller gets
			// no failure signal and nothing retries.
			String response = new EscanServerCommunication(context).communicate(url, list, EscanServerCommunication.POST);
			WriteLogToFile.write_general_log("EmailSendActivity - " + url + " : " + response, context);
		} catch (EscanException e) {
			WriteLogToFile.write_general_log("EmailSendActivity - " + e.getMessage(), context);
		}
	}
}
