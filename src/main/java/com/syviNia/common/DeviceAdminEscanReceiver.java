package com.syviNia.common;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.syviNia.locationtracker.services.LocateService;
import com.syviNia.mainTab.UninstallInfoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The device administrator of the application (policies in res/xml/device_admin.xml). It lets the
 * anti-theft lock and wipe the device. While lock watch is on, a failed unlock takes a photo with
 * the front camera into the intruder folder and sends it with the position of the device.
 */
public class DeviceAdminEscanReceiver extends DeviceAdminReceiver {

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		Intent info = new Intent(context, UninstallInfoActivity.class);
		info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(info);
		return null;
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (pref.getBoolean("IS_INTRUDER_SERVICE_ON", false))
			takeIntruderPhoto(context);
	}

	private void takeIntruderPhoto(final Context context) {
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				cameraId = i;
		}
		try {
			Camera camera = Camera.open(cameraId);
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					camera.release();
					saveIntruderPhoto(context, data);
				}
			});
		} catch (Exception e) {
			WriteLogToFile.write_general_log("DeviceAdminEscanReceiver - camera: " + e.getMessage(), context);
		}
	}

	private void saveIntruderPhoto(Context context, byte[] data) {
		String fileName = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date()) + ".jpg";
		File folder = new File(commonGlobalVariables.getDirectoryPath(context) + "/.eScan_Antivirus/");
		folder.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, fileName));
			out.write(data);
			out.close();
		} catch (IOException e) {
			WriteLogToFile.write_general_log("DeviceAdminEscanReceiver - photo: " + e.getMessage(), context);
			return;
		}
		Intent locate = new Intent(context, LocateService.class);
		locate.putExtra("from_lock_watch", true);
		locate.putExtra("lock_watch_file_name", fileName);
		context.startService(locate);
	}
}
