/*
 * Tests UpdateService as the main screen's Update button starts it, together with the
 * UpdatePopUpActivity that binds to it and shows what it relays. One helper builds the service,
 * registers its binder so the popup binds this very instance, and then starts it. Another helper
 * starts an UpdaterThreadForNormal against the service's private handler, as the service does once
 * the licence check passes. The cases cover refusals when a scan runs or there is no network, a
 * refused licence, a cancel while the stub server holds a download open, a full run, and a fresh
 * start after a finished update.
 */
package com.syviNia.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mainTab.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;
import stubs.UpdateServer;

public class UpdateServiceTest extends AvTest {

	/** The service the main screen's Update button starts (type 0), bound by the popup. */
	private ServiceController<UpdateService> updateService() {
		Intent intent = new Intent(app, UpdateService.class).putExtra("type", UpdateService.USER_CALLED);
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create();
		// Without this mapping, the popup's bindService would not reach this service instance, so
		// no relayed message would arrive.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class), service.get().onBind(intent));
		// This is start id 1; later calls on the same controller use 2, 3 and 4 to send more start
		// requests to the same instance.
		return service.startCommand(0, 1);
	}

	/** Starts the updater as UpdateService does once the licence server accepted the key. */
	private void startBehindTheGate(ServiceController<UpdateService> service) {
		// The flag is set true before each run; the cancel case waits for it to turn false, which
		// is how the Cancel is observed.
		prefs.edit().putBoolean(UpdateService.IS_NOT_ABOURTED, true).commit();
		UpdaterThreadForNormal updater = new UpdaterThreadForNormal((Handler) ReflectionHelpers.getField(service.get(), "handler"),
				commonGlobalVariables.getNewDatabasePath(app), UpdateService.updateURLforNORMAL, app.getCacheDir().getPath(), service.get());
		// Storing the thread in the service's field lets a Cancel from the popup reach this thread
		// through the service.
		ReflectionHelpers.setField(service.get(), "updateThreadForNormal", updater);
		updater.start();
	}

	private UpdatePopUpActivity popUp() throws Exception {
		return Robolectric.buildActivity(UpdatePopUpActivity.class, waitForActivity(UpdatePopUpActivity.class)).setup().get();
	}

	private static void waitForMessage(final UpdatePopUpActivity popUp, final String message) throws Exception {
		waitUntil(message, () -> message.equals(text(popUp, R.id.tvUpdateMessage)));
	}

	@Test
	public void updateRefusals() throws Exception {
		// With a scan flagged as running, the service shows InformationPopUpActivity instead of
		// updating; the flag is cleared right after so the next case reaches the network check.
		ReflectionHelpers.setStaticField(ScanService.class, "isRunning", true);
		updateService();
		waitForActivity(InformationPopUpActivity.class);
		ReflectionHelpers.setStaticField(ScanService.class, "isRunning", false);

		// A null active network makes the service show InternetConnectionPopUp and leave isRunning
		// false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		updateService();
		waitForActivity(InternetConnectionPopUp.class);
		assertFalse(UpdateService.isRunning);
	}

	@Test
	public void popUpShowsTheRelayedUpdateAndItsCancelStopsTheUpdater() throws Exception {
		// the licence check refuses the stored key: the popup shows the error the service relays
		prefs.edit().putString("ktlk", "TEST-KEY").putString("krt", EscanEncoder.androidEncode("86400000")).commit();
		ServiceController<UpdateService> service = updateService();
		UpdatePopUpActivity popUp = popUp();
		String refused = "The update stopped: unknown error. Please try again.";
		assertEquals(refused, text(popUp, R.id.tvUpdateMessage));
		assertEquals(View.VISIBLE, popUp.findViewById(R.id.btnOkCommon).getVisibility());
		// A second, newly built popup shows the same text, so the last relayed message outlives
		// the popup that first showed it.
		assertEquals(refused, text(Robolectric.buildActivity(UpdatePopUpActivity.class).setup().get(), R.id.tvUpdateMessage));
		assertFalse(UpdateService.isRunning);

		// an updater runs: asking again brings the popup back; Cancel stops the download
		StubServers.start();
		UpdateServer server = UpdateServer.testDatabase();
		StubServers.route("cdn-updates.example", server);
		StubServers.route("cdn-repository.example", server);
		// The latch holds the stub server's replies until it is counted down, so the download is
		// still in progress when Cancel is clicked.
		server.hold = new CountDownLatch(1);
		service = updateService();
		startBehindTheGate(service);
		service.startCommand(0, 2);
		popUp = popUp();
		// A repository request proves the updater reached the file download before Cancel is
		// pressed.
		waitUntil("a download", () -> server.requests.toString().contains("/v2/repository/"));
		popUp.findViewById(R.id.btnCancelCommon).performClick();
		waitUntil("the cancel", () -> !prefs.getBoolean(UpdateService.IS_NOT_ABOURTED, true));
		// Released only after the cancel is recorded, so the updater leaves the blocked request
		// and reports that the user stopped it.
		server.hold.countDown();
		waitForMessage(popUp, "The update was stopped by the user.");

		// an updater that runs to its end
		server.requests.clear();
		startBehindTheGate(service);
		service.startCommand(0, 3);
		popUp = popUp();
		waitForMessage(popUp, "The update has finished.");
		// Non-zero progress and a stored update_date show that the run went through to the end.
		assertNotEquals(0, ((ProgressBar) popUp.findViewById(R.id.pbUpdate)).getProgress());
		assertTrue(prefs.getLong("update_date", 0) > 0);
		assertFalse(UpdateService.isRunning);

		// that update is over: asking again starts a new one, which the licence check refuses
		service.startCommand(0, 4);
		waitForMessage(popUp(), refused);
	}
}
