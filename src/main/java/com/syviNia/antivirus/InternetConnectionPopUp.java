/*
 * Shows a popup saying there is no internet connection and asking the user to try again; OK closes
 * it.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/** Tells the user that the server cannot be reached: no network, or an update that failed to connect. */
public class InternetConnectionPopUp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PopUp.setContent(this, R.layout.popup_message, getString(R.string.no_internet_connection));
		((TextView) findViewById(R.id.tvPopupMessage)).setText(R.string.check_internet_connection_try_again);
		// Cancel and Close are hidden, so OK and Back are the only ways to close the popup.
		findViewById(R.id.btnCancelCommon).setVisibility(View.GONE);
		findViewById(R.id.btnCloseCommon).setVisibility(View.GONE);
		PopUp.closeOn(this, R.id.btnOkCommon);
	}
}
