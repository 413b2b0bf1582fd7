/*
 * Shows a popup that explains a required permission and opens the system settings page where it is
 * granted. The title, message and settings action are protected fields, so a subclass can set them
 * to explain a different permission. The common popup layout, the button wiring and the log line
 * all read those fields. Open settings starts the action and closes the popup, and Cancel only
 * closes it.
 */
package com.syviNia.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/**
 * Explains why parental control needs the app's accessibility service, and opens the system page
 * where it is switched on.
 */
public class AccessibilityPermisionActivity extends Activity
{
	/**
	 * Field initialisers run before onCreate, so values that a subclass assigns in its own
	 * initialisers are the ones shown and used.
	 */
	protected int titleId = R.string.accessibility_permission;
	protected int messageId = R.string.accessibility_permission_message;
	protected String settingsAction = Settings.ACTION_ACCESSIBILITY_SETTINGS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("AccessibilityPermisionActivity - create " + settingsAction, this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		((TextView)findViewById(R.id.commonTitleId)).setText(titleId);
		// The message TextView is created in code and added to the middle layout, instead of being
		// inflated from a layout resource.
		TextView tvMessage = new TextView(this);
		tvMessage.setText(messageId);
		((LinearLayout)findViewById(R.id.middelCommonLayout)).addView(tvMessage);
		findViewById(R.id.btnCloseCommon).setVisibility(View.GONE);
		
		Button btnSettings = (Button)findViewById(R.id.btnOkCommon);
		btnSettings.setText(R.string.open_settings);
		btnSettings.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The popup finishes right after opening settings, so the user does not come back
				// to it.
				startActivity(new Intent(settingsAction));
				finish();
			}
		});
		findViewById(R.id.btnCancelCommon).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
