/*
 * Shows the progress of a running database update and lets the user cancel or hide it. onCreate
 * finds the views, wires the buttons and binds to UpdateService through a PopUp.Link, which
 * registers the handler once connected. The handler then fills in the message, progress and size
 * from each Bundle, and on the final status it replaces the progress with the OK button. The view
 * fields must be set before binding, because the handler uses them.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/**
 * Shows the running database update. It registers with UpdateService (message 0), which relays the
 * updater thread's Bundles: progress (message, percentage, bytesDownloaded, totalBytes) and the end
 * (status "update" or "error" with message). Cancel asks UpdateService to stop the thread
 * (message 2), Hide closes the popup while the update goes on, OK closes it after the end.
 */
public class UpdatePopUpActivity extends Activity {
	private TextView tvMessage;
	private TextView tvSize;
	private ProgressBar pbUpdate;
	private Button btnOk;
	private Button btnCancel;

	private PopUp.Link link = new PopUp.Link(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message must carry a Bundle in obj. Each key present updates its own part of
			// the screen, so one Bundle can update several parts.
			Bundle res = (Bundle) msg.obj;
			if (res.containsKey("message"))
				tvMessage.setText(res.getString("message"));
			if (res.containsKey("percentage")) {
				pbUpdate.setProgress(res.getInt("percentage"));
				// The numbers are shown as received with KB appended: bytesDownloaded 512 and
				// totalBytes 2048 give "512 KB / 2048 KB".
				tvSize.setText(res.getInt("bytesDownloaded") + " KB / " + res.getInt("totalBytes") + " KB");
			}
			// Once a status arrives, Cancel is disabled and OK appears; OK unregisters before it
			// closes.
			if (res.containsKey("status")) {
				pbUpdate.setVisibility(View.GONE);
				tvSize.setVisibility(View.GONE);
				btnCancel.setEnabled(false);
				btnOk.setVisibility(View.VISIBLE);
			}
		}
	}, UpdateService.MSG_USER_UPDATE_ACTIVITY);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PopUp.setContent(this, R.layout.update_popup, getString(R.string.update) + " : " + getString(R.string.running));
		tvMessage = (TextView) findViewById(R.id.tvUpdateMessage);
		tvSize = (TextView) findViewById(R.id.tvUpdateSize);
		pbUpdate = (ProgressBar) findViewById(R.id.pbUpdate);
		// With a maximum of 100, the percentage values are shown without scaling.
		pbUpdate.setMax(100);

		btnOk = (Button) findViewById(R.id.btnOkCommon);
		btnOk.setVisibility(View.GONE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				link.send(UpdateService.MSG_UNREGISTER_USER_ACTIVITY);
				finish();
			}
		});
		btnCancel = (Button) findViewById(R.id.btnCancelCommon);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel is disabled at once so that repeated presses send no further cancel
				// requests; the final status comes later through the handler.
				btnCancel.setEnabled(false);
				link.send(UpdateService.MSG_CANCEL);
			}
		});
		Button btnHide = (Button) findViewById(R.id.btnCloseCommon);
		btnHide.setText(R.string.hide);
		// Hide only finishes the popup, without unregistering, so the update keeps running;
		// onDestroy then unbinds.
		PopUp.closeOn(this, R.id.btnCloseCommon);
		bindService(new Intent(this, UpdateService.class), link, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding sends nothing to the service; only OK sends MSG_UNREGISTER_USER_ACTIVITY
		// before closing.
		unbindService(link);
	}
}
