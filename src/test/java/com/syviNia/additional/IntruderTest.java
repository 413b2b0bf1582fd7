/*
 * Covers the intruder feature. Turning lock watch on and then failing an unlock saves a photo and
 * starts the locate service, which mails that photo's name with a map link. Leaving the screen
 * without an alternate contact prompts for one. The photo gallery lists photos in order, shows
 * thumbnails, opens a viewer and deletes photos. All tests share the app's hidden photo folder
 * under the directory path the app reports.
 */
package com.syviNia.additional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;
import com.syviNia.locationtracker.services.LocateService;
import com.syviNia.mainTab.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class IntruderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final File folder = new File(commonGlobalVariables.getDirectoryPath(context) + "/.eScan_Antivirus/");

	@Test
	public void failedUnlockWithLockWatchOnSendsAnIntruderPhoto() throws Exception {
		VendorServer server = VendorServer.start();
		// An alternate mail address is stored first, and it becomes the first field of the upload.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email_simwatch_address", "alt@example.com").commit();
		Intruder_Security screen = Robolectric.buildActivity(Intruder_Security.class).setup().get();
		// Clicking the first preference row switches lock watch on.
		screen.getListView().performItemClick(null, 0, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IS_INTRUDER_SERVICE_ON", false));

		// The failed-password broadcast is sent to the admin receiver by component, as the system
		// delivers it, and the looper is then idled so the receiver runs.
		context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
				.setComponent(new ComponentName(context, DeviceAdminEscanReceiver.class)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent locate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(locate.getBooleanExtra("from_lock_watch", false));
		String name = locate.getStringExtra("lock_watch_file_name");
		// The photo name is a timestamp in the same dd_MM_yyyy_HH_mm_ss form that photo() uses,
		// and the file must exist in the folder.
		assertTrue(name, name.matches("\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
		assertTrue(new File(folder, name).isFile());

		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are on and GPS has a recent last-known location, so the service can use
		// it at once; its coordinates reappear in the map link.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.5);
		fix.setLongitude(77.25);
		fix.setTime(new Date().getTime());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The service is driven with the exact intent the receiver started, using flags 0 and
		// start id 1.
		Robolectric.buildService(LocateService.class, locate).create().startCommand(0, 1);
		VendorServer.Request upload = server.await("/mwscnew/antitheftmobile_intruderimage.asp");
		// para1 decodes to fields joined by '{': the alternate address, then any text, then the
		// photo name, then a maps query built from the location's latitude and longitude.
		assertTrue(EscanEncoder.androidDecode(upload.fields.get("para1"))
				.matches("alt@example\\.com\\{.*\\{" + name.replace(".", "\\.") + "\\{http://maps.google.co.in/maps\\?q=12.5,77.25"));
	}

	@Test
	public void leavingLockWatchWithoutAlternateContactAsksToConfigureIt() {
		Intruder_Security screen = Robolectric.buildActivity(Intruder_Security.class).setup().get();
		screen.getListView().performItemClick(null, 0, 0);
		// Back is held while lock watch is on and no alternate contact exists, and the dialog's
		// positive button opens ContactDetails.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ContactDetails.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Writes a 1280x960 JPEG named after the date and sets its modification time to that same
	 * date, so the gallery sees one timestamp whether it reads the name or the file time.
	 */
	private File photo(String date) throws Exception {
		File file = new File(folder, date + ".jpg");
		ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "jpg", file);
		file.setLastModified(new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").parse(date).getTime());
		return file;
	}

	/**
	 * Builds a fresh row view for the position and returns its date text.
	 */
	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textDate)).getText().toString();
	}

	@Test
	public void photosAreListedByDateShownAndDeleted() throws Exception {
		folder.mkdirs();
		File first = photo("01_02_2024_10_00_00");
		photo("03_02_2024_09_30_00");
		photo("02_02_2024_08_15_00");
		IntruderImages images = Robolectric.buildActivity(IntruderImages.class).setup().get();
		ListView list = (ListView) images.findViewById(R.id.gridview);
		// The photos were written out of order, yet the gallery lists them newest first, with
		// dates shown as dd/MM/yyyy HH:mm:ss.
		assertEquals("03/02/2024 09:30:00 02/02/2024 08:15:00 01/02/2024 10:00:00",
				row(list, 0) + " " + row(list, 1) + " " + row(list, 2));
		// each row shows its photo at about the row's size, not the camera's
		ImageView image = list.getAdapter().getView(0, null, list).findViewById(R.id.image1);
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() <= 160);

		// Position 1 is the middle photo, and the viewer's caption starts with its file name.
		list.performItemClick(null, 1, 1);
		ViewImage view = Robolectric.buildActivity(ViewImage.class, shadowOf(images).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) view.findViewById(R.id.imagetext)).getText().toString().startsWith("02_02_2024_08_15_00"));

		// The context menu is built by hand. A long click on the last, oldest row marks that row,
		// then item 0 deletes only that photo and item 1 deletes all the rest.
		ContextMenu menu = new ContextMenuBuilder(images);
		images.onCreateContextMenu(menu, list, null);
		View lastRow = list.getAdapter().getView(2, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, lastRow, 2, 2);
		images.onContextItemSelected(menu.getItem(0));
		assertFalse(first.exists());
		assertEquals(2, ((ListView) images.findViewById(R.id.gridview)).getAdapter().getCount());
		images.onContextItemSelected(menu.getItem(1));
		assertEquals(0, folder.list().length);
		assertEquals(0, ((ListView) images.findViewById(R.id.gridview)).getAdapter().getCount());
	}
}
