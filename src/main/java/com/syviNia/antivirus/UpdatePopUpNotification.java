/*
 * Shows a titled "update" dialog built from the shared popup layout, with the update-registration
 * view inflated into its middle area. Only the OK button stays visible, and tapping it launches
 * the License activity as a launcher entry and closes this dialog.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.license.License;
import com.syviNia.mainTab.R;

public class UpdatePopUpNotification extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; requesting them afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		// Stretches the dialog window across the full width while its height still follows the
		// inflated content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout llCenter = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing llCenter as the root attaches the inflated registration view inside the middle
		// area of the common layout.
		inflater.inflate(R.layout.update_registration, llCenter);
		Button btnCancle = (Button) findViewById(R.id.btnCancelCommon);
		// Cancel and close are hidden so that OK is the only button shown.
		btnCancle.setVisibility(View.GONE);
		Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
		btnClose.setVisibility(View.GONE);
		Button btnSave = (Button) findViewById(R.id.btnOkCommon);
		btnSave.setOnClickListener(saveClickListener);
		TextView tv_popTitle = (TextView) findViewById(R.id.commonTitleId); 
		tv_popTitle.setText(R.string.update);
	}
	OnClickListener saveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UpdatePopUpNotification.this,
					License.class);
			// ACTION_MAIN with CATEGORY_LAUNCHER makes this intent match the way the launcher
			// itself starts License.
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(intent);
			// Finishing keeps the popup from reappearing when the user goes back from License.
			finish();
		}
	};
}
