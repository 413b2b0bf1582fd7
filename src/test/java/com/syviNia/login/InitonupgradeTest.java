/*
 * Runs the Initonupgrade thread to the end and checks its two visible results. The databasePath
 * preference must point at avdb under the files directory, and a .eScanWeb directory must exist
 * one level above the external files directory.
 */
package com.syviNia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InitonupgradeTest {
	@Test
	public void pointsAtTheDatabaseAndMarksTheWorkDone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Initonupgrade upgrade = new Initonupgrade(context);
		upgrade.start();
		// join has no timeout, so the checks only run once run has returned.
		upgrade.join();

		assertEquals(context.getFilesDir().getAbsolutePath() + "/avdb",
				PreferenceManager.getDefaultSharedPreferences(context).getString("databasePath", null));
		assertTrue(new File(context.getExternalFilesDir(null).getParent(), ".eScanWeb").isDirectory());
	}
}
