/*
 * Asks whether to install an application file that was downloaded, named by the file_name extra.
 * Cancel closes the popup. Install builds the file's path in the download subfolder of the app
 * directory and hands that file to the system package installer, then closes.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

import java.io.File;

/**
 * Offers to install an application that ApkDownloaderService downloaded (extra file_name, a file of
 * the download folder); Install hands it to the system installer.
 */
public class InstallDownloadedAppPopUP extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PopUp.setContent(this, R.layout.popup_message, getString(R.string.new_version_available));
		final String fileName = getIntent().getStringExtra("file_name");
		((TextView) findViewById(R.id.tvPopupMessage)).setText(getString(R.string.install_downloaded_app_s, fileName));
		findViewById(R.id.btnCloseCommon).setVisibility(View.GONE);
		PopUp.closeOn(this, R.id.btnCancelCommon);
		Button btnInstall = (Button) findViewById(R.id.btnOkCommon);
		btnInstall.setText(R.string.install_app);
		btnInstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The file is looked up under the directory that commonGlobalVariables returns, so
				// it must be where the download was saved; fileName comes straight from the intent
				// extra.
				File apk = new File(commonGlobalVariables.getDirectoryPath(InstallDownloadedAppPopUP.this) + "/eScan Download", fileName);
				Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				// NEW_TASK lets the installer run in its own task, since this popup finishes right
				// after starting it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});
	}
}
