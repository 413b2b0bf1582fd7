/*
 * Shows the report at the end of a scan, using the intent extras: the scanned, infected, deleted
 * and skipped counts and the scan time. The title depends on whether the scan finished or was
 * stopped. Only OK is shown, and it closes the report.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/**
 * The report ScanService opens when a scan ends: files scanned, infected, deleted and skipped, and
 * the scan time; the title tells a finished scan from a stopped one.
 */
public class ReportActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// A missing isFinished reads as false and gives the stopped title. If the intent has no
		// extras, getExtras returns null and this line throws.
		PopUp.setContent(this, R.layout.scan_report, getString(bundle.getBoolean("isFinished") ? R.string.scan_finished_ : R.string.scan_stopped));
		((TextView) findViewById(R.id.tvReportScanned)).setText(getString(R.string.files_scanned) + " : " + bundle.getInt("totalScanned"));
		((TextView) findViewById(R.id.tvReportInfected)).setText(getString(R.string.infected_files) + " : " + bundle.getInt("totalInfected"));
		((TextView) findViewById(R.id.tvReportDeleted)).setText(getString(R.string.deleted_files) + " : " + bundle.getInt("totalDeleted"));
		((TextView) findViewById(R.id.tvReportSkipped)).setText(getString(R.string.skipped_files) + " : " + bundle.getInt("totalSkipped"));
		((TextView) findViewById(R.id.tvReportTime)).setText(getString(R.string.scan_Time) + " : " + bundle.getString("timerCount"));
		// Cancel and Close are hidden, leaving OK as the only button.
		findViewById(R.id.btnCancelCommon).setVisibility(View.GONE);
		findViewById(R.id.btnCloseCommon).setVisibility(View.GONE);
		PopUp.closeOn(this, R.id.btnOkCommon);
	}
}
