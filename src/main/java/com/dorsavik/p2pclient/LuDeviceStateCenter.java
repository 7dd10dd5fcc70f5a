package com.dorsavik.p2pclient;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The connection state shown for each camera in the device list: 0 connecting, 2 online,
 * 6 failed, 9 wrong password; a camera with no state yet is offline.
 */
public class LuDeviceStateCenter {
	private static LuDeviceStateCenter sInstance;
	private final Map<String, Integer> mStates = new HashMap<String, Integer>();

	public static synchronized LuDeviceStateCenter getInstance() {
		if (sInstance == null) {
			sInstance = new LuDeviceStateCenter();
		}
		return sInstance;
	}

	/** Records the state and tells the camera lists ("camera_status_change") to redraw. */
	public void updateState(int state, String did) {
		synchronized (mStates) {
			mStates.put(did, state);
		}
		// The recordings tab redraws the rows of the cameras named in "uuid_list".
		ArrayList<String> changed = new ArrayList<String>();
		changed.add(did);
		BridgeService.mSelf.sendBroadcast(new Intent("camera_status_change").putStringArrayListExtra("uuid_list", changed));
	}

	public String errorForDevid(String did) {
		Integer state;
		synchronized (mStates) {
			state = mStates.get(did);
		}
		int text = R.string.p2p_status_offline;
		if (state != null) {
			switch (state) {
				case 0:
					text = R.string.connecting;
					break;
				case 2:
					text = R.string.p2p_status_online;
					break;
				case 6:
					text = R.string.p2p_status_connect_failed;
					break;
				case 9:
					text = R.string.p2p_status_wrongpwd;
					break;
			}
		}
		return BridgeService.mSelf.getString(text);
	}
}
