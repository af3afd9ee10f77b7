/*
 * Opens the system camera on first creation. When the camera returns OK with data, the returned
 * bitmap is written as PNG to the path in the launching intent's savePath extra. The activity
 * finishes after any result.
 */
package com.alterio.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照：调用系统相机，把拍到的图片以 PNG 格式保存到 savePath，取消时不保存
 */
public class CameraActivity extends Activity {
	private static final int TAKE_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped when recreated from saved state, so recreating the activity does not open the
		// camera a second time.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && data != null) {
			Bitmap photo = (Bitmap) data.getExtras().get("data");
			try {
				FileOutputStream fos = new FileOutputStream(getIntent().getStringExtra("savePath"));
				photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
