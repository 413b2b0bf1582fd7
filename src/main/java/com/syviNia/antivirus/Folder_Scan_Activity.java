/*
 * Lists storage roots to scan: Device Memory and Internal Memory, plus Sd Card when
 * commonGlobalVariables.externalPath() is non-empty. Tapping a row opens ScanFolder with that
 * root's path. The row's scan button instead starts ScanService with a folder-scan bundle for the
 * same path. isEnabled blocks repeated taps: either handler clears it, and onResume sets it again.
 */
package com.syviNia.antivirus;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

public class Folder_Scan_Activity extends ListActivity {

	Dialog customDialog;
	/**
	 * Guards against double taps; cleared on the first tap and restored only in onResume.
	 */
	private boolean isEnabled = true;
	/**
	 * Set to 1, 2 or 3 according to the tapped row.
	 */
	public int folderState;
	Context thisContext;

	public void itemClick(View v) {

		if (isEnabled) {
			isEnabled = false;

			TextView tvFolderName = (TextView) v.findViewById(R.id.txtFolderFileName);
			String myFolderString = (String) tvFolderName.getText();

			// Stays null if the label matches none of the three names.
			String path = null;
			if (myFolderString.equals("Device Memory")) {
				folderState = 1;
				path = Environment.getRootDirectory().getPath();
			} else if (myFolderString.equals("Internal Memory")) {
				folderState = 2;
				path = Environment.getExternalStorageDirectory().getPath();
			} else if (myFolderString.equals("Sd Card")) {
				folderState = 3;

				// The SD card path is built as "/storage/" followed by the external path name.
				path = "/storage/" + commonGlobalVariables.externalPath();

			}

			Intent myIntent = new Intent(this, ScanFolder.class);
			myIntent.putExtra("image", R.drawable.foldersearch);
			myIntent.putExtra("path", path);
			startActivity(myIntent);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("Folder Explorer - Created", thisContext);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_scan);
		thisContext = this;

		String ext_path = commonGlobalVariables.externalPath();

		ArrayAdapter<String> adapter;

		// The Sd Card row is offered only when an external path name exists.
		if (ext_path != null && ext_path.length() > 0) {
			adapter = new ArrayAdapter<String>(this, R.layout.folder_scan_row,
					R.id.txtFolderFileName, new String[] { "Device Memory",
							"Internal Memory", "Sd Card" });
			setListAdapter(adapter);
		} else {
			adapter = new ArrayAdapter<String>(this, R.layout.folder_scan_row,
					R.id.txtFolderFileName, new String[] { "Device Memory",
							"Internal Memory" });
			setListAdapter(adapter);
		}

	}

	public void onImgBackClick(View view) {
		WriteLogToFile.write_general_log("Folder Explorer - Image Back finish", thisContext);
		finish();
	}

	protected void onResume() {
		super.onResume();
		// Returning to this screen re-enables both tap handlers.
		isEnabled = true;
	}

	public void scan_selected_folder_main(View view) {

		WriteLogToFile.write_general_log("Folder Explorer - Scan Folder Clicked", thisContext);
		if (isEnabled) {
			isEnabled = false;
			// The label is looked up in the button's parent row, so the button must sit directly
			// in that row's LinearLayout.
			LinearLayout vwParentRow = (LinearLayout) view.getParent();
			TextView lable = (TextView) vwParentRow
					.findViewById(R.id.txtFolderFileName);

			String myString = (String) lable.getText();
			if (myString.equals("Device Memory")) {
				String pathStr = Environment.getRootDirectory().getPath();

				// ScanService reads scan_type, scanPath and command from the extras to start a
				// folder scan of pathStr.
				Intent newIntent = new Intent(this, ScanService.class);
				Bundle bundle = new Bundle();
				bundle.putInt("scan_type", AV_service.FOLDER_SCAN);
				bundle.putString("scanPath", pathStr);
				bundle.putInt("command", ScanService.SCAN);

				newIntent.putExtras(bundle);
				startService(newIntent);

			} else if (myString.equals("Internal Memory")) {

				WriteLogToFile.write_general_log("Folder Explorer - Internal Memory Clicked", thisContext);
				String pathStr = Environment.getExternalStorageDirectory()
						.getPath();

				Intent newIntent = new Intent(this, ScanService.class);
				Bundle bundle = new Bundle();
				bundle.putInt("scan_type", AV_service.FOLDER_SCAN);
				bundle.putString("scanPath", pathStr);
				bundle.putInt("command", ScanService.SCAN);

				newIntent.putExtras(bundle);
				startService(newIntent);

			} else if (myString.equals("Sd Card")) {
				WriteLogToFile.write_general_log("Folder Explorer - External Memory Clicked", thisContext);
				String pathStr = "/storage/"+commonGlobalVariables.externalPath();

				Intent newIntent = new Intent(this, ScanService.class);
				Bundle bundle = new Bundle();
				bundle.putInt("scan_type", AV_service.FOLDER_SCAN);
				bundle.putString("scanPath", pathStr);
				bundle.putInt("command", ScanService.SCAN);

				newIntent.putExtras(bundle);
				startService(newIntent);

			}

		}

	}

}
