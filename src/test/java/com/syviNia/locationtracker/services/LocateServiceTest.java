/*
 * Checks the mail LocateService sends in three cases. After an address is set on the Locate
 * screen, a LOCATE SMS mails the last known GPS position. With no known position, a simulated GPS
 * fix is mailed. With every provider off, a wifi scan is either placed by the stub server or
 * reported as not found. Each test runs the started services by hand in order, LocateService then
 * EmailSendActivity, and decodes the para1 field the vendor stub received.
 */
package com.syviNia.locationtracker.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.syviNia.antiTheft.EmailPopUp;
import com.syviNia.antiTheft.EmailSendActivity;
import com.syviNia.antiTheft.Locate;
import com.syviNia.antiTheft.Sms;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mainTab.R;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;

import stubs.GeolocationServer;
import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class LocateServiceTest {
	private VendorServer server;
	private Context context;
	private ShadowLocationManager locations;

	@Before
	public void setUp() throws Exception {
		server = VendorServer.start();
		GeolocationServer.start();
		// The providers are enabled so that LocateService can ask for fixes.
		context = Sms.setUp();
		locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** The next service started by the code, waiting for the workers that start it. */
	static Intent nextService() throws InterruptedException {
		// Polls up to 1000 times at 10 ms intervals, idling the main looper each round because a
		// worker may post the start there. It returns null if nothing starts in time.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null)
				return intent;
			Thread.sleep(10);
		}
		return null;
	}

	/** Runs LocateService on its worker as the system does. */
	private void locate(Intent intent) {
		Robolectric.buildService(LocateService.class, intent).create().startCommand(0, 1);
	}

	/** Runs the mail service LocateService started; the address and the position it mailed. */
	private String mailed() throws Exception {
		Intent mail = nextService();
		assertEquals(EmailSendActivity.class.getName(), mail.getComponent().getClassName());
		Robolectric.buildService(EmailSendActivity.class, mail).create().startCommand(0, 1);
		// Blocks until the stub has the locate-email request. Clearing the list afterwards keeps a
		// later mail from matching this one.
		VendorServer.Request request = server.await("/mwscnew/antitheftmobile_locateemail.asp");
		server.requests.clear();
		// para1 decodes to brace-separated fields, with field 0 the address and field 2 the map
		// link, so an unset address leaves a leading space.
		String[] fields = EscanEncoder.androidDecode(request.fields.get("para1")).split("\\{");
		return fields[0] + " " + fields[2];
	}

	private static Location location(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(20);
		location.setTime(new Date().getTime());
		return location;
	}

	@Test
	public void locateSmsMailsTheLastKnownPositionToTheLocateAddress() throws Exception {
		Locate screen = Robolectric.buildActivity(Locate.class).setup().get();
		// The two item clicks lead to the EmailPopUp launch that is read next.
		screen.getListView().performItemClick(null, 0, 0);
		screen.getListView().performItemClick(null, 1, 1);
		EmailPopUp popUp = Robolectric.buildActivity(EmailPopUp.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		popUp.etEmail.setText("owner@example.com");
		popUp.findViewById(R.id.btnOkCommon).performClick();
		// This is the position the service reads, and its 12.5 and 77.25 appear in the mailed
		// link.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 12.5, 77.25));

		// LOCATE: followed by the passcode is the command text that makes the SMS path start
		// LocateService.
		Sms.receive("LOCATE:" + Sms.PASSCODE);
		locate(nextService());
		assertEquals("owner@example.com http://maps.google.co.in/maps?q=12.5,77.25", mailed());
	}

	@Test
	public void gpsFixIsMailedWhenNoPositionIsKnown() throws Exception {
		locate(new Intent(context, LocateService.class));
		// Waits up to 5 s for a network-provider request as a sign that the service has registered
		// before the fix is sent.
		for (int i = 0; i < 500 && locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(); i++)
			Thread.sleep(10);
		locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 48.1, 11.5));
		// No address was set in this test, so the mail starts with a space.
		assertEquals(" http://maps.google.co.in/maps?q=48.1,11.5", mailed());
	}

	@Test
	public void wifiFallbackMailsTheGeolocatedPositionOrNotFound() throws Exception {
		// With every provider off, the service has only the wifi path left.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The first MAC is one the stub server places at 48.8584,2.2945; the second is unknown to
		// it and gives Not found.
		String[][] scans = { { "My Home", "00:1A:2B:3C:4D:5E" }, { "Cafe", "00:99:99:99:99:99" } };
		String[] mails = { " http://maps.google.co.in/maps?q=48.8584,2.2945", " Not found" };
		for (int i = 0; i < 2; i++) {
			// Each round replaces the scan results before a new LocateService run, so the two
			// cases stay apart.
			shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance(scans[i][0], scans[i][1], "", -50, 2412)));
			// the scan's results come as SCAN_RESULTS_AVAILABLE_ACTION, which Robolectric broadcasts
			locate(new Intent(context, LocateService.class));
			assertEquals(mails[i], mailed());
		}
	}
}
