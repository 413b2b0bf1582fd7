/*
 * Asks for device admin rights for DeviceAdminEscanReceiver as soon as it starts. It then finishes
 * with the system dialog's result code as its own, so a caller using startActivityForResult learns
 * whether admin was granted.
 */
package com.syviNia.common;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.syviNia.mainTab.R;

/**
 * Asks the user to make the application a device administrator, and hands the answer on as its
 * own result (RESULT_OK once granted).
 */
public class DeviceAdminActivity extends Activity {
	private static final int RC_ADD_DEVICE_ADMIN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, DeviceAdminEscanReceiver.class));
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_explanation));
		startActivityForResult(intent, RC_ADD_DEVICE_ADMIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, because this activity starts only one request.
		setResult(resultCode);
		finish();
	}
}
