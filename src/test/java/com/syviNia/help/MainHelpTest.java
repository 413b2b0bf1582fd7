/*
 * Opens the help screen with a raw_id extra that is either a raw resource id or a URL string. It
 * checks which WebView call followed: the raw page's HTML loaded as data, or the URL loaded
 * directly.
 */
package com.syviNia.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.syviNia.mainTab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainHelpTest {
	private WebView open(Object page) {
		Intent intent = new Intent();
		// Both kinds use the same key, so only the extra's type, int or String, tells the screen
		// which way to load.
		if (page instanceof Integer)
			intent.putExtra("raw_id", (Integer) page);
		else
			intent.putExtra("raw_id", (String) page);
		return (WebView) Robolectric.buildActivity(MainHelp.class, intent).setup().get().findViewById(R.id.wvHelp);
	}

	@Test
	public void showsTheRawPageOrTheUrlThatRawIdNames() {
		assertTrue(shadowOf(open(R.raw.help_main)).getLastLoadDataWithBaseURL().data.contains("Tap a tab to open it"));
		String asset = "file:///android_asset/help/block_app_website_login_help.html";
		assertEquals(asset, shadowOf(open(asset)).getLastLoadedUrl());
	}
}
