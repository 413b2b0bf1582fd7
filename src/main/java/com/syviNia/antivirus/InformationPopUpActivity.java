/*
 * Shows a popup saying that a scan is running, with OK to close it and Show to bring the scan
 * screen back. A PopUp.Link binds to ScanService in onCreate and registers the popup's handler
 * once connected. The same link forwards the Show request and sends the unregister message in
 * onDestroy. The handler closes the popup when the service reports that the scan has ended.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/**
 * Tells the user that a scan is running, so no update or other scan can start. Show brings the
 * scan's progress screen back (message 8 to ScanService); the popup closes itself when the scan
 * ends (message 1 from ScanService).
 */
public class InformationPopUpActivity extends Activity {
	/**
	 * The link registers with MSG_FROM_INFORMATION_POPUP as soon as the service connects; until
	 * then link.send drops every message, because the link has no service yet.
	 */
	private PopUp.Link link = new PopUp.Link(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1)
				finish();
		}
	}, ScanService.MSG_FROM_INFORMATION_POPUP);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PopUp.setContent(this, R.layout.popup_message, getString(R.string.scanning_In_Progress));
		((TextView) findViewById(R.id.tvPopupMessage)).setText(R.string.scan_running_try_later);
		findViewById(R.id.btnCloseCommon).setVisibility(View.GONE);
		PopUp.closeOn(this, R.id.btnOkCommon);
		Button btnShow = (Button) findViewById(R.id.btnCancelCommon);
		btnShow.setText(R.string.show_scan);
		btnShow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If Show is pressed before the service has connected, this send does nothing and
				// the popup just closes.
				link.send(ScanService.MSG_MAXIMIZE_POPUP);
				finish();
			}
		});
		bindService(new Intent(this, ScanService.class), link, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The unregister message is sent before unbindService, while the link still holds the
		// service's Messenger, so the service can drop this handler.
		link.send(ScanService.MSG_UNREGISTER_INFO);
		unbindService(link);
	}
}
