package com.syviNia.intruder;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.syviNia.antiTheft.EmailSendActivity;
import com.syviNia.common.WriteLogToFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uploads an intruder photo with the position of the device to the vendor's service, which mails
 * it to the alternate e-mail address (email_simwatch_address).
 */
public class SendImageToSever extends Thread {
	public static final String URL_INTRUDER_IMAGE = "http://db.vendor.example/mwscnew/antitheftmobile_intruderimage.asp";
	private Context context;
	private String filePath;
	private double latitude;
	private double longitude;

	public SendImageToSever(Context context, String filePath, double latitude, double longitude) {
		this.context = context;
		this.filePath = filePath;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void run() {
		File file = new File(filePath);
		byte[] image = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			while (read < image.length)
				read += in.read(image, read, image.length - read);
			in.close();
		} catch (IOException e) {
			WriteLogToFile.write_general_log("SendImageToSever - " + e.getMessage(), context);
			return;
		}
		String email = PreferenceManager.getDefaultSharedPreferences(context).getString("email_simwatch_address", "");
		ArrayList<NameValuePair> list = EmailSendActivity.request(context, email,
				file.getName() + "{" + EmailSendActivity.locationLink(latitude, longitude));
		list.add(new BasicNameValuePair("image", Base64.encodeToString(image, Base64.NO_WRAP)));
		EmailSendActivity.send(context, URL_INTRUDER_IMAGE, list);
	}
}
