/*
 * Shows uninstall information in the shared comon_pupup frame, with activity_uninstall_info
 * inflated into its middle area and the title set to the uninstall string. Only the OK button
 * stays visible, and it finishes the activity. The options menu comes from the
 * activity_uninstall_info menu resource.
 */
package com.syviNia.mainTab;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UninstallInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		///// Calling global window to create custom layout/////
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);
        getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	LinearLayout llcenter = (LinearLayout)findViewById(R.id.middelCommonLayout);   
    	LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflating with llcenter as root attaches the content to the frame's middle layout
		// instead of replacing the frame.
		layoutInflater.inflate(R.layout.activity_uninstall_info, llcenter);
    	TextView title=(TextView)findViewById(R.id.commonTitleId);
	    // Title for the popup//
	    title.setText(R.string.uninstall);
	   
	    Button btnCancle=(Button)findViewById(R.id.btnCancelCommon);
	    btnCancle.setVisibility(View.GONE);
	    
	    Button btnClose=(Button)findViewById(R.id.btnCloseCommon);
	    // Cancel and close are both hidden, leaving OK as the only button that dismisses the
	    // popup.
	    btnClose.setVisibility(View.GONE);
	    
	    Button btnOk=(Button)findViewById(R.id.btnOkCommon);
	    btnOk.setOnClickListener(clickListener);
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_uninstall_info, menu);
		return true;
	}

	
	private OnClickListener clickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v) {
			finish();
		}
		
	};
	
}
