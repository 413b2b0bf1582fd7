/*
 * Runs an HTTP GET for the URL in path[0] with 10-second connect and read timeouts. On status 200
 * it returns the whole body as trimmed text; on any other status it returns the reason phrase. A
 * connection or read failure returns a fixed retry message instead. Each step is logged through
 * WriteLogToFile.
 */
package com.syviNia.antivirus;

import android.content.Context;
import android.os.AsyncTask;

import com.syviNia.common.WriteLogToFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GeneralFunctions extends AsyncTask<String, String, String> {

	Context mcontext;
	public static final String MDMVERSION_DOWNLOAD_UPDATE_LINK = "/mdmversion";

	public GeneralFunctions(Context context) {
		mcontext = context;
	}

	@Override
	protected String doInBackground(String... path) {
		String completePath = path[0];

		WriteLogToFile.write_general_log("server complete path "
				+ completePath, mcontext);

		String strMessage = null;

		// Create a local instance of HttpContext
		HttpContext localContext = new BasicHttpContext();

		HttpParams parameter = new BasicHttpParams();

		// Both timeouts are in milliseconds, so 10000 means ten seconds.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(parameter, timeoutConnection);
		int timeoutSocket = 10 * 1000;
		HttpConnectionParams.setSoTimeout(parameter, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(parameter);
		WriteLogToFile.write_general_log(
				"Complete call link for License check - "
						+ completePath, mcontext);
		HttpUriRequest getRequest = new HttpGet(completePath);

		HttpResponse response = null;

		try {
			response = httpclient.execute(getRequest, localContext);

		} catch (ClientProtocolException e) {
			strMessage = "Server connection problem, Please try again";
			WriteLogToFile.write_general_log("server connection exception"
					+ e, mcontext);
		} catch (IOException e) {
			strMessage = "Server connection problem, Please try again";
			WriteLogToFile.write_general_log("server connection exception"
					+ e, mcontext);
		}

		if (response != null) {
			try {
				// Retrieve the data from the response
				InputStream entity = response.getEntity().getContent();

				int statusCode = response.getStatusLine().getStatusCode();
				WriteLogToFile.write_general_log("server responce code"
						+ statusCode, mcontext);

				if (statusCode == 200) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(entity));

					strMessage = br.readLine();
					// Every line is joined with "\n" and the result is trimmed; for example,
					// "OK\n\n" yields "OK", and an empty body yields "".
					String FinalResponce = "";
					String tempString = strMessage;
					while (tempString != null) {
						tempString = tempString + "\n";
						FinalResponce = FinalResponce + tempString;
						tempString = br.readLine();
					}
					strMessage = FinalResponce.trim();

					if (strMessage != null) {
						if (strMessage.equalsIgnoreCase("OK")) {
							WriteLogToFile.write_general_log(strMessage,
									mcontext);
						}

						// Only the field before the first '|' is checked; for example,
						// "LICENSED|x" logs the append message and leaves the returned text
						// unchanged.
						if (strMessage.toUpperCase().startsWith("LICENSED")) {
							if (strMessage.split("\\|")[0]
									.equalsIgnoreCase("LICENSED")) {

								WriteLogToFile
										.write_general_log(
												"Appending reason phrase to license - ",
												mcontext);
							}
						}
					} else {
						strMessage = response.getStatusLine().getReasonPhrase();
					}

				} else {
					// Non-200 responses return the status line's reason phrase in place of the
					// body.
					strMessage = response.getStatusLine().getReasonPhrase();

				}
				WriteLogToFile.write_general_log(strMessage, mcontext);

			} catch (IllegalStateException e) {
				strMessage = "Server connection problem, Please try again";
				WriteLogToFile.write_general_log("server connection exception"
						+ e, mcontext);
			} catch (IOException e) {
				strMessage = "Server connection problem, Please try again";
				WriteLogToFile.write_general_log("server connection exception"
						+ e, mcontext);
			}
		}
		return strMessage;
	}

}
