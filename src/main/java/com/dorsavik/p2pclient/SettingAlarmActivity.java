/*
 * Edits a camera's motion-detection alarm settings over the P2P link. onCreate reads the camera
 * id, registers mServiceStub with BridgeService and asks the camera for its alarm and recorder
 * settings through Cmds. Replies come back through the stub, are turned into Messages for
 * P2PMsgHandler, and are parsed into the JSONStructProtocal structs, and the alarm reply refreshes
 * the UI. User edits change mIPCNetMoveAlarmCfg in place, and saving sends its JSON with
 * Cmds.setMoveAlarmSetting. A success reply closes the screen, and a dialog first offers to turn
 * off recording when alarm recording and recording are both on.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAlarmActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener, View.OnTouchListener, AdapterView.OnItemClickListener {
	private String TAG = "SettingAlermActivity";
	private boolean successFlag = false;
	/**
	 * TIMEOUT is the delay in milliseconds after which runnable closes the loading dialog if
	 * successFlag is still false.
	 */
	private final int TIMEOUT = 3000, ALERMPARAMS = 3, UPLOADTIMETOOLONG = 4;

	/**
	 * Captured from the static BridgeService.mSelf when the activity is built; used to register
	 * the stub and to hand schedule and trigger data to child screens.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private Button btnOk, cancel_btn, alarm_more_detail_btn, alarm_one_click_btn;
	private ImageButton btnCancel;
	private TextView tvCameraName;
	private ComboBox mAlarmAreaChannelCb;
	private TextView tvSensitivity;
	private PopupWindow sensitivePopWindow;
	private ImageView imgSensitiveDrop;
	private View mAlarmAreaSelectionBtn, alarm_more_detail_lay;
	private Button alarm_cbx_move_btn;
	private MyGestureDetector mydetector;
	private GestureDetector mGustureDetector;

	private String strDID;
	/**
	 * Holds one 0/1 flag per mask bit for the area selection screen; the area button fills the
	 * first 192 slots from 6 words of 32 bits each.
	 */
	int[] Area = new int[256];

	private String cameraName;
	private CameraParamsBean mCameraParamsBean;
	private String[] mCamChList;

	private ProgressDialog progressDialog;

	private GestureDetector gt = new GestureDetector(this);
	private final int MINLEN = 100;

	/**
	 * The config types are inner classes, so each struct is created through this instance with
	 * mJSONStructProtocal.new.
	 */
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * The motion alarm config that every edit changes and that toJSONString serializes on save.
	 */
	private JSONStructProtocal.IPCNetMdAlarmCfg_st mIPCNetMoveAlarmCfg = mJSONStructProtocal.new IPCNetMdAlarmCfg_st();
	private JSONStructProtocal.IPCNETPrePointList_st mIPCNETPrePointList_st = mJSONStructProtocal.new IPCNETPrePointList_st();
	/**
	 * Only serialized as the request body of getAvRecorderConf in onCreate.
	 */
	private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
	/**
	 * Filled by the recorder reply; its Enable flag decides whether saving asks to turn recording
	 * off.
	 */
	private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();

	/**
	 * Packs the peer id, message id and raw JSON into a Message so that parsing and UI work run in
	 * P2PMsgHandler on the main thread, where that handler was created.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {

		@Override
		public void onMessageRecieve(String peerid, int msgid, String jsonstr) {
			Log.d(TAG, "msg:" + msgid);
			Bundle bundle = new Bundle();
			Message message = P2PMsgHandler.obtainMessage();
			message.what = msgid;
			bundle.putString("json", jsonstr);
			bundle.putString("uuid", peerid);
			message.setData(bundle);
			P2PMsgHandler.sendMessage(message);
		}
	};

	/**
	 * what 0 shows a failure toast and 1 closes the screen, while UPLOADTIMETOOLONG and other
	 * codes do nothing; runnable and settingRunnable are also posted on this handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast(R.string.alerm_set_failed);
				break;
			case 1:
				finish();
				break;
			case UPLOADTIMETOOLONG:
				break;
			}

		};
	};
	/**
	 * Posted by onCreate with TIMEOUT so the loading dialog cannot stay open forever when no reply
	 * arrives.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			if (!successFlag) {
				progressDialog.dismiss();
			}
		}
	};

	// 设置超时
	private Runnable settingRunnable = new Runnable() {
		// Scheduled by setTimeOut; it shows the failure toast only while successFlag is still
		// false.
		public void run() {
			if (!successFlag) {
				successFlag = false;
				showToast(R.string.alerm_set_failed);
			}
		}
	};

	// 处理P2P返回的消息
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Routes each reply by message id; if the payload is malformed JSON, the exception is
			// logged, json stays null and the message is dropped.
			Bundle data = msg.getData();
			int msgId = msg.what;
			String jsonX = data.getString("json");
			data.getString("uuid");

			JSONObject json = null;
			try {
				json = new JSONObject(jsonX);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (json == null) {
				return;
			}

			switch (msgId) {
			// findView has already run in onCreate before the request goes out, so updateDataToUI
			// can use the views here.
			case Cmds.GET_MOVE_ALARM_REPLY: // motion alarm settings received
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				mIPCNetMoveAlarmCfg.parseJSON(json);
				updateDataToUI();
				break;
			case 1477: // preset point list received
				// Recreates the struct if it is null so parseJSON always has a target.
				if (mIPCNETPrePointList_st == null) {
					mIPCNETPrePointList_st = mJSONStructProtocal.new IPCNETPrePointList_st();
				}
				mIPCNETPrePointList_st.parseJSON(json);
				break;
			case Cmds.GET_RECORDER_REPLY: // record settings received
				mIPCNetRecordCfg_st.parseJSON(json);
				break;
			case Cmds.SET_MOVE_ALARM_REPLY: // result of saving motion alarm settings
				// ret 0 means the camera accepted the settings, so the screen closes; any other
				// value keeps it open for another try, and a reply without ret is only logged.
				int ret = 0;
				try {
					ret = json.getInt("ret");
					if (ret == 0) {
						showToast(R.string.eth_setparams_ok);
						finish();
					} else {
						showToast(R.string.eth_setparams_failed);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds a view the height of the status bar, filled with the top bar colour, to the decor
		// view so the translucent status bar shows a coloured band.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup  mContentView = (ViewGroup) getWindow().getDecorView();
        View mChildView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,getStatusBarHeight(SettingAlarmActivity.this));

        mChildView.setLayoutParams(lp);
        mChildView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));

        mContentView.addView(mChildView);
		// getDataFromOther has already called finish when the camera is unknown; returning here
		// skips the layout and every request.
		getDataFromOther();
		if (mCameraParamsBean == null) {
			return;
		}
		setContentView(R.layout.settingalarm);
		progressDialog = new ProgressDialog(SettingAlarmActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.alerm_getparams));
		// The dialog stays until the alarm reply arrives or runnable fires after TIMEOUT.
		progressDialog.show();
		mHandler.postDelayed(runnable, TIMEOUT);
		// findView must come before setListener, which attaches listeners to those views and a key
		// listener to the progressDialog created above.
		findView();
		setListener();

		// 设置摄像头名称状况栏
		tvCameraName.setText(cameraName + "  "
				+ getResources().getString(R.string.setting_alarm));

		mydetector = new MyGestureDetector();
		mGustureDetector = new GestureDetector(this, mydetector);
		// The stub is registered before the requests are sent so their replies reach this screen.
		mBridgeService.setServiceStub(mServiceStub);


		Log.d(TAG, "onServiceConnected -> getMoveAlarmSetting");
		Cmds.getMoveAlarmSetting(mServiceStub, strDID);

		// The recorder request uses the camera's oldProtocal flag and the serialized request
		// struct.
		Cmds.getAvRecorderConf(mServiceStub, mCameraParamsBean.oldProtocal, strDID,
				mIPCNetRecordGetCfg_st.toJSONString());
	}

	/**
	 * Looks up the platform dimension named status_bar_height by name at run time and returns it
	 * in pixels.
	 */
	private static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelOffset(resourceId);
    }
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to mGustureDetector before normal dispatch, so it also sees touches
		// that child views consume.
		mGustureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void setListener() {
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		alarm_more_detail_btn.setOnClickListener(this);
		alarm_one_click_btn.setOnClickListener(this);
		imgSensitiveDrop.setOnClickListener(this);
		findViewById(R.id.alarm_time_setting_lay).setOnClickListener(this);
		findViewById(R.id.trigger_op_lay).setOnClickListener(this);
		mAlarmAreaSelectionBtn.setOnClickListener(this);
		alarm_cbx_move_btn.setOnClickListener(this);
		mAlarmAreaChannelCb.setListViewOnClickListener(new CamChItemClickListener());

		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent arg2) {

				// Consuming BACK keeps the loading dialog from being closed by the back key; other
				// keys pass through.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}


	/**
	 * Both buttons end by sending the alarm config, and the reply to that closes the screen on
	 * success. OK also sends the recorder config with Enable cleared, before the alarm config.
	 */
	public void noticeCloseVideoRecord() {
		final Dialog lDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okcanceldialogview);
		((TextView) lDialog.findViewById(R.id.dialog_title))
				.setText(R.string.alarm_record_video);
		((TextView) lDialog.findViewById(R.id.dialog_message))
				.setText(R.string.alarm_record_video_tips);
		((Button) lDialog.findViewById(R.id.ok))
				.setText(R.string.str_close);

		((Button) lDialog.findViewById(R.id.cancel))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						lDialog.dismiss();
						Cmds.setMoveAlarmSetting(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
					}
				});
		((Button) lDialog.findViewById(R.id.ok))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						lDialog.dismiss();
						mIPCNetRecordCfg_st.Enable = false; // 关闭录像

						Cmds.setAvRecorderConf(mServiceStub, strDID, mIPCNetRecordCfg_st.toJSONString());

						Cmds.setMoveAlarmSetting(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
					}
				});
		lDialog.show();
	}

	@Override
	public void onClick(View v) {
		// A single handler serves the screen's buttons and the sensitivity popup items, chosen by
		// view id.
		switch (v.getId()) {
		case R.id.alarm_more_detail_btn:
			if (alarm_more_detail_lay.getVisibility() == View.VISIBLE) {
				alarm_more_detail_lay.setVisibility(View.GONE);
				alarm_more_detail_btn.setText(R.string.str_more_setting);
			} else {
				alarm_more_detail_lay.setVisibility(View.VISIBLE);
				alarm_more_detail_btn.setText(R.string.str_shrink_up);
			}
			break;
		case R.id.alarm_cbx_move_btn:
			// The toggle changes only the local config; nothing reaches the camera until a save.
			mIPCNetMoveAlarmCfg.Enable = !mIPCNetMoveAlarmCfg.Enable;

			if (mIPCNetMoveAlarmCfg.Enable) {
				findViewById(R.id.alarm_setting_lay).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.alarm_setting_lay).setVisibility(View.GONE);
			}

			alarm_cbx_move_btn
					.setBackgroundResource(mIPCNetMoveAlarmCfg.Enable ? R.drawable.btn_enable
							: R.drawable.btn_disable);
			break;
		case R.id.alarm_ok:
			Log.e(TAG, "alarm Enable:" + mIPCNetMoveAlarmCfg.Enable + " alarm rec enable:" + mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable + " rec enable:" + mIPCNetRecordCfg_st.Enable);

			// Asks first only when the alarm, alarm recording and recording are all enabled; for
			// example, with recording disabled the config is sent at once.
			if (mIPCNetMoveAlarmCfg.Enable && mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable && mIPCNetRecordCfg_st.Enable) {
				noticeCloseVideoRecord();
			} else {
				Cmds.setMoveAlarmSetting(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
			}
			break;
		case R.id.cancel_btn:
		case R.id.alerm_cancel:
			finish();
			break;
		case R.id.alerm_img_sensitive_drop:
			// Returns early so a second tap cannot stack another popup; otherwise a new popup, 160
			// pixels wide, is built each time.
			if (sensitivePopWindow != null && sensitivePopWindow.isShowing()) {
				return;
			}
			LinearLayout mMenuView = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.alermsensitivepopwindow, null);
			// 通过View对象来找到Button的实例
			TextView enter10 = (TextView) mMenuView.findViewById(R.id.sensitive_10);
			TextView enter9 = (TextView) mMenuView.findViewById(R.id.sensitive_9);
			TextView enter8 = (TextView) mMenuView.findViewById(R.id.sensitive_8);
			TextView enter7 = (TextView) mMenuView.findViewById(R.id.sensitive_7);
			TextView enter6 = (TextView) mMenuView.findViewById(R.id.sensitive_6);
			TextView enter5 = (TextView) mMenuView.findViewById(R.id.sensitive_5);
			TextView enter4 = (TextView) mMenuView.findViewById(R.id.sensitive_4);
			TextView enter3 = (TextView) mMenuView.findViewById(R.id.sensitive_3);
			TextView enter2 = (TextView) mMenuView.findViewById(R.id.sensitive_2);
			TextView enter1 = (TextView) mMenuView.findViewById(R.id.sensitive_1);

			// Items route back to this onClick, where the sensitive_N cases handle them.
			enter10.setOnClickListener(this);
			enter9.setOnClickListener(this);
			enter8.setOnClickListener(this);
			enter7.setOnClickListener(this);
			enter6.setOnClickListener(this);
			enter5.setOnClickListener(this);
			enter4.setOnClickListener(this);
			enter3.setOnClickListener(this);
			enter2.setOnClickListener(this);
			enter1.setOnClickListener(this);

			sensitivePopWindow = new PopupWindow(mMenuView, 160,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			sensitivePopWindow.showAsDropDown(tvSensitivity, -120, 10);
			break;
		// Each item closes the popup, shows its value and stores 1 to 10 in md.Sensitive; the
		// popup exists here because its items can only be clicked while it is built.
		case R.id.sensitive_10:
			Log.d(TAG, "10");
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(10));
			mIPCNetMoveAlarmCfg.md.Sensitive = 10;
			break;
		case R.id.sensitive_9:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(9));
			mIPCNetMoveAlarmCfg.md.Sensitive = 9;
			break;
		case R.id.sensitive_8:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(8));
			mIPCNetMoveAlarmCfg.md.Sensitive = 8;
			break;
		case R.id.sensitive_7:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(7));
			mIPCNetMoveAlarmCfg.md.Sensitive = 7;
			break;
		case R.id.sensitive_6:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(6));
			mIPCNetMoveAlarmCfg.md.Sensitive = 6;
			break;
		case R.id.sensitive_5:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(5));
			mIPCNetMoveAlarmCfg.md.Sensitive = 5;
			break;
		case R.id.sensitive_4:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(4));
			mIPCNetMoveAlarmCfg.md.Sensitive = 4;
			break;
		case R.id.sensitive_3:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(3));
			mIPCNetMoveAlarmCfg.md.Sensitive = 3;
			break;
		case R.id.sensitive_2:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(2));
			mIPCNetMoveAlarmCfg.md.Sensitive = 2;
			break;
		case R.id.sensitive_1:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(1));
			mIPCNetMoveAlarmCfg.md.Sensitive = 1;
			break;
		case R.id.alarm_one_click_btn: {
			// Overwrites the config with a preset and saves it at once, with the same recording
			// check as the OK button.
			mIPCNetMoveAlarmCfg.Enable = true;
			mIPCNetMoveAlarmCfg.Type = "md";
			for (int i = 0; i < mIPCNetMoveAlarmCfg.Week.length; i++) {
				// Every Week entry is replaced by a new struct whose Day is its index, so any
				// earlier schedule is dropped.
				mIPCNetMoveAlarmCfg.Week[i] = mJSONStructProtocal.new IPCNetTimerCfg_st();
				mIPCNetMoveAlarmCfg.Week[i].Day = i;
			}

			// Week
			mIPCNetMoveAlarmCfg.Week[0].Enable = true;
			mIPCNetMoveAlarmCfg.Week[0].Day = 0;
			IPCNetPeriod_st mp = new IPCNetPeriod_st();
			mp.End = 235959;
			// 000000 is an octal literal, and its value is 0.
			mp.Start = 000000;
			mIPCNetMoveAlarmCfg.Week[0].Period.add(mp);

			// AREA
			for (int i = 0; i < mIPCNetMoveAlarmCfg.md.Area.BitMask.length; i++) {
				// 0xffffffff sets all 32 bits of every mask word, so each area cell is selected.
				mIPCNetMoveAlarmCfg.md.Area.BitMask[i] = 0xffffffff;
			}

			// Sensitivity
			mIPCNetMoveAlarmCfg.md.Sensitive = 1;

			// Vi
			mIPCNetMoveAlarmCfg.md.Vi = 0;

			// Operation
			// RecordCfg
			mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable = true;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.RecTime = 60;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.PreRecTime = 15;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.UploadCfg.Local = true;
			// SnapCfg
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.Enable = true;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.PicNum = 1;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.Interval = 50;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.Local = true;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.P2P = true;

			// With Enable and RecCfg.Enable set just above, this asks first only when
			// mIPCNetRecordCfg_st.Enable is true.
			if (mIPCNetMoveAlarmCfg.Enable && mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable && mIPCNetRecordCfg_st.Enable) {
				noticeCloseVideoRecord();
			} else {
				Cmds.setMoveAlarmSetting(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
			}
		}
			break;
		case R.id.alarm_area_selection_btn: {
			// Unpacks the first 6 mask words, lowest bit first; for example BitMask[0] = 5 gives
			// Area[0] = 1, Area[1] = 0 and Area[2] = 1.
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 32; j++) {
					if ((mIPCNetMoveAlarmCfg.md.Area.BitMask[i] & (1 << j)) != 0) {
						Area[i * 32 + j] = 1;
					} else {
						Area[i * 32 + j] = 0;
					}
				}
			}
			Intent intent = new Intent(this, AlarmAreaSelectionActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_alarm_area", Area);
			intent.putExtra("camera_alarm_sen", mIPCNetMoveAlarmCfg.md.Sensitive);
			// onActivityResult handles request 200 only when the result code is 2.
			startActivityForResult(intent, 200);
		}
			break;
		case R.id.trigger_op_lay: {
			Intent intent = new Intent(this, SettingAlarmTriggerOpActivity.class);
			intent.putExtra("cameraid", strDID);
			// The Operation object is stored in BridgeService for the next screen, which gets only
			// the camera id in its intent.
			mBridgeService.setAlarmTriggerOperation(mIPCNetMoveAlarmCfg.Operation);
			startActivityForResult(intent, 105);
		}
			break;
		case R.id.alarm_more_detail_lay:
			break;
		case R.id.alarm_time_setting_lay:
			Intent intent = new Intent(this, SettingTimerActivity.class);
			intent.putExtra("cameraid", strDID);
			// The Week array is passed through BridgeService in the same way, under request 100.
			mBridgeService.setCurTimerSetting(mIPCNetMoveAlarmCfg.Week);
			startActivityForResult(intent, 100);
			break;
		}
	}

	private void setTimeOut() {
		// Clears successFlag so settingRunnable reports failure unless the flag is set to true
		// before it runs.
		successFlag = false;
		mHandler.postAtTime(settingRunnable, TIMEOUT);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view handled go to gt, whose listener is this activity, so onDown can
		// close the sensitivity popup.
		return gt.onTouchEvent(event);

	}

	private void findView() {
		alarm_more_detail_btn = (Button) findViewById(R.id.alarm_more_detail_btn);
		alarm_one_click_btn = (Button) findViewById(R.id.alarm_one_click_btn);
		alarm_more_detail_lay = findViewById(R.id.alarm_more_detail_lay);
		alarm_cbx_move_btn = (Button) findViewById(R.id.alarm_cbx_move_btn);
		mAlarmAreaChannelCb = (ComboBox) findViewById(R.id.alarm_area_channel);
		// mCamChList must already be filled by getDataFromOther.
		mAlarmAreaChannelCb.setData(mCamChList);
		tvSensitivity = (TextView) findViewById(R.id.alerm_tv_sensitivity);
		mAlarmAreaSelectionBtn = findViewById(R.id.alarm_area_selection_btn);
		imgSensitiveDrop = (ImageView) findViewById(R.id.alerm_img_sensitive_drop);
		btnOk = (Button) findViewById(R.id.alarm_ok);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		btnCancel = (ImageButton) findViewById(R.id.alerm_cancel);
		tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);
	}

	/**
	 * Reads the camera id and name from the intent and finds the camera in BridgeService. If it is
	 * missing, a toast is shown and finish is called, but the method still runs to the end, and
	 * onCreate checks mCameraParamsBean.
	 */
	private void getDataFromOther() {

		Intent data = getIntent();
		strDID = data.getStringExtra("cameraid");
		cameraName = data.getStringExtra("camera_name");
		mCameraParamsBean = BridgeService.mSelf.getCamera(strDID);
		if (mCameraParamsBean == null) {
			Toast.makeText(this, R.string.unknow_error, Toast.LENGTH_LONG)
					.show();
			finish();
		}

		// A single entry "0", so the channel combo offers one choice, whose position becomes
		// md.Vi.
		mCamChList = new String[1];
		for (int i = 0; i < mCamChList.length; ++i) {
			mCamChList[i] = i + "";
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the stub so later replies no longer reach this activity, and drops the
		// pending dismissal of the loading dialog.
		mBridgeService.unbindSetNull(mServiceStub);
		mHandler.removeCallbacks(runnable);
		// Dismissing the dialog and popup here stops them from outliving the activity's window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (sensitivePopWindow != null && sensitivePopWindow.isShowing()) {
			sensitivePopWindow.dismiss();
		}

	}

	/**
	 * Text toast, short duration.
	 */
	public void showToast(String msg) {
		Toast.makeText(SettingAlarmActivity.this, msg, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Resource-id toast, long duration.
	 */
	public void showToast(int id) {
		Toast.makeText(SettingAlarmActivity.this,
				getResources().getString(id), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (sensitivePopWindow != null && sensitivePopWindow.isShowing()) {
			sensitivePopWindow.dismiss();
		}
		// Returns false so the gesture is not consumed.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {

		return false;
	}

	@Override
	protected void onPause() {
		// Sets the exit transition before the superclass pause runs.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (sensitivePopWindow != null && sensitivePopWindow.isShowing()) {
			sensitivePopWindow.dismiss();
			Log.d(TAG, "onTouchEvent 2");
		}
		// Returns false so the touched view still handles the event.
		return false;
	}

	public class CamChItemClickListener implements ComboBox.ListViewItemClickListener {
		public void onItemClick(int position) {
			// The chosen position is stored as the video input index md.Vi.
			mIPCNetMoveAlarmCfg.md.Vi = position;
		}
	}

	/**
	 * Shows the parsed config and repairs it for saving. Sensitivity below 1 is raised to 1 and
	 * written back, and a full-day period is added when the schedule has no usable period.
	 */
	private void updateDataToUI() {
		alarm_cbx_move_btn
				.setBackgroundResource(mIPCNetMoveAlarmCfg.Enable ? R.drawable.btn_enable
						: R.drawable.btn_disable);
		mAlarmAreaChannelCb.setCurPos(mIPCNetMoveAlarmCfg.md.Vi);

		if (mIPCNetMoveAlarmCfg.md.Sensitive < 1) {
			mIPCNetMoveAlarmCfg.md.Sensitive = 1;
		}

		tvSensitivity.setText(mIPCNetMoveAlarmCfg.md.Sensitive + "");

		boolean tmcfgIsValid = false;
		for (int i = 0; i < mIPCNetMoveAlarmCfg.Week.length; i++) {
			if (mIPCNetMoveAlarmCfg.Week[i] != null) {
				// A period with Start and End both 0 or below is skipped, and one with Start equal
				// to End does not count. For example, Start 0 and End 235959 is usable, and
				// finding it ends both loops.
				for (IPCNetPeriod_st pt : mIPCNetMoveAlarmCfg.Week[i].Period) {
					Log.d(TAG, "week" + i + " " + pt.Start + "-" + pt.End);
					if (pt.Start <= 0 && pt.End <= 0) {
						continue;
					}
					if (pt.Start != pt.End) {
						tmcfgIsValid = true;
						break;
					}
				}
			}
			if (tmcfgIsValid) {
				break;
			}
		}

		Log.e(TAG, "------------tmcfgIsValid:" + tmcfgIsValid);
		if (!tmcfgIsValid) {
			// Unlike the loop above, this step needs Week[0] to be present; the period is appended
			// after any unusable ones already there.
			mIPCNetMoveAlarmCfg.Week[0].Enable = true;
			mIPCNetMoveAlarmCfg.Week[0].Day = 0;
			IPCNetPeriod_st mp = new IPCNetPeriod_st();
			mp.End = 235959;
			mp.Start = 000000;
			mIPCNetMoveAlarmCfg.Week[0].Period.add(mp);
		}

		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only the area screen's result with result code 2 is applied; other results leave the
		// config unchanged.
		if (requestCode == 200 && resultCode == 2) {

			int[] Area = null;
			Area = data.getIntArrayExtra("camera_alarm_area");
			if (Area != null) {
				// Clears every mask word, then sets bit j of word i where Area[i*32+j] is exactly
				// 1; for example Area[33] = 1 sets bit 1 of BitMask[1]. A missing area extra
				// leaves the mask as it was.
				for (int i = 0; i < mIPCNetMoveAlarmCfg.md.Area.BitMask.length; i++) {
					mIPCNetMoveAlarmCfg.md.Area.BitMask[i] = 0x00000000;
				}
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 32; j++) {
						if (Area[i * 32 + j] == 1) {
							mIPCNetMoveAlarmCfg.md.Area.BitMask[i] = mIPCNetMoveAlarmCfg.md.Area.BitMask[i] | (0x00000001 << j);
						}
					}
				}
			}
			data.getIntExtra("camera_alarm_ch", -1);

			int Sensitivity = -1;
			Sensitivity = data.getIntExtra("camera_alarm_sen", -1);
			// -1 is the default for a missing extra, so only a returned value of 0 or more
			// replaces the sensitivity.
			if (Sensitivity >= 0) {
				mIPCNetMoveAlarmCfg.md.Sensitive = Sensitivity;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Fed by dispatchTouchEvent; onFling returns whatever the default listener's onFling returns.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			float x1 = e1.getX();
			float x2 = e2.getX();
			return super.onFling(e1, e2, velocityX, velocityY);
		}

	}
}
