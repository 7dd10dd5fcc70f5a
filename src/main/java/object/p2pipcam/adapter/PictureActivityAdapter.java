package object.p2pipcam.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import object.p2pipcam.bean.CameraParamsBean;

/**
 * The cameras of the recordings and pictures tab: name, id and connection state per camera, and
 * in the phone tab (display count on) the number of pictures taken of it on the phone. The mode
 * (1 phone, 2 remote, 3 downloaded, 4 downloading) is kept for the screen to act on.
 */
public class PictureActivityAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<CameraParamsBean> mCameras;
	private final HashMap<String, Integer> mMediaCount = new HashMap<String, Integer>();
	private int mMode;
	private boolean mDisplayCount = false;

	public PictureActivityAdapter(Context context, ArrayList<CameraParamsBean> cameras, int mode) {
		mContext = context;
		mCameras = cameras;
		mMode = mode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public int getMode() {
		return mMode;
	}

	public void enableDisplayCount(boolean enable) {
		mDisplayCount = enable;
	}

	/** The camera's pictures changed: count them again when next shown. */
	public void changeCameraMediaFile(String did) {
		mMediaCount.remove(did);
	}

	/** Shows the camera's new state in its row if the row is between first and last. */
	public void UpdataCameraStatus(ListView listView, String did, int first, int last) {
		for (int i = first; i <= last && i < mCameras.size(); i++) {
			if (mCameras.get(i).did.equals(did)) {
				View row = listView.getChildAt(i - first);
				if (row != null) {
					showStatus(row, mCameras.get(i));
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mCameras.size();
	}

	@Override
	public Object getItem(int position) {
		return mCameras.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.picture_camera_item, parent, false);
		}
		CameraParamsBean cpb = mCameras.get(position);
		((TextView) convertView.findViewById(R.id.picture_camera_name)).setText(cpb.name);
		((TextView) convertView.findViewById(R.id.picture_camera_id)).setText(cpb.did);
		showStatus(convertView, cpb);
		TextView count = (TextView) convertView.findViewById(R.id.picture_camera_count);
		if (mDisplayCount) {
			count.setText(String.valueOf(mediaCount(cpb.did)));
			count.setVisibility(View.VISIBLE);
		} else {
			count.setVisibility(View.GONE);
		}
		return convertView;
	}

	private void showStatus(View row, CameraParamsBean cpb) {
		TextView status = (TextView) row.findViewById(R.id.picture_camera_status);
		if (cpb.getStatus() == 2) {
			status.setText(R.string.camera_state_online);
			status.setTextColor(Color.rgb(0, 150, 60));
		} else if (cpb.getStatus() == 9) {
			status.setText(R.string.camera_state_wrong_pwd);
			status.setTextColor(Color.rgb(255, 0, 0));
		} else {
			status.setText(R.string.camera_state_offline);
			status.setTextColor(Color.rgb(120, 120, 120));
		}
	}

	/** Pictures taken on the phone are saved as ipcam/takepic/<stamp>_<n><did>.jpg. */
	private int mediaCount(String did) {
		Integer count = mMediaCount.get(did);
		if (count == null) {
			count = 0;
			File[] files = mContext.getExternalFilesDir("ipcam/takepic").listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().endsWith(did + ".jpg")) {
						count++;
					}
				}
			}
			mMediaCount.put(did, count);
		}
		return count;
	}
}
