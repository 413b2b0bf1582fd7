package com.syviNia.help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a help page. The extra raw_id names it: an int is a raw HTML resource, a String is a URL
 * (such as a page under file:///android_asset/).
 */
public class MainHelp extends Activity {
	public static final String RAW_ID = "raw_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_help);
		WebView webView = (WebView) findViewById(R.id.wvHelp);
		Object page = getIntent().getExtras() == null ? null : getIntent().getExtras().get(RAW_ID);
		if (page instanceof String) {
			webView.loadUrl((String) page);
		} else if (page instanceof Integer) {
			webView.loadDataWithBaseURL(null, readRaw((Integer) page), "text/html", "utf-8", null);
		}
	}

	private String readRaw(int id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = getResources().openRawResource(id);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			in.close();
		} catch (IOException e) {
			WriteLogToFile.write_general_log("MainHelp - " + e.getMessage(), this);
		}
		return out.toString();
	}
}
