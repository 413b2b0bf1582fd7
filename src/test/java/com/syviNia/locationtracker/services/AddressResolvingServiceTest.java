/*
 * Follows one location row through AddressResolvingService. A row holding only wifi data is first
 * placed by the stub geolocation server and then given a street address by the Geocoder shadow.
 * After the service is destroyed, a pending follow-up pass must not touch a new row. Process-wide
 * singletons are cleared by reflection first so they bind to this test's application, and the
 * service's handler and the geocoder are read out the same way. rowAfter polls the table directly
 * because the work runs on other threads.
 */
package com.syviNia.locationtracker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syviNia.locationtracker.database.LocationDatabase;
import com.syviNia.locationtracker.database.LocationSqliteHelper;
import com.syviNia.locationtracker.pojo.GeoCordResolvingThread;
import com.syviNia.locationtracker.pojo.WifiResolverThread;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.GeolocationServer;

@RunWith(RobolectricTestRunner.class)
public class AddressResolvingServiceTest {

	private static Field field(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Status, position and address of the row once it has left the status; idle lets the service's passes come. */
	private static String[] rowAfter(Context context, int status, boolean idle) throws Exception {
		SQLiteDatabase db = context.openOrCreateDatabase(LocationSqliteHelper.DATABASE_NAME, 0, null);
		// Polls the first row up to 500 times at 10 ms intervals, about 5 s in all. A null result
		// means the status never left the given value.
		for (int i = 0; i < 500; i++) {
			Cursor c = db.rawQuery("SELECT Status, latitude, longitude, address FROM location_table", null);
			c.moveToFirst();
			String[] row = { c.getString(0), c.getString(1) + "," + c.getString(2), c.getString(3) };
			c.close();
			if (!row[0].equals(String.valueOf(status)))
				return row;
			Thread.sleep(10);
			// When idling, each round also advances the main looper's clock by 10 s, so passes
			// posted with a delay can fire.
			if (idle)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}
		return null;
	}

	@Test
	public void wifiRowIsGeolocatedThenGivenItsAddress() throws Exception {
		GeolocationServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// the singletons live as long as the process: a new one for this test's application
		for (Class<?> cls : new Class<?>[] { LocationDatabase.class, GeoCordResolvingThread.class, WifiResolverThread.class })
			for (Field f : cls.getDeclaredFields())
				if (f.getType() == cls) {
					f.setAccessible(true);
					// Any static field typed as its own class is treated as the instance and
					// cleared, so getInstance builds a fresh one for this context.
					f.set(null, null);
				}
		// The service's own static reference to the wifi resolver is cleared as well.
		field(AddressResolvingService.class, "mWifiResolverThread").set(null, null);
		LocationDatabase database = LocationDatabase.getInstance(context);
		database.open();
		database.insert(0, 0, 0, "&wifi=" + URLEncoder.encode("mac:00:1a:2b:3c:4d:6f|ssid:Office|ss:-60") + "%25");

		ServiceController<AddressResolvingService> controller = Robolectric.buildService(AddressResolvingService.class).create();
		Handler handler = (Handler) field(AddressResolvingService.class, "mAddressResolvingServiceHandler").get(controller.get());
		// Creating the thread now, with the service's handler, lets its geocoder be given the
		// canned address before startCommand begins any lookup.
		Geocoder geocoder = (Geocoder) field(GeoCordResolvingThread.class, "mGeoCoder").get(GeoCordResolvingThread.getInstance(context, handler));
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, "Westminster, London SW1A 0AA");
		shadowOf(geocoder).setFromLocation(Arrays.asList(address));

		controller.startCommand(0, 1);
		// Waits while the status reads 2 without idling, then expects 1 with the coordinates the
		// stub server returned.
		String[] row = rowAfter(context, 2, false);
		assertEquals("1", row[0]);
		assertEquals("51.5007,-0.1246", row[1]);
		// The step from 1 to 0 needs the looper idled, because that pass is posted to the main
		// thread.
		row = rowAfter(context, 1, true);
		assertEquals("0", row[0]);
		assertEquals("Westminster, London SW1A 0AA", row[2]);

		// the pass due 10 s after a thread's report does not run once the service is destroyed
		Message done = handler.obtainMessage();
		done.getData().putString(AddressResolvingService.KEY_HANDLER_MSG, AddressResolvingService.KEY_STATUS_DONE);
		handler.sendMessage(done);
		shadowOf(Looper.getMainLooper()).idle();
		// The table is emptied and a geocoder row with an empty address is added, giving a late
		// pass a row it could change.
		context.openOrCreateDatabase(LocationSqliteHelper.DATABASE_NAME, 0, null).delete("location_table", null, null);
		database.insertGeoCoders(51.5007, -0.1246, 0, "");
		controller.destroy();
		// Null means the row kept status 1 for 500 rounds of 10 s each, so no pass ran after
		// destroy.
		assertNull(rowAfter(context, 1, true));
	}
}
