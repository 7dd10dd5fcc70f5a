package com.dorsavik.p2pclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.OsdListAdapter;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;

import org.json.JSONObject;

/**
 * The camera's on-screen display: one row per text with its place on the picture. A tap edits
 * the text, whether it is shown and its corner; OK saves them all on the camera.
 */
public class SettingOSDActivity extends CameraSettingActivity implements AdapterView.OnItemClickListener {
	/** The radio buttons of osd_edit_dialog in Pos order. */
	private static final int[] POS_IDS = {R.id.osd_pos_0, R.id.osd_pos_1, R.id.osd_pos_2, R.id.osd_pos_3};

	private String cameraName;

	private JSONStructProtocal.IPCNetOsdCfg_st mIPCNetOsdCfg_st = mJSONStructProtocal.new IPCNetOsdCfg_st();
	private List<String> osdRows = new ArrayList<String>();
	private OsdListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cameraName = getIntent().getStringExtra("camera_name");
		addStatusBarView();
		setContentView(R.layout.setting_osd);

		setCameraTitle(cameraName, R.string.setting_osd);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.osd_lv);
		mAdapter = new OsdListAdapter(this, osdRows);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		// The stub is registered before the request goes out, so the 1203 reply reaches this screen.
		waitForCamera(R.string.date_get_params);
		progressDialog.setCancelable(true);
		Cmds.getOsdCfg(mServiceStub, strDID);
	}

	/** One row per OSD text: the text and its corner, or "hidden". */
	private void updateOsdUI() {
		String[] corners = getResources().getStringArray(R.array.osd_positions);
		osdRows.clear();
		for (JSONStructProtocal.IPCNetOsdItem_st item : mIPCNetOsdCfg_st.Osd) {
			String where = item.Show && item.Pos >= 0 && item.Pos < corners.length ? corners[item.Pos] : getString(R.string.osd_hidden);
			osdRows.add(item.Text + "  (" + where + ")");
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final JSONStructProtocal.IPCNetOsdItem_st item = mIPCNetOsdCfg_st.Osd[position];
		final View edit = LayoutInflater.from(this).inflate(R.layout.osd_edit_dialog, null);
		final EditText text = (EditText) edit.findViewById(R.id.osd_text_et);
		final CheckBox show = (CheckBox) edit.findViewById(R.id.osd_show_cb);
		final RadioGroup pos = (RadioGroup) edit.findViewById(R.id.osd_pos_rg);
		text.setText(item.Text);
		show.setChecked(item.Show);
		if (item.Pos >= 0 && item.Pos < POS_IDS.length) {
			pos.check(POS_IDS[item.Pos]);
		}
		new AlertDialog.Builder(this).setTitle(R.string.setting_osd).setView(edit)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						item.Text = text.getText().toString();
						item.Show = show.isChecked();
						for (int i = 0; i < POS_IDS.length; i++) {
							if (pos.getCheckedRadioButtonId() == POS_IDS[i]) {
								item.Pos = i;
							}
						}
						updateOsdUI();
					}
				})
				.setNegativeButton(R.string.str_cancel, null).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_btn:
				Cmds.setOsdCfg(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
				break;
			case R.id.back_btn:
				finish();
				break;
		}
	}

	@Override
	protected void onReply(int type, JSONObject json) {
		switch (type) {
			case Cmds.GET_OSD_CFG_REPLY:
				mIPCNetOsdCfg_st.parseJSON(json);
				progressDialog.dismiss();
				updateOsdUI();
				break;
			// A 1201 reply answers setOsdCfg: ret 0 means saved, and the screen closes either way.
			case Cmds.SET_OSD_CFG_REPLY:
				showSetResultAndClose(json);
				break;
			default:
				break;
		}
	}
}
