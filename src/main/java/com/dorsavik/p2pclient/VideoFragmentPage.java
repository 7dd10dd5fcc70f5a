/*
 * Lists the cameras held by BridgeService in a single ListView, under a bar of four tabs that set
 * the adapter's mode from 1 to 4. The tapped tab's mode later decides which activity a row click
 * opens. The receiver is registered in onCreateView and unregistered in onDestroyView. A
 * media-change broadcast updates the adapter directly. A status-change broadcast passes its uuid
 * list through mWorkerHandler, which refreshes only the rows currently on screen.
 */
package com.dorsavik.p2pclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import object.p2pipcam.adapter.PictureActivityAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.FzFragment;

public class VideoFragmentPage extends FzFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private final String TAG = "VideoFragmentPage";
	private View mView;
	private ListView listView;
	/**
	 * Replaced in onCreateView by BridgeService's camera list, and that same list is handed to the
	 * adapter, so a row position in onItemClick indexes it directly.
	 */
	private ArrayList<CameraParamsBean> arrayList = new ArrayList<CameraParamsBean>();
	private PictureActivityAdapter mAdapter;
	private boolean mShouldRefresh = false;
	/**
	 * Slot i of mSelectionView, mSelectionBtn, mSelectedRes and mUnselectedRes all describe the
	 * same tab; findView fills every slot, and setListener and onClick expect all four to be
	 * non-null.
	 */
	private View[] mSelectionView = new View[4];
	private View[] mSelectionBtn = new View[4];
	private int[] mSelectedRes = new int[4];
	private int[] mUnselectedRes = new int[4];
	private MyStatusBroadCast broadcast;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// Relies on BridgeService.mSelf having been set before this view is created.
		arrayList = BridgeService.mSelf.getCameraList();
		mView = inflater.inflate(R.layout.pictureactivity, container, false);
		// findView must run before setListener, because setListener walks mSelectionView, which
		// findView fills.
		findView();
		setListener();
		mAdapter = new PictureActivityAdapter(getActivity(), arrayList, 2);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		broadcast = new MyStatusBroadCast();
		// 注册广播更新状态
		IntentFilter myIntentFilter = new IntentFilter("camera_media_change");
		myIntentFilter.addAction("camera_status_change");
		// Registered on the hosting activity; onDestroyView unregisters it, so each created view
		// pairs one registration with one removal.
		getActivity().registerReceiver(broadcast, myIntentFilter);
		mAdapter.notifyDataSetChanged();
		return mView;
	}
	/**
	 * A media change is applied to the adapter at once; a status change only copies the uuid list
	 * into a message with code 0x68 for mWorkerHandler.
	 */
	private class MyStatusBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "BroadcastReceiver:" + action);
			if("camera_media_change".equals(action)){
				String uid = intent.getStringExtra("cameraid");
				mAdapter.changeCameraMediaFile(uid);
				mAdapter.notifyDataSetChanged();
			} else if("camera_status_change".equals(action)){
				ArrayList<String> array = intent.getStringArrayListExtra("uuid_list");
				// A broadcast without a uuid list sends no message at all.
				if(array != null) {
					Message message = mWorkerHandler.obtainMessage();
					message.what = 0x68;
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("uuid_list", array);
					message.setData(bundle);
					mWorkerHandler.sendMessage(message);
				}
			}
		}
	}
	private void setListener() {
		// Listeners go on the four tab containers only; the inner icon views are restyled in
		// onClick but are not clickable through this code.
		for (View view : mSelectionView) {
			view.setOnClickListener(this);
		}
	}

	private void findView() {
		mView.findViewById(R.id.local_or_remote_btn_layout).setVisibility(
				View.VISIBLE);
		// onClick gives the tapped tab its mSelectedRes drawable (the _normal images) and gives
		// every other tab its mUnselectedRes drawable (the _pressed ones).
		mSelectedRes[0] = R.drawable.video_nav_sheb_normal;
		mSelectedRes[1] = R.drawable.video_nav_sd_normal;
		mSelectedRes[2] = R.drawable.video_nav_wxz_normal;
		mSelectedRes[3] = R.drawable.video_nav_yxz_normal;
		mUnselectedRes[0] = R.drawable.video_nav_sheb_pressed;
		mUnselectedRes[1] = R.drawable.video_nav_sd_pressed;
		mUnselectedRes[2] = R.drawable.video_nav_wxz_pressed;
		mUnselectedRes[3] = R.drawable.video_nav_yxz_pressed;

		mSelectionView[0] = mView.findViewById(R.id.picture_phone);
		mSelectionBtn[0] = mView.findViewById(R.id.picture_phone_btn);
		mSelectionView[1] = mView.findViewById(R.id.picture_remote);
		mSelectionBtn[1] = mView.findViewById(R.id.picture_remote_btn);
		mSelectionView[2] = mView.findViewById(R.id.picture_download);
		mSelectionBtn[2] = mView.findViewById(R.id.picture_download_btn);
		mSelectionView[3] = mView.findViewById(R.id.picture_downloading);
		mSelectionBtn[3] = mView.findViewById(R.id.picture_downloading_btn);
		listView = (ListView) mView.findViewById(R.id.piclistview);
		((TextView) mView.findViewById(R.id.app_tv)).setText(R.string.record_and_picture_list);
	}

	@Override
	public void onClick(View v) {
		// Each case runs the same loop: the tapped tab gets a white background and its selected
		// icon, and the rest get color_top_bg and their unselected icon. The mode set afterwards
		// is the tab index plus one; for example, tapping picture_remote highlights index 1 and
		// sets mode 2. Only the phone tab turns on the display count.
		switch (v.getId()) {
		case R.id.picture_phone:
			for (int i = 0; i < mSelectionView.length; i++) {
				View view = mSelectionView[i];
				if (view.getId() == v.getId()) {
					view.setBackgroundResource(R.color.white);
					mSelectionBtn[i].setBackgroundResource(mSelectedRes[i]);
				} else {
					view.setBackgroundResource(R.color.color_top_bg);
					mSelectionBtn[i].setBackgroundResource(mUnselectedRes[i]);
				}
			}
			mAdapter.setMode(1);
			mAdapter.enableDisplayCount(true);
			break;
		case R.id.picture_remote:
			for (int i = 0; i < mSelectionView.length; i++) {
				View view = mSelectionView[i];
				if (view.getId() == v.getId()) {
					view.setBackgroundResource(R.color.white);
					mSelectionBtn[i].setBackgroundResource(mSelectedRes[i]);
				} else {
					view.setBackgroundResource(R.color.color_top_bg);
					mSelectionBtn[i].setBackgroundResource(mUnselectedRes[i]);
				}
			}
			mAdapter.setMode(2);
			mAdapter.enableDisplayCount(false);
			break;
		case R.id.picture_download:
			for (int i = 0; i < mSelectionView.length; i++) {
				View view = mSelectionView[i];
				if (view.getId() == v.getId()) {
					view.setBackgroundResource(R.color.white);
					mSelectionBtn[i].setBackgroundResource(mSelectedRes[i]);
				} else {
					view.setBackgroundResource(R.color.color_top_bg);
					mSelectionBtn[i].setBackgroundResource(mUnselectedRes[i]);
				}
			}
			mAdapter.setMode(3);
			mAdapter.enableDisplayCount(false);
			break;
		case R.id.picture_downloading:
			for (int i = 0; i < mSelectionView.length; i++) {
				View view = mSelectionView[i];
				if (view.getId() == v.getId()) {
					view.setBackgroundResource(R.color.white);
					mSelectionBtn[i].setBackgroundResource(mSelectedRes[i]);
				} else {
					view.setBackgroundResource(R.color.color_top_bg);
					mSelectionBtn[i].setBackgroundResource(mUnselectedRes[i]);
				}
			}
			mAdapter.setMode(4);
			mAdapter.enableDisplayCount(false);
			break;
		}
		// Redraws every row under the new mode; this also runs for an id that matches no case.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position is used directly as an index into arrayList, which is valid because the adapter
		// shows that same list.
		CameraParamsBean camera = arrayList.get(position);
		String uid = camera.getDid();
		String name = camera.getName();
		String pwd = camera.getPwd();
		String user = camera.getUser();
		int loginStatus = camera.getStatus();
		int mode = mAdapter.getMode();
		Intent intent;
		Log.d(TAG, "Position:" + position + " mode:" + mode);
		// Mode 1 opens the local files and mode 3 the downloaded files, each with the name and
		// uid. Mode 2 opens playback only when the status equals 2, otherwise it shows an offline
		// toast, and oldProtocal chooses between two activities that get the same four extras.
		// Mode 4 does nothing.
		switch (mode) {
		case 1:
			intent = new Intent(getActivity(),
					LocalPictureAndVideoActivity.class);
			intent.putExtra("camera_name", name);
			intent.putExtra("cameraid", uid);
			startActivity(intent);
			break;
		case 2:
			if (loginStatus == 2) {
				if(camera.oldProtocal){
					intent = new Intent(getActivity(), PlayBackOnTimeAxisActivityOld.class);
					intent.putExtra("camera_name", name);
					intent.putExtra("cameraid", uid);
					intent.putExtra("camera_pwd", pwd);
					intent.putExtra("camera_user", user);
				} else {
					intent = new Intent(getActivity(), PlayBackOnTimeAxisActivity.class);
					intent.putExtra("camera_name", name);
					intent.putExtra("cameraid", uid);
					intent.putExtra("camera_pwd", pwd);
					intent.putExtra("camera_user", user);
				}
				startActivityForResult(intent, 201);
			} else {
				showToast(R.string.remote_video_offline);
			}
			break;
		case 3:
			intent = new Intent(getActivity(),
					DownloadedLocalPicAndVideoActivity.class);
			intent.putExtra("camera_name", name);
			intent.putExtra("cameraid", uid);
			startActivity(intent);
			break;
		case 4:
			break;
		}
	}

	/**
	 * The string overload shows a short toast, while the resource-id overload below looks the text
	 * up and shows a long one.
	 */
	public void showToast(String ss) {
		Toast.makeText(getActivity(), ss, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int id) {
		Toast.makeText(getActivity(), this.getResources().getString(id),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume ------------------ ");
		// Refreshes the rows each time the fragment resumes, so changes made while it was hidden
		// appear.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Setting the field to null after unregistering keeps a second onDestroyView from
		// unregistering twice.
		if(broadcast != null) {
			getActivity().unregisterReceiver(broadcast);
			broadcast = null;
		}
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				// Removes every child of the container that held mView, mView included.
				parent.removeAllViews();
			}
		}
	}
	/**
	 * Created at field initialisation with the no-argument constructor, so it handles messages on
	 * the looper of the thread that constructed the fragment.
	 */
	Handler mWorkerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0x68:
					// The visible range is read once and passed with every uuid in the list.
					int startIndex = listView.getFirstVisiblePosition();
					int endIndex = listView.getLastVisiblePosition();
					Bundle bundle = msg.getData();
					if(bundle != null) {
						ArrayList<String> array = bundle.getStringArrayList("uuid_list");
						if(array != null) {
							for(String uuid:array) {
								mAdapter.UpdataCameraStatus(listView, uuid, startIndex, endIndex);
							}
							// Empties the list taken from the message bundle once every uuid has
							// been passed to the adapter.
							array.clear();
						}
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

}
