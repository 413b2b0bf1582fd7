/*
 * Drives ScanService through full, memory, folder and installation scans against the test
 * database, and through the cases where a scan is refused. Each test installs the database, writes
 * files or registers fake packages, and starts the service with AvTest.scanService. It then waits
 * for the screens in the order the service starts them. The activities built from those intents
 * work with the running scan through the registered binder, so clicks in the threat dialog, the
 * progress screen and the confirm dialog steer the scan the test is watching.
 */
package com.syviNia.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Environment;
import android.app.AlarmManager;
import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syviNia.common.commonGlobalVariables;

import com.syviNia.mainTab.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ScanServiceTest extends AvTest {

	/**
	 * Registers a package whose source and public source paths name a written file, so a memory or
	 * installation scan reads that file as the package's archive.
	 */
	private void install(String packageName, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void fullScanDeletesAndSkipsThreatsThenReports() throws Exception {
		installDatabase();
		File storage = Environment.getExternalStorageDirectory();
		// One threat inside a subfolder, one old threat and one clean file, so the scan must stop
		// exactly twice.
		File threat = write(storage, "Download/threat.bin", THREAT);
		File old = write(storage, "old.bin", OLD_THREAT);
		write(storage, "clean.txt", "clean");

		scanService(scanIntent(0, null));
		ScanTimeActivity progress = Robolectric.buildActivity(ScanTimeActivity.class, waitForActivity(ScanTimeActivity.class)).setup().get();
		assertEquals("Full scan : Running", text(progress, R.id.commonTitleId));
		// The two detections can come in either order, so each is told apart by its path: the
		// threat is deleted and the old sample skipped. While a dialog is pending, the progress
		// screen shows that file, a count above the loop index, and Resume on its button.
		for (int i = 0; i < 2; i++) {
			Intent found = waitForActivity(VirusActionActivity.class);
			assertEquals("Resume", text(progress, R.id.btnOkCommon));
			assertEquals(found.getStringExtra("filePath"), text(progress, R.id.tvScanPath));
			assertTrue(Integer.parseInt(text(progress, R.id.tvCount)) > i);
			boolean isThreat = found.getStringExtra("filePath").equals(threat.getPath());
			assertEquals(isThreat ? "Test.Sample.Threat" : "Test.Old.Sample", found.getStringExtra("threatName"));
			ActivityController<VirusActionActivity> dialog = Robolectric.buildActivity(VirusActionActivity.class, found).setup();
			dialog.get().findViewById(isThreat ? R.id.tv_virus_delete : R.id.tv_Virus_Skip).performClick();
			dialog.pause().stop().destroy();
		}
		Intent report = waitForActivity(ReportActivity.class);
		assertFalse(threat.exists());
		assertTrue(old.exists());
		assertTrue(progress.isFinishing());
		assertTrue(report.getBooleanExtra("isFinished", false));
		assertEquals(0, report.getIntExtra("scan_type", -1));
		ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
		// The counts follow from the loop: 2 infected, 1 deleted, 1 skipped; the time starts with
		// 00:00: because the scan takes under a minute.
		assertEquals("Infected files : 2", text(screen, R.id.tvReportInfected));
		assertEquals("Deleted files : 1", text(screen, R.id.tvReportDeleted));
		assertEquals("Skipped files : 1", text(screen, R.id.tvReportSkipped));
		assertTrue(text(screen, R.id.tvReportTime).startsWith("Scan time : 00:00:"));
		// the main screen's progress layer gets the percentage, then Close
		String layer = "";
		// Joins the some_msg extra of every broadcast sent, each after a space; a broadcast
		// without it adds " null", and the last two must be 100 then Close.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			layer += " " + broadcast.getStringExtra("some_msg");
		assertTrue(layer, layer.endsWith(" 100 Close"));
	}

	@Test
	public void memoryScanOfInfectedAppsResumesAndCancels() throws Exception {
		installDatabase();
		// Two fake installed apps, one carrying each sample, so the memory scan finds two
		// infections under /apps/.
		install("com.example.one", write(app.getFilesDir(), "apps/one.apk", THREAT));
		install("com.example.two", write(app.getFilesDir(), "apps/two.apk", OLD_THREAT));

		ServiceController<ScanService> service = scanService(scanIntent(2, null));
		ScanTimeActivity progress = Robolectric.buildActivity(ScanTimeActivity.class, waitForActivity(ScanTimeActivity.class)).setup().get();
		assertEquals("Memory scan : Running", text(progress, R.id.commonTitleId));
		assertTrue(waitForActivity(VirusActionActivity.class).getStringExtra("filePath").contains("/apps/"));
		Button pause = (Button) progress.findViewById(R.id.btnOkCommon);
		assertEquals("Resume", pause.getText().toString());
		// Clicking the button while the first detection is pending turns its label to Pause; after
		// the next detection the service reports itself paused.
		pause.performClick();
		assertEquals("Pause", pause.getText().toString());
		waitForActivity(VirusActionActivity.class);
		assertTrue(ScanService.isPaused());

		// another scan asked for meanwhile: the information popup, whose Show brings the scan back
		service.withIntent(scanIntent(2, null)).startCommand(0, 2);
		InformationPopUpActivity info = Robolectric.buildActivity(InformationPopUpActivity.class, waitForActivity(InformationPopUpActivity.class)).setup().get();
		info.findViewById(R.id.btnCancelCommon).performClick();
		assertEquals(2, waitForActivity(ScanTimeActivity.class).getIntExtra("scan_type", -1));

		// Cancel asks for confirmation; the positive button stops the scan, and the report is
		// marked unfinished with both infections counted.
		progress.findViewById(R.id.btnCancelCommon).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent report = waitForActivity(ReportActivity.class);
		assertFalse(report.getBooleanExtra("isFinished", true));
		assertEquals(2, report.getIntExtra("totalInfected", -1));
		assertTrue(progress.isFinishing());
	}

	/**
	 * Finds the position whose item equals the name and builds a fresh view for it, so clicks go
	 * through the listeners set in getView; an absent name fails the test.
	 */
	private static View row(ListActivity activity, String name) {
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(name))
				return adapter.getView(i, null, activity.getListView());
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void folderScanBrowsesToAFolderAndScansOnlyIt() throws Exception {
		installDatabase();
		File storage = Environment.getExternalStorageDirectory();
		File inside = new File(storage, "Pictures/inside");
		File listed = write(inside, "threat.bin", THREAT);
		write(inside, "clean.txt", "clean");
		write(storage, "outside.bin", THREAT);

		Folder_Scan_Activity storages = Robolectric.buildActivity(Folder_Scan_Activity.class).setup().get();
		// Two storage rows are expected; clicking Internal Memory opens ScanFolder at the external
		// storage path.
		assertEquals(2, storages.getListAdapter().getCount());
		row(storages, "Internal Memory").performClick();
		ScanFolder folders = Robolectric.buildActivity(ScanFolder.class, shadowOf(storages).getNextStartedActivity()).setup().get();
		assertEquals(storage.getPath(), text(folders, R.id.tvFolderPath));
		row(folders, "Pictures").performClick();
		// After clicking Pictures the shown path is storage/Pictures, the parent of inside.
		assertEquals(inside.getParent(), text(folders, R.id.tvFolderPath));
		((ViewGroup) row(folders, "inside")).getChildAt(1).performClick();
		Intent scan = shadowOf(folders).getNextStartedService();
		assertEquals(3, scan.getIntExtra("scan_type", -1));
		assertEquals(inside.getPath(), scan.getStringExtra("scanPath"));
		folders.findViewById(R.id.imgFolderBack).performClick();
		assertEquals(storage.getPath(), text(folders, R.id.tvFolderPath));
		folders.findViewById(R.id.imgFolderBack).performClick();
		assertTrue(folders.isFinishing());

		scanService(scan);
		assertEquals("Folder scan : Running", text(Robolectric.buildActivity(ScanTimeActivity.class,
				waitForActivity(ScanTimeActivity.class)).setup().get(), R.id.commonTitleId));
		Intent found = waitForActivity(VirusActionActivity.class);
		assertEquals(listed.getPath(), found.getStringExtra("filePath"));
		ActivityController<VirusActionActivity> dialog = Robolectric.buildActivity(VirusActionActivity.class, found).setup();
		dialog.get().findViewById(R.id.tv_Virus_Skip).performClick();
		dialog.pause().stop().destroy();
		Intent report = waitForActivity(ReportActivity.class);
		// Only the two files inside are scanned, so 2 scanned and 1 infected; outside.bin is never
		// reached.
		assertEquals(2, report.getIntExtra("totalScanned", -1));
		assertEquals(1, report.getIntExtra("totalInfected", -1));
	}

	@Test
	public void storageRowsAreKnownByTheirText() throws Exception {
		ActivityController<Folder_Scan_Activity> controller = Robolectric.buildActivity(Folder_Scan_Activity.class).setup();
		String storage = Environment.getExternalStorageDirectory().getPath();
		View internal = row(controller.get(), "Internal Memory");
		// the label holds the row's name in another String
		((TextView) internal.findViewById(R.id.txtFolderFileName)).setText(new String("Internal Memory"));
		((ViewGroup) internal).getChildAt(1).performClick();
		assertEquals(storage, shadowOf(controller.get()).getNextStartedService().getStringExtra("scanPath"));
		controller.pause().resume();
		internal.performClick();
		assertEquals(storage, shadowOf(controller.get()).getNextStartedActivity().getStringExtra("path"));
	}

	/**
	 * Broadcasts the package as installed to the receiver the manifest's filter resolves (Robolectric
	 * registers manifest receivers by action alone); returns the service intent started for it, if any.
	 */
	private Intent installed(String packageName) {
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		// Resolves the manifest receiver for ACTION_PACKAGE_ADDED with package data; naming its
		// class makes the broadcast explicit so only that receiver gets it, and get(0) fails the
		// test if none is declared.
		ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(added, 0).get(0);
		app.sendBroadcast(added.setClassName(app, receiver.activityInfo.name));
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the receiver started no service.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void installationScanWarnsOfAnInfectedAppAndNotifiesACleanOne() throws Exception {
		installDatabase();
		File bad = write(app.getFilesDir(), "apps/bad.apk", THREAT);
		install("com.example.bad", bad);
		install("com.example.good", write(app.getFilesDir(), "apps/good.apk", "clean"));

		// with "Scan new installations" off an installed package starts nothing
		assertNull(installed("com.example.bad"));
		// With real_time_scan on, the same broadcast starts an installation scan of the package's
		// archive.
		prefs.edit().putBoolean("real_time_scan", true).commit();
		scanService(installed("com.example.bad"));
		Intent warning = waitForActivity(InstallationVirusActionActivity.class);
		assertEquals(bad.getPath(), warning.getStringExtra("filePath"));
		assertEquals("Test.Sample.Threat", warning.getStringExtra("threatName"));
		InstallationVirusActionActivity dialog = Robolectric.buildActivity(InstallationVirusActionActivity.class, warning).setup().get();
		// Delete on the installation warning starts the system uninstall for the package URI
		// rather than deleting the file itself.
		dialog.findViewById(R.id.tv_virus_delete).performClick();
		Intent uninstall = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.bad", uninstall.getDataString());

		scanService(installed("com.example.good"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The clean app is reported by notification 10 once the scan thread posts it, hence the
		// wait.
		waitUntil("installed application notification", () -> shadowOf(notifications).getNotification(10) != null);
		assertEquals("Newly installed application com.example.good is safe. : ",
				shadowOf(notifications).getNotification(10).tickerText.toString());
	}

	@Test
	public void scanRefusals() throws Exception {
		// no signature database: the engine's error path ends the scan unfinished and arms the update reminder
		ServiceController<ScanService> ended = scanService(scanIntent(0, null));
		Intent report = waitForActivity(ReportActivity.class);
		assertFalse(report.getBooleanExtra("isFinished", true));
		assertEquals(0, report.getIntExtra("totalScanned", -1));
		// a cancel that comes after the scan ended has nothing to stop
		new Messenger(ended.get().onBind(null)).send(Message.obtain(null, ScanService.MSG_CANCEL));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(commonGlobalVariables.getNewDatabasePath(app), prefs.getString("databasePath", null));
		ShadowAlarmManager.ScheduledAlarm reminder = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals("updateNotification", shadowOf(reminder.operation).getSavedIntent().getAction());

		// a scan asked for while one runs, and while an update runs
		ReflectionHelpers.setStaticField(ScanService.class, "isRunning", true);
		scanService(scanIntent(2, null));
		waitForActivity(InformationPopUpActivity.class);
		ReflectionHelpers.setStaticField(ScanService.class, "isRunning", false);
		UpdateService.isRunning = true;
		scanService(scanIntent(0, null));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Scan skipped", shadowOf(notifications).getNotification(2).tickerText.toString());
		assertFalse(ScanService.isRunning());
	}
}
