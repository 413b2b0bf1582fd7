/*
 * Shows a detected threat and its file path, then lets the user delete the file, uninstall the app
 * installed from it, skip, or open help. onCreate reads the path and threat name from the
 * launching intent's extras. If ScanService is running, onCreate also starts and binds to it, and
 * a first message with no data is sent once the binding connects. Every button path ends in
 * finish(). onDestroy then reports isDeleted to the service before unbinding, so isDeleted must be
 * settled before the activity is destroyed.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.mainTab.R;

import java.io.File;
import java.util.List;

public class VirusActionActivity extends Activity {

	Context context;

	protected String	filePath;
	protected String threat;
	/**
	 * Keys of the extras read in onCreate; the launcher puts the path under FILE_PATH and the
	 * threat name under THREAT.
	 */
	public static final String FILE_PATH = "filePath";
	public static final String THREAT = "threatName";

	/*
	 * showing a help page to tell users about what to do next
	 */
	public View.OnClickListener help_click = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent i = new Intent(VirusActionActivity.this, MainHelp.class);
			// MainHelp receives the raw resource to display under the "raw_id" extra.
			i.putExtra("raw_id", R.raw.therat_detected_help);
			startActivity(i);
			WriteLogToFile.write_general_log("VirusActionActivity - help", VirusActionActivity.this.context);
		}
	};

	/**
	 * Set when the binding connects and cleared on disconnect; onDestroy reports through it only
	 * while it is non-null.
	 */
	private Messenger mService;
	/**
	 * True only if bindService accepted the binding in onCreate; decides whether onDestroy
	 * unbinds.
	 */
	private Boolean isBound = false;
	/**
	 * Outcome sent in onDestroy; stays false unless delete() succeeds or, after the uninstall
	 * screen, no installed app still has filePath as its source.
	 */
	private boolean isDeleted = false;

	/** Defines callbacks for service binding, passed to bindService() */
	ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);

			Message msg = Message.obtain(null, ScanService.MSG_FROM_USER_ACTION_ACTIVITY);
			try {
				mService.send(msg);
			}

			catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		public void onServiceDisconnected(ComponentName arg0) {
			mService = null;

		}
	};

	/*
	 * Checks whether the particular path is containing
	 * an application
	 */
	public static boolean isApp(Context context, String path) {

		// Compares the path by exact string equality with each installed app's publicSourceDir, so
		// an APK copy elsewhere on storage returns false.
		WriteLogToFile.write_general_log("VirusActionActivity - isapp", context);
		PackageManager pkgmanager = context.getPackageManager();
		List<ApplicationInfo> appCollection = pkgmanager
				.getInstalledApplications(PackageManager.GET_ACTIVITIES);
		for (ApplicationInfo applicationInfo : appCollection) {
			if (applicationInfo.publicSourceDir.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Request code for the uninstall screen, matched again in onActivityResult.
	 */
	private int requestCode = 1;

	public View.OnClickListener virus_delete = new View.OnClickListener() {
		public void onClick(View v) {
			WriteLogToFile.write_general_log("VirusActionActivity - virus delete", context);
			// An installed app is not removed with File.delete, so its package name is read from
			// the APK at filePath and the system uninstall screen is started; the outcome is
			// settled in onActivityResult.
			if (isApp(context, filePath)) {
				PackageManager pkgmanager = context.getPackageManager();
				PackageInfo pk = pkgmanager.getPackageArchiveInfo(filePath,
						PackageManager.GET_ACTIVITIES);
				Intent intent = new Intent(Intent.ACTION_DELETE);
				intent.setData(Uri.parse("package:" + pk.packageName));

				startActivityForResult(intent, requestCode);

			} else {
				File file = new File(filePath);
				if (file.delete()) {

					isDeleted = true;
					finish();
				}

				else {
					isDeleted = false;
					finish();
				}
			}
		}

	};

	public View.OnClickListener virus_skip = new View.OnClickListener() {
		public void onClick(View v) {
			WriteLogToFile.write_general_log("VirusActionActivity - skip", context);
			isDeleted = false;
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not consulted: the installed apps are scanned again, and if none still
		// comes from filePath the uninstall counts as done.
		if (requestCode == this.requestCode) {
			if (isApp(context,filePath)==false) {
				isDeleted = true;
			} else {
				isDeleted = false;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Finishing here leads to onDestroy, which sends isDeleted to the service.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.virus_dialog);
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		TextView tvDelete = (TextView) findViewById(R.id.tv_virus_delete);
		tvDelete.setOnClickListener(virus_delete);

		TextView tvSkip = (TextView) findViewById(R.id.tv_Virus_Skip);
		tvSkip.setOnClickListener(virus_skip);
		TextView tvHelp = (TextView) findViewById(R.id.tv_virus_help);
		tvHelp.setOnClickListener(help_click);

		context = this;

		Bundle bundle = this.getIntent().getExtras();
		filePath = bundle.getString(FILE_PATH);
		threat = bundle.getString(THREAT);

		String threatstring = getString(R.string.threat) + " : " + threat;
		TextView tvThreat = (TextView) findViewById(R.id.tvThreatName);
		tvThreat.setText(threatstring);
		TextView tvapp = (TextView) findViewById(R.id.tvApplicationName);
		tvapp.setText(context.getString(R.string.application) + " : "
				+ filePath);

		// Only when ScanService already reports running: startService delivers the "command" extra
		// set to 1, then the activity binds so it can message the service.
		if (ScanService.isRunning()) {
			Intent startIntent = new Intent(context, ScanService.class);
			startIntent.putExtra("command", 1);
			startService(startIntent);
			isBound = bindService(startIntent, mConnection,
					Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	protected void onDestroy() {
		WriteLogToFile.write_general_log("VirusActionActivity - destroy", context);

		super.onDestroy();

		Message msg;

		// mService is null if the service never connected or has disconnected. In that case no
		// result is sent.
		if (ScanService.isRunning() && mService != null) {

			// The result travels in the data bundle under "isDeleted", with the same message kind
			// as the connect-time message.
			Bundle b = new Bundle();
			b.putBoolean("isDeleted", isDeleted);
			msg = Message.obtain(null, ScanService.MSG_FROM_USER_ACTION_ACTIVITY);

			msg.setData(b);
			try {
				mService.send(msg);
			}

			catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		// Guarded by isBound because unbindService on a connection that was never bound throws.
		if (isBound) {
			unbindService(mConnection);

		}

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		WriteLogToFile.write_general_log("VirusActionActivity - new intent", context);
		super.onNewIntent(intent);
	}

}
