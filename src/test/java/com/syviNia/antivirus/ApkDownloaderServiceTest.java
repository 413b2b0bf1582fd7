/*
 * Tests ApkDownloaderService, which fetches the listed archive from the download host into the
 * app's eScan Download folder and then starts InstallDownloadedAppPopUP with its file name. The
 * pop-up's OK must start the package installer on that exact file. The second test starts offline
 * and checks that the download waits for a connectivity broadcast plus ten seconds without
 * blocking the main thread. Both tests rely on AvTest.waitForActivity, because the download runs
 * off the main thread.
 */
package com.syviNia.antivirus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.DownloadHost;
import stubs.StubServers;

public class ApkDownloaderServiceTest extends AvTest {
	@Test
	public void downloadsTheListedAppsAndOffersToInstallThem() throws Exception {
		byte[] apk = "stand-in application archive".getBytes("UTF-8");
		StubServers.start();
		// The host serves these bytes as Tools.apk and records each request as its scheme and
		// path.
		DownloadHost host = new DownloadHost().add("Tools.apk", apk);
		StubServers.route("www.download-host.example", host);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Robolectric.buildService(ApkDownloaderService.class, new Intent(app, ApkDownloaderService.class)).create().startCommand(0, 1);
		Intent offer = waitForActivity(InstallDownloadedAppPopUP.class);
		assertEquals("Tools.apk", offer.getStringExtra("file_name"));
		File downloaded = new File(commonGlobalVariables.getDirectoryPath(app) + "/eScan Download", "Tools.apk");
		// The saved file must match the served bytes exactly.
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		// The archive must be fetched over HTTPS from the alphamart path, and no request at all
		// may use plain HTTP.
		assertTrue(host.requests.toString(), host.requests.contains("https /mdm/alphamart/Tools.apk") && !host.requests.toString().contains("http /"));

		InstallDownloadedAppPopUP popUp = Robolectric.buildActivity(InstallDownloadedAppPopUP.class, offer).setup().get();
		assertEquals("Tools.apk has been downloaded. Install it now?", text(popUp, R.id.tvPopupMessage));
		popUp.findViewById(R.id.btnOkCommon).performClick();
		Intent install = shadowOf(popUp).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		// The install intent must point at the downloaded file and carry the package-archive MIME
		// type.
		assertEquals(downloaded.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void startedOfflineItDownloadsTenSecondsAfterTheConnectionComes() throws Exception {
		StubServers.start();
		StubServers.route("www.download-host.example", new DownloadHost().add("Tools.apk", "stand-in application archive".getBytes("UTF-8")));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be restored; a null active network makes the
		// service see no connection when it starts.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildService(ApkDownloaderService.class, new Intent(app, ApkDownloaderService.class)).create().startCommand(0, 1);

		shadowOf(connectivity).setActiveNetworkInfo(online);
		long start = System.currentTimeMillis();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the broadcast must take under five seconds of wall time, so the receiver cannot
		// wait out its delay on the main thread.
		assertTrue("the main thread waited", System.currentTimeMillis() - start < 5000);
		// Advancing the main looper's clock by ten seconds runs the delayed download start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Tools.apk", waitForActivity(InstallDownloadedAppPopUP.class).getStringExtra("file_name"));
	}
}
