/*
 * Opens AdminDialog and checks that it asks for admin mode with only a close path: OK is gone, and
 * close finishes the dialog.
 */
package com.syviNia.mainTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminDialogTest {
	@Test
	public void asksForTheAdminLoginAndCloses() {
		AdminDialog dialog = Robolectric.buildActivity(AdminDialog.class).setup().get();
		assertEquals(dialog.getString(R.string.pleas_enable_admin_mode), ((TextView) dialog.findViewById(R.id.tvThreatName)).getText().toString());
		// GONE rather than INVISIBLE, so the button also takes no space in the layout.
		assertEquals(View.GONE, dialog.findViewById(R.id.btnOkCommon).getVisibility());

		dialog.findViewById(R.id.btnCloseCommon).performClick();
		assertTrue(dialog.isFinishing());
	}
}
