/*
 * Screen for viewing and editing one camera's cloud-storage recording settings. onCreate reads the
 * camera ID from the intent, shows a spinner, registers mServiceStub with the bridge service and
 * requests the current settings on a background thread. Replies come back through the stub, are
 * re-posted to P2PMsgHandler, and the GET reply fills the shared mIPCNetCloudStorageCfg and the
 * views. The mode combo box and the enable checkbox write into that same object, the OK button
 * serializes and sends it, and onDestroy unregisters the stub.
 */
package com.dorsavik.p2pclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import object.p2pipcam.adapter.RecorderScheduleListAdapter;
import object.p2pipcam.adapter.RecorderScheduleListAdapter.RecorderSchedule;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetCloudStorageCFG_st;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetTimerCfg_st;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingCloudActivity extends BaseActivity implements
		OnClickListener, OnCheckedChangeListener, OnItemClickListener {

	private static final String TAG = "SettingSDCardActivity";
	private String[] mRecModeList;
	private ImageButton btnBack = null;
	private ComboBox record_mode_cb;
	private TextView resl_tv;
	private int mRecoCh = 0;
	private Button btnOk = null;
	private Button cancel_btn;
	/**
	 * Delay in milliseconds before runnable dismisses the loading spinner if it is still up.
	 */
	private final int TIMEOUT = 3000;
	private String strDID = null;
	private CheckBox remote_video_record_enable_cb;
	private TextView rec_time_tv;
	private ProgressDialog progressDialog = null;
	/**
	 * Read by runnable; while it is false, the timeout dismisses the progress dialog.
	 */
	private boolean successFlag = false;
	private CameraParamsBean mCameraParamsBean;
	private String mStorageRootDir;
	/**
	 * Message codes that handler maps to a failure or success toast; SUCCESS also closes the
	 * screen.
	 */
	private final int FAILED = 0;
	private final int SUCCESS = 1;
	private final int PARAMS = 2;

	private int mSensorIndex = 0;

	/**
	 * Eight rows built by initScheduleList; row 0 is the "every day" row and rows 1 to 7 are
	 * single days, lined up by index with Week when the GET reply is applied.
	 */
	private ArrayList<RecorderSchedule> mScheduleList;
	private RecorderScheduleListAdapter mAdapter;

	/**
	 * Taken from the static BridgeService.mSelf when the activity is constructed, so that instance
	 * must already exist before this screen opens.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * The one config object shared by the listeners, the reply handler and the send path; it is an
	 * inner class, so it is built through the protocol instance.
	 */
	private IPCNetCloudStorageCFG_st mIPCNetCloudStorageCfg = mJSONStructProtocal.new IPCNetCloudStorageCFG_st();

	/**
	 * Packs each reply into a Message whose what is the reply type and whose bundle holds the JSON
	 * text, so parsing and view updates run in P2PMsgHandler on the main thread.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		public void onMessageRecieve(String did, int msgType,
				String json) {
			Log.d(TAG, "msg:" + msgType);
			Bundle bundle = new Bundle();
			Message message = P2PMsgHandler.obtainMessage();
			message.what = msgType;
			bundle.putString("json", json);
			message.setData(bundle);
			P2PMsgHandler.sendMessage(message);
		};
	};
	private View view;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first so strDID is set before the stub and the request use it; a finish() inside
		// does not stop the rest of onCreate.
		getDataFromOther();
		// Android requires this before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// With a translucent status bar the layout draws underneath it, so a status-bar-tall view
		// in color_top_bg is added to the decor view to paint that strip.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		view = new View(this);
		view.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
		view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(view);
		setContentView(R.layout.setting_cloud);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的样式
		progressDialog.setMessage(this.getString(R.string.sdcard_getparams));
		progressDialog.show();
		// After TIMEOUT (3 s) the spinner is dismissed even if no reply has arrived.
		handler.postDelayed(runnable, TIMEOUT);
		findView();
		setLister();
		// The adapter must exist before initScheduleList, which creates its rows through mAdapter.
		mScheduleList = new ArrayList<RecorderSchedule>();
		mAdapter = new RecorderScheduleListAdapter(this, mScheduleList);
		initScheduleList();
		// The stub is registered before the request is sent, so the reply has somewhere to go.
		mBridgeService.setServiceStub(mServiceStub);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// An empty JSON object is the request body; the answer arrives as
				// GET_CLOUD_STORAGE_REPLY.
				Cmds.getCloudStorageConf(mServiceStub, strDID,
						"{}");
			}
		}).start();
	}

	private static int getStatusBarHeight(Activity activity) {
		Resources res = activity.getResources();
		// Looks up the platform "status_bar_height" dimension by name and returns it in pixels.
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		Log.e("TAG", id + " -> " + res.getDimensionPixelOffset(id));
		return res.getDimensionPixelOffset(id);
	}

	/**
	 * Resets the list to eight default rows, each from 00:00:00 to 11:59:59; enable is left at its
	 * default until a reply arrives.
	 */
	private void initScheduleList() {
		mScheduleList.clear();
		for (int i = 0; i < 8; i++) {
			RecorderSchedule recorderSchedule = mAdapter.new RecorderSchedule();
			recorderSchedule.index = i;
			recorderSchedule.start1 = "00:00:00";
			recorderSchedule.start2 = "00:00:00";
			recorderSchedule.end1 = "11:59:59";
			recorderSchedule.end2 = "11:59:59";
			mScheduleList.add(recorderSchedule);
		}
		Log.e("mScheduleList", String.valueOf(mScheduleList.size()));
	}

	/**
	 * Finishes the screen when the bridge service has no bean for the given "cameraid".
	 */
	private void getDataFromOther() {
		strDID = getIntent().getStringExtra("cameraid");
		Log.i("info", "did:" + strDID);
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
		if (null != mCameraParamsBean) {
			mStorageRootDir = mCameraParamsBean.mStorageRootDir;
		} else {
			finish();
		}
	}

	private void setLister() {
		btnBack.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		findViewById(R.id.record_time_lay).setOnClickListener(this);

		// The order must match the Mode values, because the picked position is stored as Mode
		// directly: 0 is auto and 1 is manual.
		mRecModeList = new String[] {
				this.getResources().getString(R.string.record_mode_auto),
				this.getResources().getString(R.string.record_mode_manual) };
		this.record_mode_cb.setData(mRecModeList);
		this.record_mode_cb
				.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {

					@Override
					public void onItemClick(int pos) {
						mIPCNetCloudStorageCfg.Mode = pos;
					}

				});
		remote_video_record_enable_cb
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes Enable, swaps the background, then copies the state to row 0 only
						// when rows 1 to 7 are all off. For example, checking with every day off
						// enables row 0, but if row 3 is on, row 0 is left alone.
						mIPCNetCloudStorageCfg.Enable = isChecked;
						if (isChecked) {
							remote_video_record_enable_cb
									.setBackgroundResource(R.drawable.btn_enable);
						} else {
							remote_video_record_enable_cb
									.setBackgroundResource(R.drawable.btn_disable);
						}
						boolean anyDayEnabled = false;
						for (int i = 1; i < 8; i++) {
							if (mScheduleList.get(i).enable) {
								anyDayEnabled = true;
							}
						}
						if (anyDayEnabled == false) {
							mScheduleList.get(0).enable = isChecked;
							mAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	protected void onPause() {
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	private void findView() {
		record_mode_cb = (ComboBox) findViewById(R.id.record_mode_cb);
		remote_video_record_enable_cb = (CheckBox) findViewById(R.id.remote_video_record_enable_cb);
		btnBack = (ImageButton) findViewById(R.id.back);
		btnOk = (Button) findViewById(R.id.ok);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		rec_time_tv = (TextView) findViewById(R.id.rec_time_tv);
	}

	/**
	 * Handles the FAILED/SUCCESS codes; it also carries the timeout runnable posted from onCreate
	 * and the format dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAILED:
				showToast(R.string.sdcard_set_failed);
				break;

			case SUCCESS:
				showToast(R.string.sdcard_set_success);
				finish();
				break;

			}
		}
	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (!successFlag) {
				successFlag = false;
				SettingCloudActivity.this.progressDialog.dismiss();
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
		case R.id.cancel_btn:
			finish();
			break;

		case R.id.ok:
			setSDCardSchedule();
			break;

		case R.id.record_time_lay:
			Intent intent = new Intent(SettingCloudActivity.this,
					SettingTimerActivity.class);
			intent.putExtra("cameraid", strDID);
			// Hands the current Week array to the bridge service, then opens the timer screen with
			// request code 100, which onActivityResult checks.
			mBridgeService.setCurTimerSetting(mIPCNetCloudStorageCfg.Week);
			startActivityForResult(intent, 100);
			break;
		}
	}

	/**
	 * On confirm it allows a longer 50 s timeout, shows the spinner and sends the format command;
	 * the result is handled under FORMAT_SDCARD_REPLY.
	 */
	void showFormatDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sdcard_formatsd);
		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.postDelayed(runnable, 50000);
						progressDialog.show();
						Cmds.formatDeviceSDCard(mServiceStub,
								mCameraParamsBean.did);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.str_cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@SuppressWarnings("rawtypes")
	private void setSDCardSchedule() {
		boolean anyDate = false;
		for(IPCNetTimerCfg_st cfg : mIPCNetCloudStorageCfg.Week){
			if(cfg!=null&&cfg.Enable&&cfg.Period.size()>0){
				anyDate = true;
				break;
			}
		}
		// no day scheduled: fall back to the whole day, every day
		if(!anyDate){
			mIPCNetCloudStorageCfg.Week[0].Enable = true;
			mIPCNetCloudStorageCfg.Week[0].Day = 0;
			mIPCNetCloudStorageCfg.Week[0].Period.clear();
			IPCNetPeriod_st period = new IPCNetPeriod_st();
			period.Start = 0;
			period.End = 235959;
			mIPCNetCloudStorageCfg.Week[0].Period.add(period);
		}
		Cmds.setCloudStorageConf(mServiceStub, strDID,
				mIPCNetCloudStorageCfg.toJSONString());
	}

	/**
	 * Parses the bundled JSON text; if it fails to parse, the message is dropped without touching
	 * the views.
	 */
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			int msg = message.what;
			String json = bundle.getString("json");
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(json);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			if (jsonObj == null) {
				return;
			}
			switch (msg) {
			case Cmds.SET_RECORDER_REPLY: {

				int ret = 0;
				try {
					ret = jsonObj.getInt("ret");
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Both 0 and 100 count as success; success closes the screen, failure keeps it
					// open for another try.
					if (ret == 0 || ret == 100) {
						Toast.makeText(SettingCloudActivity.this,
								getResources().getString(R.string.setting_ok),
								Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(
								SettingCloudActivity.this,
								getResources().getString(
										R.string.setting_failed),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case 1079: {
				JSONObject json_ret = null;
				try {
					// A missing "ret" throws before the spinner is dismissed, and a missing "rfop"
					// or "op" ends the case through the catch.
					jsonObj.getInt("ret");
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					json_ret = jsonObj.getJSONObject("rfop");

					if (json_ret == null)
						break;

					json_ret.getInt("op");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case Cmds.FORMAT_SDCARD_REPLY: {
				// Starts at -1 so a reply with no "ret" is reported as a failure.
				int ret = -1;
				try {
					ret = jsonObj.getInt("ret");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (ret == 0 || ret == 100) {
					showToast(R.string.sdcard_format_successfully);
				} else {
					Toast.makeText(
							SettingCloudActivity.this,
							getResources().getString(
									R.string.setting_failed),
							Toast.LENGTH_LONG).show();
				}
				break;

			}

			case Cmds.GET_CLOUD_STORAGE_REPLY: {
				// When parseJSON fails the views keep their values, but the spinner is still
				// dismissed below.
				if (mIPCNetCloudStorageCfg.parseJSON(jsonObj)) {
					Log.d(TAG, "mIPCNetRecordCfg_st.parseJSON -----------------> ");
					record_mode_cb.setCurPos(mIPCNetCloudStorageCfg.Mode);
					// Copies over only as many days as both arrays hold, e.g. min(8, 8) = 8; a row
					// is enabled when that day has at least one period, whatever that day's Enable
					// flag says.
					int size = mIPCNetCloudStorageCfg.Week.length;
					if (mScheduleList.size() < size)
						size = mScheduleList.size();
					for (int i = 0; i < size; i++) {
						mScheduleList.get(i).enable = mIPCNetCloudStorageCfg.Week[i].Period
								.size() > 0;
					}
					Log.e("mScheduleList", mScheduleList.toString());
					mAdapter.notifyDataSetChanged();

					// setChecked fires the checkbox listener only if the state changes, which
					// writes the same Enable back and may update row 0.
					remote_video_record_enable_cb.setChecked(mIPCNetCloudStorageCfg.Enable);
					if (mIPCNetCloudStorageCfg.Enable) {
						remote_video_record_enable_cb
								.setBackgroundResource(R.drawable.btn_enable);
					} else {
						remote_video_record_enable_cb
								.setBackgroundResource(R.drawable.btn_disable);
					}
					updateTimeUI();
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the stub so replies no longer reach this finished screen.
		mBridgeService.unbindSetNull(mServiceStub);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		switch (buttonView.getId()) {
		default:
			return;
		}
	}

	/**
	 * Week[0].Enable shows "every day". Otherwise the names of enabled entries with Day 1 to 7
	 * (Monday to Sunday) are joined: Days 1 and 3 build ",Mon,Wed" and the leading comma is cut to
	 * give "Mon,Wed". If no day matches, the text is left as it was.
	 */
	private void updateTimeUI() {
		Log.d(TAG, "everyday:" + mIPCNetCloudStorageCfg.Week[0].Enable);
		if (mIPCNetCloudStorageCfg.Week[0].Enable) {
			rec_time_tv.setText(R.string.str_every_day);
		} else {
			String dayStr = "";
			boolean anyDay = false;
			for (IPCNetTimerCfg_st week : mIPCNetCloudStorageCfg.Week) {
				Log.d(TAG, "day:" + week.Day + " enable:" + week.Enable);
				if (week.Day == 1) {
					if (week.Enable) {
						dayStr += ("," + getString(R.string.str_mon));
						anyDay = true;
					}
				} else if (week.Day == 2) {
					if (week.Enable) {
						dayStr += ("," + getString(R.string.str_tue));
						anyDay = true;
					}
				} else if (week.Day == 3) {
					if (week.Enable) {
						dayStr += ("," + getString(R.string.str_wed));
						anyDay = true;
					}
				} else if (week.Day == 4) {
					if (week.Enable) {
						dayStr += ("," + getString(R.string.str_thu));
						anyDay = true;
					}
				} else if (week.Day == 5) {
					if (week.Enable) {
						dayStr += ("," + getString(R.string.str_fri));
						anyDay = true;
					}
				} else if (week.Day == 6) {
					if (week.Enable) {
						dayStr += ("," + getString(R.string.str_sat));
						anyDay = true;
					}
				} else if (week.Day == 7) {
					if (week.Enable) {
						dayStr += ("," + getString(R.string.str_sun));
						anyDay = true;
					}
				}
			}
			if (anyDay) {
				rec_time_tv.setText(dayStr.substring(1));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes the label only when the timer screen returns result code 100.
		if ((requestCode == 100) && (resultCode == 100)) {
			Log.d(TAG, "update timer setting!");
			updateTimeUI();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setListViewHeightBasedOnChildren(ListView listView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			RecorderScheduleListAdapter listAdapter = (RecorderScheduleListAdapter) listView.getAdapter();
			if (listAdapter == null) {
				return;
			}

			for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				listItem.getMeasuredHeight();
				listView.getDividerHeight();
			}
			LayoutParams params = listView.getLayoutParams();
			// Fixes the list at 650 dp, converted to pixels and rounded; at density 2.0 that is
			// 1300.5, giving 1300 px. This happens only on API 21 and above.
			params.height = (int) (getResources().getDisplayMetrics().density * 650.0f + 0.5f);
			listView.setLayoutParams(params);
		}
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Divides by density and rounds half up; for example, 300 px at density 2.0 gives 150.5,
		// which becomes 150 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView,
			int position, long id) {

	}
}
