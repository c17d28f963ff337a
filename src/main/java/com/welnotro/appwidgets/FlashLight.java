/*
 * Turns on the torch of the first camera the system lists when the activity is created, and turns
 * it off when the activity is destroyed. A tap on the light view's parent finishes the activity.
 * cameraId is also the flag that the torch was switched on: it is null after a failure, so
 * onDestroy leaves the torch alone.
 */
package com.welnotro.appwidgets;

import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welnotro.launcher.R;

/**
 * 手电筒：打开时点亮相机的闪光灯，点击屏幕或离开时关闭
 */
public class FlashLight extends Activity implements View.OnClickListener {
	private CameraManager cameraManager;
	private String cameraId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash_light);
		((View) findViewById(R.id.light_view).getParent()).setOnClickListener(this);
		cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
		try {
			cameraId = cameraManager.getCameraIdList()[0];
			cameraManager.setTorchMode(cameraId, true);
		} catch (Exception e) {
			cameraId = null;
			Toast.makeText(this, "无法打开闪光灯", Toast.LENGTH_SHORT).show();
			// Any failure, including an empty camera list, shows the toast and closes the
			// activity.
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cameraId != null) {
			try {
				cameraManager.setTorchMode(cameraId, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
