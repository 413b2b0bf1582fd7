/*
 * Handles a threat found in a newly installed application and shows the threat and the file path
 * in a dialog without a title bar. Uninstall searches the installed applications for the one whose
 * public source directory equals the path, then asks the system to remove that package. Skip
 * closes the dialog, and help opens MainHelp with the threat help resource.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.syviNia.help.MainHelp;
import com.syviNia.mainTab.R;

/**
 * Dialog for a newly installed application whose APK (extra filePath) holds a threat (extra
 * threatName): Uninstall asks the system to remove the package, Skip keeps it.
 */
public class InstallationVirusActionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.virus_dialog);
		// The dialog window spans the full width and is as tall as its content.
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		final String filePath = getIntent().getStringExtra(VirusActionActivity.FILE_PATH);
		((TextView) findViewById(R.id.tvThreatName)).setText(getString(R.string.threat) + " : "
				+ getIntent().getStringExtra(VirusActionActivity.THREAT));
		((TextView) findViewById(R.id.tvApplicationName)).setText(getString(R.string.application) + " : " + filePath);

		TextView tvUninstall = (TextView) findViewById(R.id.tv_virus_delete);
		tvUninstall.setText(R.string.uninstall_application);
		tvUninstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Matching is by exact APK path. If no installed package matches, no uninstall is
				// requested and the dialog simply closes; each package that matches gets its own
				// delete request.
				for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
					if (filePath.equals(info.publicSourceDir)) {
						Intent intent = new Intent(Intent.ACTION_DELETE);
						// ACTION_DELETE takes the package to remove as a package: Uri built from
						// the package name.
						intent.setData(Uri.parse("package:" + info.packageName));
						startActivity(intent);
					}
				}
				finish();
			}
		});
		PopUp.closeOn(this, R.id.tv_Virus_Skip);
		findViewById(R.id.tv_virus_help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(InstallationVirusActionActivity.this, MainHelp.class);
				// The help resource is passed under the raw_id extra.
				i.putExtra("raw_id", R.raw.therat_detected_help);
				startActivity(i);
			}
		});
	}
}
