/*
 * onCreate copies the Operation's two enable flags into recEnable and snapEnable, and its four
 * numbers into text fields. The toggle buttons change only those local flags, which updateButtons
 * redraws. Nothing reaches the Operation until OK, which writes every field back and keeps the old
 * number for any field that does not parse; back closes without writing.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.LuUtil;

/**
 * What a motion alarm triggers: recording (seconds, of them before the alarm) and snapshots
 * (number, interval). It edits the Operation SettingAlarmActivity handed over through
 * BridgeService; OK writes the values back into it, and SettingAlarmActivity sends it with the
 * rest of the alarm settings. Where the pictures go is edited in SettingAlarmUploadSetting, which
 * reads BridgeService.getCurIPCNetUploadCfg (the snapshots' targets of that Operation) and writes
 * its OK straight into it.
 */
public class SettingAlarmTriggerOpActivity extends Activity implements View.OnClickListener {
	private String strDID;
	private JSONStructProtocal.IPCNetAlarmTriggerOperation_st mOperation;
	private boolean recEnable, snapEnable;
	private Button rec_enable_btn, snap_enable_btn;
	private EditText rec_time_et, pre_rec_time_et, snap_num_et, snap_interval_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		strDID = getIntent().getStringExtra("cameraid");
		mOperation = BridgeService.mSelf.getAlarmTriggerOperation();
		// With no Operation to edit there is nothing to show, and returning before setContentView
		// keeps the view code below from running.
		if (mOperation == null) {
			Toast.makeText(this, R.string.unknow_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Must come before setContentView, as window feature requests require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// The status bar turns see-through, and a view of its height in the top bar's color is
		// added to the decor view to fill the space behind it.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		statusBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LuUtil.getStatusBarHeight(this)));
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);
		setContentView(R.layout.setting_alarm_trigger_op);

		rec_enable_btn = (Button) findViewById(R.id.rec_enable_btn);
		snap_enable_btn = (Button) findViewById(R.id.snap_enable_btn);
		rec_time_et = (EditText) findViewById(R.id.rec_time_et);
		pre_rec_time_et = (EditText) findViewById(R.id.pre_rec_time_et);
		snap_num_et = (EditText) findViewById(R.id.snap_num_et);
		snap_interval_et = (EditText) findViewById(R.id.snap_interval_et);

		recEnable = mOperation.RecCfg.Enable;
		snapEnable = mOperation.SnapCfg.Enable;
		rec_time_et.setText("" + mOperation.RecCfg.RecTime);
		pre_rec_time_et.setText("" + mOperation.RecCfg.PreRecTime);
		snap_num_et.setText("" + mOperation.SnapCfg.PicNum);
		snap_interval_et.setText("" + mOperation.SnapCfg.Interval);
		updateButtons();

		rec_enable_btn.setOnClickListener(this);
		snap_enable_btn.setOnClickListener(this);
		findViewById(R.id.snap_upload_lay).setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
	}


	private void updateButtons() {
		rec_enable_btn.setBackgroundResource(recEnable ? R.drawable.btn_enable : R.drawable.btn_disable);
		snap_enable_btn.setBackgroundResource(snapEnable ? R.drawable.btn_enable : R.drawable.btn_disable);
	}

	/** The number typed in et, or old when the field is empty or not a number. */
	private static int number(EditText et, int old) {
		// Parsed after trim: " 15 " gives 15, while "" or "1.5" keep old; negative numbers are
		// accepted.
		try {
			return Integer.parseInt(et.getText().toString().trim());
		} catch (NumberFormatException e) {
			return old;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rec_enable_btn:
				recEnable = !recEnable;
				updateButtons();
				break;
			case R.id.snap_enable_btn:
				snapEnable = !snapEnable;
				updateButtons();
				break;
			// Opens the upload targets on their own screen; what is saved there does not wait for
			// this screen's OK.
			case R.id.snap_upload_lay:
				Intent intent = new Intent(this, SettingAlarmUploadSetting.class);
				intent.putExtra("cameraid", strDID);
				startActivity(intent);
				break;
			case R.id.ok_btn:
				mOperation.RecCfg.Enable = recEnable;
				// Each number keeps the value it had when OK was pressed if its field is empty or
				// not an integer.
				mOperation.RecCfg.RecTime = number(rec_time_et, mOperation.RecCfg.RecTime);
				mOperation.RecCfg.PreRecTime = number(pre_rec_time_et, mOperation.RecCfg.PreRecTime);
				mOperation.SnapCfg.Enable = snapEnable;
				mOperation.SnapCfg.PicNum = number(snap_num_et, mOperation.SnapCfg.PicNum);
				mOperation.SnapCfg.Interval = number(snap_interval_et, mOperation.SnapCfg.Interval);
				finish();
				break;
			case R.id.back_btn:
				// Back leaves the Operation as it was and drops the toggles and typed numbers.
				finish();
				break;
		}
	}
}
