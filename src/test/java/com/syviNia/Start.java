/*
 * Runs the app end to end under Robolectric: it registers local handlers for every host the app
 * calls, launches the package's launcher activity, and follows it into the activity that the
 * launcher starts. It then renders and dumps the topmost window. Each step needs the one before,
 * since the launcher must have run before its started intent can be read.
 */
package com.syviNia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.syviNia.license.License;
import com.syviNia.mainTab.EScanAntivirusMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import stubs.CloudAntiTheftServer;
import stubs.DownloadHost;
import stubs.GeolocationServer;
import stubs.LicenceServer;
import stubs.StubServers;
import stubs.UpdateServer;
import stubs.VendorServer;

/**
 * The README's start command (mvn -q test -Dtest=Start; left out of the normal test run): starts the
 * stand-in servers and the manifest's launcher as the system does, follows it to the main screen,
 * saves target/screen.png of the topmost window and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h840dp")
public class Start {
	@Test
	public void start() throws Exception {
		StubServers.start();
		UpdateServer update = UpdateServer.testDatabase();
		// All four update hosts are answered by one update handler, so every update source the app
		// tries sees the same database.
		for (String host : new String[] { "cdn-updates.example", "cdn-repository.example", "update.vendor.example", "updates-ir.example" })
			StubServers.route(host, update);
		StubServers.route("db.vendor.example/mwscnew/androidregistration.asp", new LicenceServer());
		VendorServer.start();
		GeolocationServer.start();
		StubServers.route("www.download-host.example", new DownloadHost());
		StubServers.route("gcm-server.example", new CloudAntiTheftServer());

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher is not License, because the rest of the flow
		// assumes it is.
		assertEquals(License.class.getName(), launch.getComponent().getClassName());
		Activity launcher = Robolectric.buildActivity(License.class, launch).setup().get();
		// Robolectric records the intent that License started instead of launching it, so the main
		// activity is built here from that intent.
		Intent main = shadowOf(launcher).getNextStartedActivity();
		Robolectric.buildActivity(EScanAntivirusMainActivity.class, main).setup();
		// Runs the tasks posted during setup, so any window or dialog they open is present before
		// the capture.
		shadowOf(Looper.getMainLooper()).idle();

		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// Window views are kept in the order they were added, so the last one is the topmost, for
		// example a dialog over the main screen.
		View top = windows.get(windows.size() - 1);
		Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels into an ARGB_8888 bitmap that matches
		// the window's size.
		top.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("target/screen.png " + top.getWidth() + "x" + top.getHeight());
		print(top);
	}

	/**
	 * Walks the tree depth first, skips any hidden subtree and prints each non-empty text in
	 * layout order.
	 */
	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
