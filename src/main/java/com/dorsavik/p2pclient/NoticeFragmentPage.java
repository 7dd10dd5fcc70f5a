/*
 * onCreateView takes the camera list from BridgeService and shows it through
 * PictureActivityAdapter. onResume redraws the rows each time the tab comes back. A tap passes
 * that camera's mode, stream type, id and name, with its row position, on to AlarmLogActivity.
 */
package com.dorsavik.p2pclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import object.p2pipcam.adapter.PictureActivityAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.FzFragment;

/**
 * Tab 2, the alarm records: lists the cameras from BridgeService; a tap opens the camera's alarm
 * log (AlarmLogActivity).
 */
public class NoticeFragmentPage extends FzFragment implements AdapterView.OnItemClickListener {
	private View mView;
	private ArrayList<CameraParamsBean> arrayList;
	private PictureActivityAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Held in arrayList so a tapped position indexes the same list the adapter draws.
		arrayList = BridgeService.mSelf.getCameraList();
		mView = inflater.inflate(R.layout.pictureactivity, container, false);
		((TextView) mView.findViewById(R.id.app_tv)).setText(R.string.alarm_record_list);
		ListView listView = (ListView) mView.findViewById(R.id.piclistview);
		mAdapter = new PictureActivityAdapter(getActivity(), arrayList, 0);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// mAdapter exists by now, since onCreateView runs before onResume.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CameraParamsBean camera = arrayList.get(position);
		Intent intent = new Intent(getActivity(), AlarmLogActivity.class);
		intent.putExtra("camera_type", camera.p2p_mode);
		intent.putExtra("stream_type", camera.pixel_type);
		intent.putExtra("cameraid", camera.getDid());
		intent.putExtra("camera_name", camera.getName());
		// The row index in the camera list, passed unchanged.
		intent.putExtra("position", position);
		startActivity(intent);
	}
}
