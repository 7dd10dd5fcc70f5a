package com.dorsavik.p2pclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;

/**
 * The camera's main and sub stream encoding. Each row (codec, resolution, frame rate, bit rate of
 * a stream) offers the options the camera reports; OK saves both streams on the camera.
 */
public class SettingImgEncodeActivity extends CameraSettingActivity {
	private static final int CODEC = 0, RESOLUTION = 1, FRAME_RATE = 2, BIT_RATE = 3;
	/** Rows and their value texts: [0] main stream, [1] sub stream, each by CODEC..BIT_RATE. */
	private static final int[][] ROW_IDS = {
			{R.id.main_codec_lay, R.id.main_resolution_lay, R.id.main_frame_rate_lay, R.id.main_bit_rate_lay},
			{R.id.sub_codec_lay, R.id.sub_resolution_lay, R.id.sub_frame_rate_lay, R.id.sub_bit_rate_lay}};
	private static final int[][] VALUE_IDS = {
			{R.id.main_codec_tv, R.id.main_resolution_tv, R.id.main_frame_rate_tv, R.id.main_bit_rate_tv},
			{R.id.sub_codec_tv, R.id.sub_resolution_tv, R.id.sub_frame_rate_tv, R.id.sub_bit_rate_tv}};

	private String cameraName;

	private JSONStructProtocal.IPCNetVideoEncodeCfg_st mIPCNetVideoEncodeCfg_st = mJSONStructProtocal.new IPCNetVideoEncodeCfg_st();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cameraName = getIntent().getStringExtra("camera_name");
		addStatusBarView();
		setContentView(R.layout.setting_img_encode);

		setCameraTitle(cameraName, R.string.setting_video_encode);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		for (int[] rows : ROW_IDS) {
			for (int id : rows) {
				findViewById(id).setOnClickListener(this);
			}
		}

		// The stub is registered before the request goes out, so the 1207 reply reaches this screen.
		waitForCamera(R.string.date_get_params);
		progressDialog.setCancelable(true);
		Cmds.getVideoEncodeCfg(mServiceStub, strDID);
	}

	private JSONStructProtocal.IPCNetVideoStreamCfg_st stream(int s) {
		return s == 0 ? mIPCNetVideoEncodeCfg_st.MainStream : mIPCNetVideoEncodeCfg_st.SubStream;
	}

	/** The stream's options for one row, as shown. */
	private String[] options(JSONStructProtocal.IPCNetVideoStreamCfg_st st, int row) {
		if (row == CODEC) return st.CodecList;
		if (row == RESOLUTION) return st.ResolutionList;
		int[] list = row == FRAME_RATE ? st.FrameRateList : st.BitRateList;
		String[] shown = new String[list.length];
		for (int i = 0; i < list.length; i++) {
			shown[i] = value(row, list[i]);
		}
		return shown;
	}

	private String value(int row, int number) {
		return number + (row == FRAME_RATE ? " fps" : " kbps");
	}

	private void updateEncodeUI() {
		for (int s = 0; s < 2; s++) {
			JSONStructProtocal.IPCNetVideoStreamCfg_st st = stream(s);
			((TextView) findViewById(VALUE_IDS[s][CODEC])).setText(st.Codec);
			((TextView) findViewById(VALUE_IDS[s][RESOLUTION])).setText(st.Resolution);
			((TextView) findViewById(VALUE_IDS[s][FRAME_RATE])).setText(value(FRAME_RATE, st.FrameRate));
			((TextView) findViewById(VALUE_IDS[s][BIT_RATE])).setText(value(BIT_RATE, st.BitRate));
		}
	}

	/** Offers the row's options; a choice goes into the stream and its row. */
	private void choose(int s, final int row) {
		final JSONStructProtocal.IPCNetVideoStreamCfg_st st = stream(s);
		String[] shown = options(st, row);
		if (shown.length == 0) {
			showToast(R.string.str_change_not_support);
			return;
		}
		new AlertDialog.Builder(this).setItems(shown, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (row == CODEC) st.Codec = st.CodecList[which];
				else if (row == RESOLUTION) st.Resolution = st.ResolutionList[which];
				else if (row == FRAME_RATE) st.FrameRate = st.FrameRateList[which];
				else st.BitRate = st.BitRateList[which];
				updateEncodeUI();
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_btn:
				Cmds.setVideoEncodeCfg(mServiceStub, strDID, mIPCNetVideoEncodeCfg_st.toJSONString());
				return;
			case R.id.back_btn:
				finish();
				return;
		}
		for (int s = 0; s < 2; s++) {
			for (int row = 0; row < ROW_IDS[s].length; row++) {
				if (v.getId() == ROW_IDS[s][row]) {
					choose(s, row);
				}
			}
		}
	}

	@Override
	protected void onReply(int type, JSONObject json) {
		switch (type) {
			case Cmds.GET_VIDEO_ENCODE_REPLY:
				mIPCNetVideoEncodeCfg_st.parseJSON(json);
				progressDialog.dismiss();
				updateEncodeUI();
				break;
			// A 1205 reply answers setVideoEncodeCfg: ret 0 means saved, and the screen closes either way.
			case Cmds.SET_VIDEO_ENCODE_REPLY:
				showSetResultAndClose(json);
				break;
			default:
				break;
		}
	}
}
