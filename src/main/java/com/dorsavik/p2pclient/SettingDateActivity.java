package com.dorsavik.p2pclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;

/**
 * The camera's date, time and time zone (SettingActivity's DEV_DATETIME row). They are read from the
 * device info (1095); "sync with phone" takes the phone's clock and zone, OK sends them to the camera.
 */
public class SettingDateActivity extends CameraSettingActivity {
	private TextView date_tv, timezone_tv;
	private JSONStructProtocal.IPCNetDevTime_st mDevTime = mJSONStructProtocal.new IPCNetDevTime_st();

	/**
	 * A time zone given in 12-minute steps east of UTC as text, e.g. 40 -> "GMT+08:00". SettingActivity
	 * passes the phone's raw offset in minutes / 12 (the division drops up to 11 minutes, so the value
	 * goes back up to the quarter hour: 27 -> "GMT+05:30") and the camera's Dev.Info TimeZone, which
	 * this screen sends in the same unit.
	 */
	public static String getTimeZoneString(int tz) {
		int min = (Math.abs(tz) * 12 + 14) / 15 * 15;
		return String.format(Locale.US, "GMT%c%02d:%02d", tz < 0 ? '-' : '+', min / 60, min % 60);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.setting_date);
		setCameraTitle(intent.getStringExtra("camera_name"), R.string.setting_time);
		date_tv = (TextView) findViewById(R.id.date_tv);
		timezone_tv = (TextView) findViewById(R.id.timezone_tv);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		findViewById(R.id.sync_phone_time_btn).setOnClickListener(this);

		// Registered before the request, so the 1095 reply reaches this screen.
		waitForCamera(R.string.date_get_params);
		Cmds.getDevInfo(mServiceStub, strDID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			Cmds.setDevTime(mServiceStub, strDID, mDevTime.toJSONString());
			break;
		case R.id.sync_phone_time_btn: {
			// the camera keeps Europe/London wall-clock time (as SettingActivity reads it) and the
			// zone as SettingActivity computes the phone's
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
			mDevTime.Year = c.get(Calendar.YEAR);
			mDevTime.Mon = c.get(Calendar.MONTH) + 1;
			mDevTime.Day = c.get(Calendar.DAY_OF_MONTH);
			mDevTime.Hour = c.get(Calendar.HOUR_OF_DAY);
			mDevTime.Min = c.get(Calendar.MINUTE);
			mDevTime.Sec = c.get(Calendar.SECOND);
			mDevTime.TimeZone = TimeZone.getDefault().getRawOffset() / 60000 / 12;
			updateUI();
			break;
		}
		case R.id.back_btn:
		case R.id.cancel:
			finish();
			break;
		}
	}

	/** Shows the camera's clock in the phone's time, as SettingActivity does. */
	private void updateUI() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		c.set(mDevTime.Year, mDevTime.Mon - 1, mDevTime.Day, mDevTime.Hour, mDevTime.Min, mDevTime.Sec);
		date_tv.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(c.getTime()));
		timezone_tv.setText(getTimeZoneString(mDevTime.TimeZone));
	}

	@Override
	protected void onReply(int type, JSONObject json) {
		switch (type) {
		case Cmds.GET_DEV_INFO_REPLY:
			if (mDevTime.parseJSON(json)) {
				progressDialog.dismiss();
				updateUI();
			}
			break;
		case Cmds.SET_DEV_TIME_REPLY:
			showSetResult(json, R.string.date_setting_success, R.string.date_setting_failed);
			break;
		}
	}
}
