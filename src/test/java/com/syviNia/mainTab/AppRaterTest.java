/*
 * Calls AppRater.app_launched from a bare activity, with the first launch dated two days back, and
 * checks when the rating pop-up starts. It must not start in six launches and must start on the
 * seventh. After No thanks or Rate it never starts again, while after Later it starts on the next
 * launch.
 */
package com.syviNia.mainTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.syviNia.additional.EscanApprating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	/**
	 * Only built, not set up, since it serves as a context and a recorder of started activities.
	 */
	private final Activity mainScreen = Robolectric.buildActivity(Activity.class).get();

	/** Launches as the main screen's onResume does, first launch two days ago; returns what it started. */
	private Intent launch(int times) {
		// Rewritten on every call, so the first-launch date stays two days old whatever earlier
		// rounds stored.
		mainScreen.getSharedPreferences("apprater", 0).edit()
				.putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).commit();
		for (int i = 0; i < times; i++)
			AppRater.app_launched(mainScreen);
		// Returns only the first started activity; the loop then empties the queue so the next
		// call sees only its own.
		Intent started = shadowOf(mainScreen).getNextStartedActivity();
		while (shadowOf(mainScreen).getNextStartedActivity() != null)
			;
		return started;
	}

	private EscanApprating rating(Intent started) {
		assertEquals(EscanApprating.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(EscanApprating.class, started).setup().get();
	}

	@Test
	public void theSeventhLaunchAsksAndNoThanksEndsTheAsking() {
		assertNull(launch(6));
		EscanApprating popUp = rating(launch(1));
		assertEquals(mainScreen.getString(R.string.rate_message), ((TextView) popUp.findViewById(R.id.tvThreatName)).getText().toString());

		popUp.findViewById(R.id.btnCloseCommon).performClick();
		assertTrue(popUp.isFinishing());
		// Launches after No thanks stay silent.
		assertNull(launch(1));
	}

	@Test
	public void laterAsksAgainAndRateOpensTheStorePage() {
		rating(launch(7)).findViewById(R.id.btnCancelCommon).performClick();
		EscanApprating popUp = rating(launch(1));

		popUp.findViewById(R.id.btnOkCommon).performClick();
		// Rate opens the market details page for package com.syviNia.mainTab, and later launches
		// stay silent.
		assertEquals(Uri.parse("market://details?id=com.syviNia.mainTab"), shadowOf(popUp).getNextStartedActivity().getData());
		assertNull(launch(1));
	}

}
