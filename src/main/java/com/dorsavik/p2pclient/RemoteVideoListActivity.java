/*
 * There are two ways to the file list. With a day folder given, onCreate asks for it at once;
 * without one, it asks for the recorder settings first, and the GET_RECORDER_REPLY branch builds
 * today's folder from the card path and then asks. Camera replies and download progress both
 * arrive as messages to P2PMsgHandler, so list and row changes happen on the thread that handler
 * was made on. Each RemoteFile carries its phone path from the start, and that path decides
 * whether it counts as downloaded and matches progress reports to rows.
 */
package com.dorsavik.p2pclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import fenzhi.nativecaller.NativeCaller;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recordings a camera keeps for one day: extra "path" is the day folder on its card
 * (DiskInfo.Path + "/yyyyMM/dd"); without it, today's folder of the card the recorder settings name.
 * Tapping one downloads it with NativeCaller.StartDownloadFile, as AlarmLogActivity fetches alarm
 * pictures, into the folders DownloadedLocalPicAndVideoActivity lists (<did>/video/yyyyMM/dd), named
 * by its start as VideoRecordPlayer reads a name (yyyy-MM-dd_HH_mm_ss).
 */
public class RemoteVideoListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, TransferFileProgressCallbackInterface {
	private ImageButton back;
	private ListView remote_video_listview;
	private TextView remote_video_tv_nofile;
	private String strDID;
	private String cameraName;
	private String mPath;
	private RemoteFileAdapter mAdapter;
	private BridgeService mBridgeService = BridgeService.mSelf;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();

	/** One recording on the card; progress -1 while not downloading. */
	private class RemoteFile {
		String name;
		int start, end, type;
		String local;
		/**
		 * Set to 0 on a tap, updated by progress reports, and back to -1 at 100, after which the
		 * file's presence on the phone decides what the row shows.
		 */
		int progress = -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_video_list);
		strDID = getIntent().getStringExtra("cameraid");
		cameraName = getIntent().getStringExtra("camera_name");
		mPath = getIntent().getStringExtra("path");
		back = (ImageButton) findViewById(R.id.back);
		remote_video_listview = (ListView) findViewById(R.id.remote_video_listview);
		remote_video_tv_nofile = (TextView) findViewById(R.id.remote_video_tv_nofile);
		mAdapter = new RemoteFileAdapter(this);
		remote_video_listview.setAdapter(mAdapter);
		remote_video_listview.setOnItemClickListener(this);
		back.setOnClickListener(this);
		if (cameraName != null) {
			((TextView) findViewById(R.id.remote_video_title_tv)).setText(cameraName);
		}

		// This screen's stub takes the camera replies, and this activity the transfer progress,
		// until onDestroy clears both.
		mBridgeService.setServiceStub(mServiceStub);
		mBridgeService.setTransferFileProgressCallback(this);
		if (mPath != null) {
			Cmds.getRemoteFileList(mServiceStub, strDID, mPath);
		} else {
			CameraParamsBean cpb = mBridgeService.getCamera(strDID);
			// The flag picks the request form for cameras on the old protocol; when the camera is
			// not found, the new form is used.
			Cmds.getAvRecorderConf(mServiceStub, cpb != null && cpb.oldProtocal, strDID,
					mJSONStructProtocal.new IPCNetRecordGetCfg_st().toJSONString());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RemoteFile file = mAdapter.files.get(position);
		// A tap is ignored while the file is downloading or once it exists on the phone, so one
		// file is not fetched twice at the same time.
		if (file.progress >= 0 || new File(file.local).exists()) {
			return;
		}
		file.progress = 0;
		mAdapter.notifyDataSetChanged();
		// The day folder may not exist yet, and the download writes straight to file.local.
		new File(file.local).getParentFile().mkdirs();
		// The remote path joins the day folder and the file's name as the camera listed it.
		NativeCaller.StartDownloadFile(strDID, mPath + "/" + file.name, file.local);
	}

	/** Where a recording of the day folder goes on the phone, named by its start time. */
	private String localPath(String name, int start) {
		// mPath ends in "yyyyMM/dd", so its last two parts give the month folder and the day.
		// Start 93015 gives "_09_30_15" after the year, month and day taken from those folders.
		String[] folders = mPath.split("/");
		String month = folders[folders.length - 2], day = folders[folders.length - 1];
		String stamp = String.format(Locale.US, "%s-%s-%s_%02d_%02d_%02d", month.substring(0, 4), month.substring(4),
				day, start / 10000, start / 100 % 100, start % 100);
		// The same tree as the phone's download folders: <did>/video/<yyyyMM>/<dd> under the app's
		// external files.
		File dir = new File(getExternalFilesDir("ipcam/download/"), strDID + "/video/" + month + "/" + day);
		// The stamp keeps the remote name's extension, taken from its last dot.
		return new File(dir, stamp + name.substring(name.lastIndexOf('.'))).getAbsolutePath();
	}

	@Override
	public void TransferFileProgressCallback(String did, int type, int total_size, String filename, int progress, int transferedSize) {
		// Only the percent (arg1) and the name (obj) are kept; the handler compares that name with
		// each file's local path.
		Message msg = P2PMsgHandler.obtainMessage(0, progress, 0, filename);
		P2PMsgHandler.sendMessage(msg);
	}

	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String uuid, int what, String json) {
			// The JSON rides in the bundle; the handler parses it on its own thread, the one the
			// activity was created on.
			Bundle bundle = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = what;
			bundle.putString("json", json);
			msg.setData(bundle);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	/** Camera replies by their number; 0 is the progress of a download (arg1, obj = the file on the phone). */
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				for (RemoteFile file : mAdapter.files) {
					if (file.local.equals(msg.obj)) {
						// At 100 or more the row leaves the downloading state and shows as
						// downloaded, because the file now exists on the phone.
						file.progress = msg.arg1 >= 100 ? -1 : msg.arg1;
						mAdapter.notifyDataSetChanged();
						if (msg.arg1 >= 100) {
							Toast.makeText(RemoteVideoListActivity.this, R.string.remote_video_downloaded, Toast.LENGTH_SHORT).show();
						}
					}
				}
				return;
			}
			JSONObject jsonObj;
			try {
				// Replies that are not valid JSON are dropped without notice.
				jsonObj = new JSONObject(msg.getData().getString("json"));
			} catch (JSONException e) {
				return;
			}
			switch (msg.what) {
				case Cmds.GET_RECORDER_REPLY: {
					// Used only when no folder came with the intent; a later recorder reply
					// changes nothing.
					if (mPath != null) {
						break;
					}
					JSONStructProtocal.IPCNetRecordCfg2_st cfg = mJSONStructProtocal.new IPCNetRecordCfg2_st();
					if (!cfg.parseJSON(jsonObj)) {
						break;
					}
					Calendar today = Calendar.getInstance();
					// Calendar months start at 0, hence +1; both month and day are padded to two
					// digits, so March gives the folder part "03".
					mPath = cfg.DiskInfo.Path + "/" + String.format(Locale.US, "%04d%02d/%02d",
							today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
					Cmds.getRemoteFileList(mServiceStub, strDID, mPath);
					break;
				}
				case Cmds.GET_REMOTE_FILE_LIST_REPLY: {
					JSONObject recFiles = jsonObj.optJSONObject("RecFiles");
					// Replies for any other folder are ignored, so the list only shows the day
					// named in mPath.
					if (recFiles == null || !recFiles.optString("path").equals(mPath)) {
						break;
					}
					// Rows are rebuilt from the reply; each row's downloaded state comes back from
					// its file on the phone.
					mAdapter.files.clear();
					JSONArray list = recFiles.optJSONArray("files");
					for (int i = 0; list != null && i < list.length(); i++) {
						JSONObject f = list.optJSONObject(i);
						RemoteFile file = new RemoteFile();
						file.name = f.optString("name");
						file.start = f.optInt("start");
						file.end = f.optInt("end");
						file.type = f.optInt("type");
						file.local = localPath(file.name, file.start);
						mAdapter.files.add(file);
					}
					mAdapter.notifyDataSetChanged();
					// The empty text is set only after a reply, so "none" never shows while the
					// list is still loading.
					remote_video_tv_nofile.setText(R.string.remote_video_none);
					remote_video_tv_nofile.setVisibility(mAdapter.files.size() > 0 ? View.GONE : View.VISIBLE);
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Clears both hooks set in onCreate, so the service stops calling into the closed screen.
		mBridgeService.setTransferFileProgressCallback(null);
		mBridgeService.unbindSetNull(mServiceStub);
		super.onDestroy();
	}

	/** A row per recording: its hours, its kind (as the playback time axis tells them) and the download state. */
	private class RemoteFileAdapter extends BaseAdapter {
		final ArrayList<RemoteFile> files = new ArrayList<RemoteFile>();
		private final LayoutInflater mInflater;

		RemoteFileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.remote_video_item, parent, false);
			}
			// Times are packed HHmmss integers: 93015 shows as 09:30:15. Type 0 is normal and 1 is
			// motion, and any other value shows as sound.
			RemoteFile file = files.get(position);
			((TextView) convertView.findViewById(R.id.remote_video_time)).setText(String.format(Locale.US,
					"%02d:%02d:%02d - %02d:%02d:%02d", file.start / 10000, file.start / 100 % 100, file.start % 100,
					file.end / 10000, file.end / 100 % 100, file.end % 100));
			((TextView) convertView.findViewById(R.id.remote_video_type)).setText(file.type == 0 ? R.string.remote_video_normal
					: file.type == 1 ? R.string.remote_video_motion : R.string.remote_video_sound);
			TextView state = (TextView) convertView.findViewById(R.id.remote_video_state);
			if (file.progress >= 0) {
				state.setText(file.progress + "%");
			} else if (new File(file.local).exists()) {
				state.setText(R.string.remote_video_downloaded);
			} else {
				state.setText(R.string.source_download);
			}
			return convertView;
		}
	}
}
