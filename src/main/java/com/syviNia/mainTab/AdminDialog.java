/*
 * Shows a popup built from the shared comon_pupup frame, with delete_virus_dialog inflated into
 * its middle and its threat-name text reused to ask the user to enable admin mode. The second text
 * line and the cancel and OK buttons are hidden, so the close button, which finishes the activity,
 * is the only control left.
 */
package com.syviNia.mainTab;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdminDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can no longer be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		LinearLayout llcenter = (LinearLayout)findViewById(R.id.middelCommonLayout);  
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Passing llcenter as root attaches the inflated views to it, which is why they can be
		// found through llcenter below.
		layoutInflater.inflate(R.layout.delete_virus_dialog, llcenter);  
		
		TextView message=(TextView)llcenter.findViewById(R.id.tvThreatName);
		message.setText(getString(R.string.pleas_enable_admin_mode));
		
		TextView second=(TextView)llcenter.findViewById(R.id.tvApplicationName);
		second.setVisibility(View.GONE);
		
		TextView title=(TextView)findViewById(R.id.commonTitleId);
		title.setText(R.string.escan_antivirus);
		
		Button btnCancle=(Button)findViewById(R.id.btnCancelCommon);
		btnCancle.setVisibility(View.GONE);
		
	
		
		Button btnClose=(Button)findViewById(R.id.btnCloseCommon);
		btnClose.setOnClickListener(close);
		
		Button btnOk=(Button)findViewById(R.id.btnOkCommon);
		btnOk.setVisibility(View.GONE);
	}
	
	
	 View.OnClickListener close = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
	 } ;
	
}
