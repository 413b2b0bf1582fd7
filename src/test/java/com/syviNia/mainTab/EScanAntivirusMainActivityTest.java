/*
 * Drives the main screen activity through Robolectric and checks which screens, services, dialogs
 * and toasts each tab and button produces, with and without the admin login. Each test starts with
 * open(), which may store the admin flag in the ADMIN preferences, builds and sets up the
 * activity, and drains the activities it started. click() then performs a click, runs the main
 * looper, takes the started intent, and pauses and resumes the controller so onResume rereads the
 * state. The shared controller and main fields are replaced on every open() call. resetStatics
 * clears the static running flags of ScanService and UpdateService after every test, because tests
 * set them and they would otherwise carry over.
 */
package com.syviNia.mainTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviNia.antivirus.UpdateService;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.License;
import com.syviNia.login.Login;
import com.syviNia.parentalcontrol.events.MyAccessibilityService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.LicenceServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class EScanAntivirusMainActivityTest {
	/**
	 * The Robolectric application; the tests arrange its shared preferences, settings and shadowed
	 * system services before opening the screen.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open() and reassigned by each later call, so click() and the other helpers always act
	 * on the most recently opened screen.
	 */
	private ActivityController<EScanAntivirusMainActivity> controller;
	private EScanAntivirusMainActivity main;

	@After
	public void resetStatics() {
		// ScanService.isRunning is written through reflection, while UpdateService.isRunning is
		// assigned directly; both are statics that some tests set to true.
		ReflectionHelpers.setStaticField(com.syviNia.antivirus.ScanService.class, "isRunning", false);
		UpdateService.isRunning = false;
	}

	/** Opens the main screen (with or without the admin login, or as left) and returns the screens it starts. */
	private List<String> open(Boolean admin, Intent intent) {
		// A null admin leaves the stored ADMIN flag untouched, which lets the login test keep the
		// value Login wrote; commit() stores the value before the activity reads it.
		if (admin != null)
			app.getSharedPreferences("ADMIN", Context.MODE_PRIVATE).edit().putBoolean("adminlogin", admin).commit();
		controller = Robolectric.buildActivity(EScanAntivirusMainActivity.class, intent).setup();
		main = controller.get();
		List<String> started = new ArrayList<String>();
		// getNextStartedActivity yields the newest start first, so each one is inserted at the
		// front and the list ends in start order; the regex keeps only the simple class name.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;)
			started.add(0, next.getComponent().getClassName().replaceFirst(".*\\.", ""));
		return started;
	}

	private void open(boolean admin) {
		open(admin, null);
	}

	/** Clicks the view; returns the screen it starts, after which the main screen pauses and comes back. */
	private Intent click(View view) {
		view.performClick();
		// Idling the main looper runs work the click handler posted before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Pausing and resuming lets onResume re-evaluate the screen for the next step; the
		// returned intent is null when the click started nothing.
		controller.pause().resume();
		return next;
	}

	private Intent click(int id) {
		return click(main.findViewById(id));
	}

	private String clicked(int id) {
		return click(id).getComponent().getClassName();
	}

	/**
	 * Returns the button at the given position inside an expandable panel, for buttons the tests
	 * reach by position rather than by id.
	 */
	private View panelButton(int panel, int index) {
		return ((ViewGroup) main.findViewById(panel)).getChildAt(index);
	}

	/** The last service the app started. */
	private Intent service() {
		// Drains every started service and keeps the last, so services started earlier from
		// onResume don't hide the one under test; null if none was started.
		Intent last = null;
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
			last = next;
		return last;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Reads which drawable resource the tab's arrow was created from, which tells the up and down
	 * arrows apart.
	 */
	private int arrow(View tab) {
		return shadowOf(((ImageView) tab.findViewById(R.id.imgvPrivacyProtectionCustomArrow)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theLauncherOpensTheMainScreenWhoseTabsOpenAndCloseAndWhichAsksForMissingPermissions() {
		// Usage access is denied here, so the device permission screen is expected among those the
		// main screen opens.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher entry is License, which finishes at once and passes on the intent for the
		// main screen; that intent opens the main screen as the launcher would.
		License launcher = Robolectric.buildActivity(License.class, launch).setup().get();
		assertTrue(launcher.isFinishing());
		// All three permissions are missing, so the three permission screens are expected in this
		// start order.
		assertEquals("[AccessibilityPermisionActivity, DevicePermisionActivity, DeviceAdminActivity]",
				open(false, shadowOf(launcher).getNextStartedActivity()).toString());

		List<String> titles = new ArrayList<String>();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.llTabs);
		// Only tab children that contain a title view count; the two Anti-Theft entries are
		// separate tabs with the same title.
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (tabs.getChildAt(i).findViewById(R.id.txtvPrivacyProtectionCustom) != null)
				titles.add(text(tabs.getChildAt(i), R.id.txtvPrivacyProtectionCustom));
		assertEquals("[Anti-Virus, Call and SMS Filter, Backup, Parental Control, Anti-Theft, Anti-Theft, Privacy Advisor,"
				+ " Privacy Protection, Optimization, Additional]", titles.toString());

		View backup = main.findViewById(R.id.Backup);
		View panel = main.findViewById(R.id.backupInside);
		// The first click expands the panel with an animation and turns the arrow up; the second
		// collapses it to GONE and turns the arrow down.
		backup.performClick();
		assertTrue(panel.isShown());
		assertNotNull(panel.getAnimation());
		assertEquals(R.drawable.arrow_up, arrow(backup));
		backup.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(R.drawable.arrow_down, arrow(backup));

		// with accessibility, usage access and device admin granted, no permission screen opens
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				app.getPackageName() + "/" + MyAccessibilityService.class.getName());
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, DeviceAdminEscanReceiver.class));
		// With every permission granted, opening again starts nothing; passing false keeps the
		// user without the admin login.
		assertEquals("[]", open(false, null).toString());
	}

	@Test
	public void registerShowsTheFormWhichRefusesAnEmptyKeyAndShowsTheLicenceServersRefusal() throws Exception {
		// StubServers routes the registration request to LicenceServer, which records every
		// request it receives.
		StubServers.start();
		LicenceServer server = new LicenceServer();
		StubServers.route("db.vendor.example/mwscnew/androidregistration.asp", server);
		open(false);
		Intent register = click(R.id.btnRegister);
		// isShowPage asks License to show its form instead of passing straight on.
		assertTrue(register.getBooleanExtra("isShowPage", false));
		License form = Robolectric.buildActivity(License.class, register).setup().get();

		// With an empty key the form puts an error on the key field and shows no progress dialog,
		// so no request is made.
		form.findViewById(R.id.btnRegisterLicense).performClick();
		assertEquals(form.getString(R.string.please_enter_license_key), ((EditText) form.findViewById(R.id.etLicenseKey)).getError().toString());
		assertNull(ShadowDialog.getLatestDialog());

		String[] input = { "ABCD-1234", "Ann Lee", "ann@example.org", "5550123", "Norway" };
		int[] fields = { R.id.etLicenseKey, R.id.etUserName, R.id.etUserEmail, R.id.etUserMobile, R.id.etUserCountry };
		for (int i = 0; i < fields.length; i++)
			((EditText) form.findViewById(fields[i])).setText(input[i]);
		form.findViewById(R.id.btnRegisterLicense).performClick();
		Intent refusal = null;
		// The reply arrives off the main thread, so the loop idles the main looper and polls up to
		// 1000 times with 10 ms sleeps (about ten seconds) until the refusal screen starts.
		for (int i = 0; i < 1000 && refusal == null; i++, Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			refusal = shadowOf(form).getNextStartedActivity();
		}
		assertEquals("com.syviNia.license.TimeExpiredPopUp", refusal.getComponent().getClassName());
		// remaining_status -1 marks a refusal; the default 0 makes the check fail if the extra is
		// missing.
		assertEquals(-1, refusal.getIntExtra("remaining_status", 0));
		assertEquals(app.getString(R.string.invalid_license_key), refusal.getStringExtra("error"));
		// The progress dialog shown while the request ran is dismissed once the reply comes back.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.requests.size());
		// Exactly one request is sent, carrying the typed key with request 0 and type 2; the
		// request text serves as the failure message.
		assertTrue(server.requests.get(0), server.requests.get(0).contains("key=ABCD-1234&request=0&type=2"));
		// The country is stored in the default preferences even though the key is refused.
		assertEquals("Norway", PreferenceManager.getDefaultSharedPreferences(app).getString("user_country", null));
	}

	@Test
	public void unregisteredTheMainScreenShowsRegisterAndEnablesTheTabsAsOnResumeSetsThem() {
		// Both modules are switched on beforehand to show that opening the unregistered screen
		// turns them off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("block_state", true).putBoolean("parentalLockState", true).commit();
		open(false);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnRegister).getVisibility());
		assertTrue(main.findViewById(R.id.btnadmin).isEnabled());
		// These controls stay enabled without the admin login; the next group stays disabled until
		// the admin logs in.
		for (int id : new int[] { R.id.Backup, R.id.parentalLock, R.id.antiTheft, R.id.btnAdditional, R.id.btnMode, R.id.btnBlackList })
			assertTrue(app.getResources().getResourceEntryName(id), main.findViewById(id).isEnabled());
		for (int id : new int[] { R.id.AntiVirusL, R.id.CallAndSmsFilter, R.id.Additional, R.id.privacyAdvisor, R.id.Anti_Theft_Cloud, R.id.btnUpdate })
			assertFalse(app.getResources().getResourceEntryName(id), main.findViewById(id).isEnabled());
		// the modules are off
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("block_state", true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("parentalLockState", true));
		// The last started service carries isRunning false, which stops that module; the default
		// true makes the check fail when the extra is absent.
		assertFalse(service().getBooleanExtra("isRunning", true));
	}

	@Test
	public void theAdminPasscodeBringsBackTheMainScreenWithTheGatedPartsEnabled() {
		open(false);
		// Without the admin login, the mode button opens the admin dialog instead of the filter
		// page.
		assertEquals(AdminDialog.class.getName(), clicked(R.id.btnMode));
		assertEquals(Login.class.getName(), clicked(R.id.btnadmin));
		// The admin button finishes the main screen, so it is torn down before the login screen is
		// built.
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.etAdminPassword)).setText("1234");
		// A correct passcode makes Login start the main screen; open(null, ...) keeps the ADMIN
		// flag Login wrote.
		login.loginClick(null);
		open(null, shadowOf(login).getNextStartedActivity());
		for (int id : new int[] { R.id.AntiVirusL, R.id.CallAndSmsFilter, R.id.Additional, R.id.privacyAdvisor, R.id.Anti_Theft_Cloud, R.id.btnUpdate })
			assertTrue(app.getResources().getResourceEntryName(id), main.findViewById(id).isEnabled());
		// Once the admin is logged in, the admin button is hidden and the gated controls are
		// enabled.
		assertEquals(View.GONE, main.findViewById(R.id.btnadmin).getVisibility());
		assertEquals("com.syviNia.smsncallFilter.mainFilterPage", clicked(R.id.btnMode));
	}

	@Test
	public void theHelpButtonAndMenuOpenTheMainHelpPage() {
		open(false);
		Intent help = click(R.id.ivHelp);
		assertEquals("com.syviNia.help.MainHelp", help.getComponent().getClassName());
		// raw_id selects the help text resource; the default 0 fails the check when the extra is
		// missing.
		assertEquals(R.raw.help_main, help.getIntExtra("raw_id", 0));
		// The options menu item leads to the same help page.
		assertTrue(shadowOf(main).clickMenuItem(R.id.icontext));
		assertEquals(R.raw.help_main, shadowOf(main).getNextStartedActivity().getIntExtra("raw_id", 0));
	}

	@Test
	public void additionalOpensTheLicenceDetailsAndSettingsAsTheAdminMayChangeThem() {
		open(true);
		assertEquals("com.syviNia.additional.AdditionalActivity", clicked(R.id.Additional));
		// Opening Additional copies the admin login into AdminValue, true for the admin and false
		// otherwise; the opposite defaults make each check fail if the value is absent.
		assertTrue(app.getSharedPreferences("ADMIN", Context.MODE_PRIVATE).getBoolean("AdminValue", false));
		open(false);
		click(R.id.Additional);
		assertFalse(app.getSharedPreferences("ADMIN", Context.MODE_PRIVATE).getBoolean("AdminValue", true));
	}

	@Test
	public void theScanDialogStartsEachScanAndNoneRunsDuringAnUpdate() {
		open(false);
		// The activity is recreated to check that the scan button is still enabled after a
		// configuration change.
		main = controller.recreate().get();
		assertTrue(main.findViewById(R.id.btnScan).isEnabled());
		// Dialog items 0 and 2 start ScanService with scan_type 0 and 2; item 1 opens the folder
		// picker instead, so its -1 entry is never compared.
		int[] types = { 0, -1, 2 };
		for (int item = 0; item < 3; item++) {
			main.findViewById(R.id.btnScan).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			if (item == 1)
				assertEquals("com.syviNia.antivirus.Folder_Scan_Activity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			else {
				Intent scan = service();
				assertEquals("com.syviNia.antivirus.ScanService", scan.getComponent().getClassName());
				assertEquals(types[item], scan.getIntExtra("scan_type", -1));
				// Every scan started from the dialog is sent with command 0.
				assertEquals(0, scan.getIntExtra("command", -1));
			}
		}
		// While an update runs, the scan button only shows a toast and starts nothing.
		UpdateService.isRunning = true;
		main.findViewById(R.id.btnScan).performClick();
		assertEquals(app.getString(R.string.scan_skipped_due_to_update_in_progress), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateStartsTheUpdateOrTellsThatAScanIsRunning() {
		open(true);
		main.findViewById(R.id.btnUpdate).performClick();
		Intent update = service();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		// The update started from this button has type 0.
		assertEquals(0, update.getIntExtra("type", -1));
		// While a scan runs, the update button opens an information pop-up instead of starting
		// UpdateService.
		ReflectionHelpers.setStaticField(com.syviNia.antivirus.ScanService.class, "isRunning", true);
		assertEquals("com.syviNia.antivirus.InformationPopUpActivity", clicked(R.id.btnUpdate));
	}

	@Test
	public void theFilterListsOpenTheModeAndBlackListOnlyForTheAdmin() {
		open(false);
		// The black list is gated behind the admin dialog; the white list opens without a login.
		assertEquals(AdminDialog.class.getName(), clicked(R.id.btnBlackList));
		assertEquals("com.syviNia.smsncallFilter.whitelistMainPage", clicked(R.id.btnWhiteList));
		open(true);
		assertEquals("com.syviNia.smsncallFilter.blacklistMainPage", clicked(R.id.btnBlackList));
	}

	@Test
	public void theBackupButtonsStartTheBackupsAndTheRestores() throws Exception {
		open(false);
		assertEquals("com.syviNia.backup.ContactBackupPopUpActivity", clicked(R.id.btnBackup));
		// Restore without a backup file starts nothing and shows a toast naming the missing file.
		assertNull(click(R.id.btnRestore));
		assertEquals("Backup file eScan_contacts_backup.vcf not found", ShadowToast.getTextOfLatestToast());
		// The file is created in the app's backup directory so that the next restore click finds
		// it.
		File vcf = new File(commonGlobalVariables.getDirectoryPath(app), "eScan_contacts_backup.vcf");
		vcf.getParentFile().mkdirs();
		vcf.createNewFile();
		// The restore intent views the file through the contacts import activity.
		Intent restore = click(R.id.btnRestore);
		assertEquals(Intent.ACTION_VIEW, restore.getAction());
		assertEquals(vcf.getPath(), restore.getData().getPath());
		assertEquals("com.android.contacts.vcard.ImportVCardActivity", restore.getComponent().getClassName());
		// Panel children 2 and 3 are the SMS backup and restore buttons; they pass type "1" and
		// "2" as strings.
		assertEquals("1", click(panelButton(R.id.backupInside, 2)).getStringExtra("type"));
		Intent restoreSms = click(panelButton(R.id.backupInside, 3));
		assertEquals("com.syviNia.backup.SMSbackupDBActivity", restoreSms.getComponent().getClassName());
		assertEquals("2", restoreSms.getStringExtra("type"));
	}

	@Test
	public void theParentalModeDialogStartsTheServiceInTheChosenModeAndTheListsOpen() {
		open(true);
		// Before device admin is active, the parental mode button opens the device admin screen.
		assertEquals("com.syviNia.common.DeviceAdminActivity", clicked(R.id.tBtnParentalLockMode));
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, DeviceAdminEscanReceiver.class));
		main.findViewById(R.id.tBtnParentalLockMode).performClick();
		// Item 1 of the mode dialog is website mode: the service starts with isRunning true and
		// parental_mode 1, and both the tab and the panel button show the chosen mode.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent parental = service();
		assertEquals("com.syviNia.parental.ParentalService", parental.getComponent().getClassName());
		assertTrue(parental.getBooleanExtra("isRunning", false));
		assertEquals(1, parental.getIntExtra("parental_mode", 0));
		assertEquals("Mode : Website", text(main.findViewById(R.id.parentalLock), R.id.txtvDBPrivacyProtectionCustom));
		assertEquals("Mode : Website", text(main.findViewById(R.id.parentalLockInside), R.id.tBtnParentalLockMode));
		// Panel children 1 and 2 open the application list and the website category list.
		assertEquals("com.syviNia.parental.ApplicationList", click(panelButton(R.id.parentalLockInside, 1)).getComponent().getClassName());
		assertEquals("com.syviNia.parental.WebsiteTypeList", click(panelButton(R.id.parentalLockInside, 2)).getComponent().getClassName());
	}

	@Test
	public void thePrivacyAdvisorAndTheAntiTheftButtonsOpenTheirPages() {
		open(false);
		assertEquals("com.syviNia.privacy.CategoryWisePrivacyActivity", clicked(R.id.privacyAdvisor));
		assertEquals("com.syviNia.antiTheftCloud.Block", clicked(R.id.btnAntiTheftBlock));
		assertEquals("com.syviNia.additional.Intruder_Security", clicked(R.id.btnAntiTheftLockWatch));
		assertEquals("com.syviNia.antiTheft.Data_wipe_preference", clicked(R.id.btnAntiTheftDataWipe));
		assertEquals("com.syviNia.antiTheft.SIMWatchPreference", clicked(R.id.btnAntiTheftSimWatch));
		assertEquals("com.syviNia.antiTheft.Locate", clicked(R.id.btnAntiTheftGpsFind));
	}

	@Test
	public void cloudAntiTheftRegistersForPushThenOpensTheSignIn() {
		open(false);
		// Without the admin login, cloud anti-theft opens the admin dialog first.
		assertEquals(AdminDialog.class.getName(), clicked(R.id.Anti_Theft_Cloud));
		open(true);
		main.findViewById(R.id.Anti_Theft_Cloud).performClick();
		// With no registration id stored, the click shows a progress dialog while it registers for
		// push messages; the broadcast below delivers the registered message that ends the wait.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		app.sendBroadcast(new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE").putExtra("message", "registered"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent signIn = shadowOf(main).getNextStartedActivity();
		assertEquals("com.syviNia.antiTheftCloud.AntiTheft_LoginActivity", signIn.getComponent().getClassName());
		// The sign-in screen is started with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// With a stored registration id, sign-in opens at once; with no id and no active network,
		// the internet pop-up opens instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("registration_id", "id").commit();
		assertEquals("com.syviNia.antiTheftCloud.AntiTheft_LoginActivity", clicked(R.id.Anti_Theft_Cloud));
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("registration_id").commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("com.syviNia.antivirus.InternetConnectionPopUp", clicked(R.id.Anti_Theft_Cloud));
	}

	@Test
	public void theProgressLayersFollowTheScanAndUpdateReports() {
		open(false);
		// Index i pairs each broadcast action with its layer: update with ActivityLayer, scan with
		// ActivityLayerScan.
		String[] actions = { "com.update.receiver", "com.scan.receiver" };
		int[] layers = { R.id.ActivityLayer, R.id.ActivityLayerScan };
		for (int i = 0; i < 2; i++) {
			// Only a numeric progress shows the layer, and Close and Uptodate hide it; the
			// sequence checks that the layer can be shown and hidden repeatedly.
			for (String msg : new String[] { "Close", "40", "Close", "Uptodate", "40" }) {
				app.sendBroadcast(new Intent(actions[i]).putExtra("some_msg", msg));
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(msg, msg.equals("40") ? View.VISIBLE : View.GONE, main.findViewById(layers[i]).getVisibility());
			}
		}
		// Clicking the scan layer opens the scan time page with the scan type stored under
		// ScanType.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ScanType", 2).commit();
		Intent scanTime = click(R.id.ActivityLayerScan);
		assertEquals("com.syviNia.antivirus.ScanTimeActivity", scanTime.getComponent().getClassName());
		assertEquals(2, scanTime.getIntExtra("scan_type", -1));
	}
}
