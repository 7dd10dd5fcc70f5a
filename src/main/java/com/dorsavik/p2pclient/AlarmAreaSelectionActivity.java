package com.dorsavik.p2pclient;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import object.p2pipcam.utils.AlarmSelectionView;
import object.p2pipcam.utils.DatabaseUtil;

/**
 * The motion alarm's area: a 16 x 12 grid over the camera's picture, one cell per entry of
 * camera_alarm_area (cells 0..191). OK returns result 2 with the edited area and the sensitivity
 * it was given, as SettingAlarmActivity reads them.
 */
public class AlarmAreaSelectionActivity extends Activity implements View.OnClickListener {
	private AlarmSelectionView mAreaView;
	private int[] mArea;
	private int mSensitive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_area_selection);
		Intent intent = getIntent();
		mArea = intent.getIntArrayExtra("camera_alarm_area");
		mSensitive = intent.getIntExtra("camera_alarm_sen", -1);

		mAreaView = (AlarmSelectionView) findViewById(R.id.alarm_area_view);
		mAreaView.initArea(16, 12, mArea);
		mAreaView.enableEditArea(true);
		mAreaView.setOnTouchListener(mAreaView);
		final Bitmap picture = cameraPicture(intent.getStringExtra("cameraid"));
		if (picture != null) {
			// setImg scales to the view's size, so it waits until the view is laid out.
			mAreaView.post(new Runnable() {
				@Override
				public void run() {
					mAreaView.setImg(picture);
				}
			});
		}
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.alarm_area_clear_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
	}

	/** The camera's latest picture kept on the phone, as the device list shows it; null if none. */
	private Bitmap cameraPicture(String did) {
		DatabaseUtil db = new DatabaseUtil(this);
		db.open();
		Cursor cursor = db.queryFirstpic(did);
		Bitmap picture = null;
		if (cursor.moveToNext()) {
			picture = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex("filepath")));
		}
		cursor.close();
		db.close();
		return picture;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.alarm_area_clear_btn:
				mAreaView.clearArea();
				break;
			case R.id.ok_btn:
				int[] area = new int[256];
				mAreaView.getArea(area);
				Intent data = new Intent();
				data.putExtra("camera_alarm_area", area);
				data.putExtra("camera_alarm_sen", mSensitive);
				setResult(2, data);
				finish();
				break;
			case R.id.back_btn:
				finish();
				break;
		}
	}
}
