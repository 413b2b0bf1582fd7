/*
 * Browses the subfolders of a starting folder and starts a folder scan on a chosen one. The field
 * folder holds the folder being shown, and showFolder replaces the list with its sorted subfolder
 * names. The click handlers, named from the layouts, either step into a row's folder, scan a row's
 * folder through ScanService, or go back up until the starting folder is reached.
 */
package com.syviNia.antivirus;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mainTab.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder browser of the folder scan, opened by Folder_Scan_Activity with a storage (extra path) and
 * its icon (extra image). A row opens its folder, the row's scan button scans it, and Back goes one
 * folder up, or closes at the storage.
 */
public class ScanFolder extends ListActivity {
	private File startFolder;
	private File folder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_scan);
		((ImageView) findViewById(R.id.ivFolderImage)).setImageResource(getIntent().getIntExtra("image", R.drawable.foldersearch));
		// The path extra is required; a null path makes new File throw.
		startFolder = new File(getIntent().getStringExtra("path"));
		showFolder(startFolder);
	}

	private void showFolder(File newFolder) {
		folder = newFolder;
		((TextView) findViewById(R.id.tvFolderPath)).setText(folder.getPath());
		ArrayList<String> names = new ArrayList<String>();
		// listFiles returns null when the folder cannot be listed, which leaves an empty list;
		// plain files are skipped.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					names.add(child.getName());
			}
		}
		// Names are sorted in String order, which puts uppercase first: "Zed" comes before "apps".
		Collections.sort(names);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.folder_scan_row, R.id.txtFolderFileName, names));
	}

	private String rowName(View row) {
		return ((TextView) row.findViewById(R.id.txtFolderFileName)).getText().toString();
	}

	/**
	 * v is the clicked row; its text names a child of the current folder, which becomes the new
	 * current folder.
	 */
	public void itemClick(View v) {
		showFolder(new File(folder, rowName(v)));
	}

	public void scan_selected_folder_main(View view) {
		Intent newIntent = new Intent(this, ScanService.class);
		newIntent.putExtra(ScanService.SCAN_TYPE, AV_service.FOLDER_SCAN);
		// The scan button's parent must be the row LinearLayout that holds the name; the scanned
		// path is the current folder joined with that name.
		newIntent.putExtra(ScanService.SCAN_PATH, new File(folder, rowName((LinearLayout) view.getParent())).getPath());
		newIntent.putExtra(ScanService.COMMAND, ScanService.SCAN);
		startService(newIntent);
	}

	public void onImgBackClick(View view) {
		// Because back stops at startFolder, the user never goes above the folder that was passed
		// in.
		if (folder.equals(startFolder))
			finish();
		else
			showFolder(folder.getParentFile());
	}
}
