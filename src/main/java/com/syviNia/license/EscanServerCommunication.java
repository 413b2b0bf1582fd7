package com.syviNia.license;

import android.content.Context;

import com.syviNia.common.WriteLogToFile;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends form parameters to one of the vendor's web services and returns the text of the answer.
 */
public class EscanServerCommunication {
	public static final int GET = 0;
	public static final int POST = 1;
	private static final int TIMEOUT = 30000;
	private Context context;

	public EscanServerCommunication(Context context) {
		this.context = context;
	}

	public String communicate(String url, List<NameValuePair> parameters, int method) throws EscanException {
		StringBuilder query = new StringBuilder();
		try {
			for (NameValuePair pair : parameters) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection connection;
			if (method == POST) {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			} else {
				connection = (HttpURLConnection) new URL(query.length() == 0 ? url : url + "?" + query).openConnection();
			}
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (method == POST) {
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new EscanException("HTTP " + code + " from " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0)
				response.write(buffer, 0, len);
			in.close();
			connection.disconnect();
			return response.toString("UTF-8").trim();
		} catch (IOException e) {
			WriteLogToFile.write_general_log("EscanServerCommunication - " + url + " : " + e.getMessage(), context);
			throw new EscanException(e.getMessage(), e);
		}
	}
}
