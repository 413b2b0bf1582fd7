/*
 * Shows a popup that tracks a scan running in ScanService and lets the user pause, resume, cancel
 * or hide it. onCreate finishes at once if no scan is running; otherwise it builds the popup in an
 * initializing state and binds to the service. On connection it registers mMessenger, and the
 * service's replies reach customHandler. That handler fills in the elapsed time, file count,
 * current path and percentage, and enables the controls. A Bundle with status "end" unbinds the
 * activity and closes it, and the cancel path waits for that same message.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

/**
 * Creating the ScanTimeActivity window
 **/

public class ScanTimeActivity extends Activity {

	/**
	 * Messenger for the bound service; it is null until onServiceConnected runs and again after a
	 * disconnect, so callers that send through it depend on it being set.
	 */
	protected Dialog customDialog;
	protected Messenger mService;
	protected ProgressBar pbTotal;
	protected TextView tvCount;
	protected TextView tvScanningFile;
	private TextView tvInitializing;
	public View.OnClickListener cancleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ScanTimeCancel(v);
		}
	};
	public View.OnClickListener pauseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ScanTimePause(v);
		}
	};
	private TextView tvScanTime;
	private Button btnScanTimeCancel;
	/**
	 * Registration passes mMessenger as replyTo, which is how the service learns where to send
	 * progress and time updates.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			mService = new Messenger(service);
			try {
				// register this activity as a client of the scan service
				Message msg = Message.obtain(null, ScanService.MSG_FROM_USER_SCAN_ACTIVITY);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mIsBound here keeps doUnbindService from calling unbindService on a
			// connection that is already gone.
			mService = null;
			mIsBound = false;
		}
	};
	private AlertDialog abortdialog;
	private Button btnScanTimePause;
	private boolean mIsBound = false;
	/**
	 * Ids passed to showDialog; onCreateDialog builds each one once and the activity reuses it.
	 */
	private static final int DIALOG_CANCEL = 0, DIALOG_CANCELLING_SCAN = 1;
	private int scanType;

	private LinearLayout llScanInfo;

	void doBindService() {
		Intent newIntent = new Intent(this, ScanService.class);
		newIntent.putExtra("command", ScanService.SCAN_ACTIVITY);
		bindService(newIntent, mConnection, Context.BIND_AUTO_CREATE);
		// The flag is set as soon as the bind is requested, without waiting for the connection
		// callback, so doUnbindService will unbind even if the service never connected.
		mIsBound = true;
		WriteLogToFile.write_general_log("ScanTimeAct - Bind", this);
	}

	/**
	 * Sends message 6 with replyTo so the service can drop this client, then unbinds and clears
	 * the flag.
	 */
	void doUnbindService() {
		if (mIsBound) {
			if (mService != null) {
				try {
					WriteLogToFile.write_general_log("ScanTimeAct - Unbind", this);
					Message msg = Message.obtain(null, ScanService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not close the popup; it asks for confirmation through the same dialog as the
		// cancel button.
		showDialog(DIALOG_CANCEL);
		WriteLogToFile.write_general_log("ScanTimeAct - Back press", this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("ScanTimeAct - On create", this);
		super.onCreate(savedInstanceState);

		// Only a running scan gets a popup; otherwise the activity finishes and returns, which
		// also skips doBindService below.
		if (ScanService.isRunning()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.comon_pupup);

			Window window = getWindow();
			// The popup spans the screen width.
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			LayoutInflater myinflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout llCenter = (LinearLayout) findViewById(R.id.middelCommonLayout);
			myinflater.inflate(R.layout.scan_time_dialog, llCenter);

			TextView tvFileScannedText = (TextView) findViewById(R.id.tvFileScannedText);
			tvFileScannedText.setText(getString(R.string.files_scanned)
					+ " : ");

			TextView scan_time = (TextView) findViewById(R.id.tv_scan_time);
			scan_time.setText(getString(R.string.scan_Time) + " : ");

			ImageView img = (ImageView) findViewById(R.id.titleImageView);
			img.setImageResource(R.drawable.scan_left);

			Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
			// Hide stays disabled until the first message carrying a percentage arrives.
			btnClose.setEnabled(false);
			btnClose.setText(getString(R.string.hide));
			btnClose.setOnClickListener(HideClick);

			TextView tvScanTitle = (TextView) findViewById(R.id.commonTitleId);

			// A missing extra counts as a full scan; an unknown value leaves the title as the
			// layout sets it.
			scanType = getIntent().getIntExtra("scan_type", AV_service.FULL_SCAN);
			switch (scanType) {
				case AV_service.FULL_SCAN:
					tvScanTitle.setText(getString(R.string.full_scan) + " : " + getString(R.string.running));
					break;
				case AV_service.FOLDER_SCAN:
					tvScanTitle.setText(getString(R.string.folder_scan) + " : " + getString(R.string.running));
					break;
				case AV_service.MEMORY_SCAN:
					tvScanTitle.setText(getString(R.string.memory_scan) + " : " + getString(R.string.running));
					break;
				case AV_service.SCHEDULED_SCAN:
					tvScanTitle.setText(getString(R.string.schedule_scan) + " : " + getString(R.string.running));
					break;
				default:
					break;
			}

			tvCount = (TextView) findViewById(R.id.tvCount);

			tvScanningFile = (TextView) findViewById(R.id.tvScanPath);

			pbTotal = (ProgressBar) findViewById(R.id.pbScanDialog);
			pbTotal.setMax(100);
			tvScanTime = (TextView) findViewById(R.id.tvScanTimer);
			btnScanTimeCancel = (Button) findViewById(R.id.btnCancelCommon);
			btnScanTimePause = (Button) findViewById(R.id.btnOkCommon);
			this.tvInitializing = (TextView) findViewById(R.id.tvInitializing);
			llScanInfo = (LinearLayout) findViewById(R.id.llScanInfo);

			btnScanTimePause.setOnClickListener(pauseListener);
			btnScanTimeCancel.setOnClickListener(cancleListener);

			// The popup starts in the initializing state: details hidden, buttons disabled and the
			// bar indeterminate, until the service reports progress.
			llScanInfo.setVisibility(View.GONE);
			btnScanTimeCancel.setEnabled(false);
			btnScanTimePause.setEnabled(false);


			tvInitializing.setVisibility(View.VISIBLE);
			pbTotal.setIndeterminate(true);


		} else {
			finish();
			return;
		}
		doBindService();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_CANCEL:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.scan));
				builder.setMessage(getString(R.string.do_you_really_want_to_quit_));

				builder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {

								// Before the connection callback there is no service to tell.
								if (mService == null)
									return;
								btnScanTimeCancel.setEnabled(false);
								btnScanTimePause.setEnabled(false);

								ScanTimeActivity.this.showDialog(DIALOG_CANCELLING_SCAN);

								try {
									mService.send(Message.obtain(null, ScanService.MSG_CANCEL));
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						});

				builder.setNegativeButton(getString(R.string.no), null);

				dialog = builder.create();
				break;

			case DIALOG_CANCELLING_SCAN:

				// ProgressDialog extends AlertDialog, so the cast works. A non-null abortdialog is
				// how the handler knows this dialog was shown and must be dismissed.
				dialog = ProgressDialog.show(this, null, getString(R.string.aborting_scan_));
				dialog.setCancelable(false);
				abortdialog = (AlertDialog) dialog;
				break;
		}

		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		WriteLogToFile.write_general_log("ScanTimeAct - Pause", this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WriteLogToFile.write_general_log("ScanTimeAct - Resume", this);
	}

	public void ScanTimeCancel(View view) {
		WriteLogToFile.write_general_log("ScanTimeAct - Confirm cancel", this);
		showDialog(DIALOG_CANCEL);
	}

	public void ScanTimePause(View view) {
		WriteLogToFile.write_general_log("ScanTimeAct - check pause/resume", this);
		// Pause or resume is chosen by asking the service whether it is paused, and the label
		// flips at once rather than waiting for the service's "paused" or "resumed" reply.
		if (!ScanService.isPaused()) {
			try {
				mService.send(Message.obtain(null, ScanService.MSG_PAUSE));
			} catch (RemoteException e) {

				e.printStackTrace();
			}
			((Button) view).setText(getString(R.string.resume));
		} else {

			try {
				mService.send(Message.obtain(null, ScanService.MSG_RESUME));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			((Button) view).setText(getString(R.string.pause));
		}
	}

	/**
	 * The handler is created while the activity is being built on the main thread, so every
	 * message is handled on the UI thread and may touch views directly.
	 */
	private Messenger mMessenger = new Messenger(new customHandler());

	private class customHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Time updates carry their text in getData(); every other message carries a Bundle in
			// msg.obj.
			if (msg.what == ScanService.MSG_TIME_VALUE) {
				tvScanTime.setText(msg.getData().getString("timeString"));
			} else {
				// The first message of any other kind reveals the details and enables the
				// controls. The bar stays indeterminate until a "start" status or a "message" key
				// arrives.
				if (llScanInfo != null && llScanInfo.getVisibility() == View.GONE) {
					llScanInfo.setVisibility(View.VISIBLE);
					pbTotal.setMax(100);
					btnScanTimeCancel.setEnabled(true);
					btnScanTimePause.setEnabled(true);
					tvInitializing.setVisibility(View.GONE);
				}
				Bundle res = (Bundle) msg.obj;


				if (res.containsKey("status")) {
					// "start" returns early, so any other keys in the same bundle are ignored.
					if (res.getString("status").equals("start")) {
						llScanInfo.setVisibility(View.VISIBLE);
						pbTotal.setIndeterminate(false);
						pbTotal.setMax(100);
						btnScanTimeCancel.setEnabled(true);
						btnScanTimePause.setEnabled(true);
						tvInitializing.setVisibility(View.GONE);
						return;
					} else if (res.getString("status").equals("end")) {
						tvScanningFile.setText(getString(R.string.scan_finished_) + "\n");
						if (abortdialog != null) {
							dismissDialog(DIALOG_CANCELLING_SCAN);
						}
						doUnbindService();
						finish();
						return;
					} else if (res.getString("status").equals("initializing")) {
						llScanInfo.setVisibility(View.GONE);
						btnScanTimeCancel.setEnabled(false);
						btnScanTimePause.setEnabled(false);
						tvInitializing.setVisibility(View.VISIBLE);
					}
				}

				Button btnClose = (Button) findViewById(R.id.btnCloseCommon);

				if (res.containsKey("message")) {
					pbTotal.setIndeterminate(false);
					tvScanningFile.setText(res.getString("message"));
				}



				if (res.containsKey("count")) {
					tvCount.setText(String.valueOf(res.getInt("count")));
				}

				// The first percentage also enables Hide. For example, a bundle with percentage 40
				// sets the bar to 40 of its maximum of 100.
				if (res.containsKey("percentage")) {
					btnClose.setEnabled(true);
					pbTotal.setProgress(res.getInt("percentage"));
				}

				// These keys let the service correct the pause button's label, for example when
				// the pause state changes from outside this popup.
				if (res.containsKey("paused")) {
					btnScanTimePause.setText(R.string.resume);
				}

				if (res.containsKey("resumed")) {
					btnScanTimePause.setText(R.string.pause);
				}
			}
		}
	}

	/**
	 * Hide unbinds directly and closes the popup without sending MSG_UNREGISTER_CLIENT or
	 * MSG_CANCEL. While mService is null it does nothing, so the popup stays open.
	 */
	View.OnClickListener HideClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (mService != null) {
				try {
					unbindService(mConnection);
					mIsBound = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}



		}
	};
}
