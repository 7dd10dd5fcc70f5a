/*
 * Shows the settings screen for one camera, identified by the "cameraid" extra, as two lists of
 * DeviceAttrBean rows, and opens the matching settings screen or a confirmation dialog when a row
 * is tapped. onCreate reads the camera's params bean from BridgeService, builds both lists,
 * registers mServiceStub with the bridge service and sends a device-info request on a background
 * thread. Each reply reaches mServiceStub and is posted to P2PMsgHandler. The GET_DEV_INFO_REPLY
 * branch overwrites the string fields that getDevAttrStr reads, then calls updateSettingListItem
 * to refresh the row texts. Leaving by the back key or back button goes through setBackData, which
 * sets result code 200 and finishes, and onDestroy hands the stub back to the bridge service.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import object.p2pipcam.adapter.DeviceAttributeListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both list views' item clicks go to the one onItemClick, and the back, advanced-toggle and
 * optimize buttons all go to the one onClick.
 */
public class SettingActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "SettingActivity";

	/**
	 * Serves as the request code for the sensor and LED screens and as the result code set in
	 * setBackData; onActivityResult only acts on requests made with this code.
	 */
	private final int RESULT_CODE = 200;
	private TextView advance_setting_tv;
	/**
	 * Position passed in the "selectPosition" extra (0 if absent); it is returned as
	 * "backPosition" only after a confirmed delete.
	 */
	private int selectPosition;
	private View advance_setting_lay;
	private TextView dev_id_tv;
	private TextView dev_name_tv;
	private TextView dev_sys_ver_tv;
	/**
	 * Adapter for the first list; it must exist before updateSettingListItem takes its refresh
	 * branch, which notifies it.
	 */
	DeviceAttributeListAdapter mAdapter;
	private ListView mListView = null;

	DeviceAttributeListAdapter mAdapter2;
	private ListView mListView2 = null;

	private ImageButton back;
	private ImageView dev_snapshot_iv;

	private TextView tvCameraName;

	private String strDID;
	private String cameraName;
	private String user;
	private String pwd;

	/**
	 * Row ids stored in DeviceAttrBean.id; getDevAttrStr maps an id to the row's info text and
	 * onItemClick maps it to an action, so a new row needs a case in both switches.
	 */
	final private int DEV_MAIL = 0;
	final private int DEV_FTP = 1;
	final private int DEV_SDCard = 2;
	final private int DEV_ALARM = 3;
	final private int DEV_WIFI = 4;
	final private int DEV_NETWORK = 5;
	final private int DEV_W3G4G = 6;
	final private int DEV_USER = 7;
	final private int DEV_DATETIME = 8;
	final private int DEV_UPDATE_SETTING = 9;
	final private int DEV_CPU = 10;
	final private int DEV_DSP = 11;
	final private int DEV_MODEL = 12;
	final private int DEV_SENSOR = 13;
	final private int DEV_ONVIF = 14;
	final private int DEV_GB28181 = 15;
	final private int DEV_KERNEL = 16;
	final private int DEV_OS = 18;
	final private int DEV_SUB_DEV = 20;
	final private int DEV_OSD = 21;
	final private int DEV_LED = 22;
	final private int DEV_REBOOT = 23;
	final private int DEV_MODIFY_P2P_PWD = 24;
	final private int DEV_RESOTRE_FACTORY_SETTING = 25;
	final private int DEV_AUDIO = 26;
	final private int DEV_VIDEO_ENCODE = 27;
	final private int DEV_NETWORK_STRATEGY = 28;
	final private int DEV_CLOUD_STORAGE = 29;

	private CameraParamsBean mCameraParamsBean;
	private List<DeviceAttrBean> listItems;
	private List<DeviceAttrBean> listItems2;
	private DatabaseUtil dbUtil = null;
	/**
	 * Copied once in getDataFromOther; rows are only added while it equals 2, so with any other
	 * value both lists stay empty.
	 */
	private int status;

	/**
	 * resultBundle and resultIntent are reused by setBackData; the back paths put "temp" into the
	 * bundle before it is attached to the intent.
	 */
	String temp = "temp";
	Bundle resultBundle = new Bundle();
	Intent resultIntent = new Intent();

	/**
	 * Read from BridgeService.mSelf when the activity object is constructed, so that service
	 * instance must already exist by then.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Reused for every password change; changeCameraPassWord sets Op and Passwd on it and sends
     * its JSON form.
     */
    private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();
	/**
	 * Each device reply is wrapped in a Message whose what is the message id and whose data
	 * carries the raw JSON under "json". The message is handed to P2PMsgHandler, which runs on the
	 * main thread that created it, so parsing and view updates happen there whatever thread calls
	 * this method.
	 */
	private ServiceStub mServiceStub = new ServiceStub(){
		@Override
		public void onMessageRecieve(String devID, int messageID, String jsonString) {
			Log.d(TAG, "msg:" + messageID);
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = messageID;
			bd.putString("json", jsonString);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	/**
	 * Set only when a delete is confirmed in showDelSureDialog; tells setBackData to add the
	 * position and DID to the result.
	 */
	private boolean isDismiss = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must run before initData, since which rows are built depends on the status and bean
        // loaded here.
        getDataFromOther();

		// The framework requires window features to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//适配Android 4.4 的状态栏
		Window window = this.getWindow();
		// With a translucent status bar the layout draws underneath it, so a view as tall as the
		// status bar, in the top-bar colour, is added to the decor view to fill that strip.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(SettingActivity.this));
		statusBarView.setLayoutParams(lp);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);
		setContentView(R.layout.device_attribute);

        // Creates dbUtil and the row lists; the adapters below wrap these same list objects, so
        // in-place edits show after notifyDataSetChanged.
        initData();

		findView();
		advance_setting_tv.setOnClickListener(this);
		mAdapter = new DeviceAttributeListAdapter(this, listItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mAdapter2 = new DeviceAttributeListAdapter(this, listItems2);
		mListView2.setAdapter(mAdapter2);
		mListView2.setOnItemClickListener(this);

		dev_id_tv.setText(strDID);
		dev_name_tv.setText(cameraName);

		// Only the first list is sized here; the second list gets its height each time the
		// advanced section is expanded in onClick.
		setListViewHeight(mListView);

		// getFristPic opens and closes the database itself, using the dbUtil created in initData.
		Drawable snapshot = getFristPic(strDID);
		if (null != snapshot)
		{
			dev_snapshot_iv.setBackgroundDrawable(snapshot);
		}

		// The stub is registered before the device-info request below is sent, so the reply has a
		// receiver.
		mBridgeService.setServiceStub(mServiceStub);

		// The request runs off the main thread; its reply comes back through mServiceStub and
		// P2PMsgHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cmds.getDevInfo(mServiceStub, strDID);
			}
		}).start();
	}

	/**
	 * Looks up the platform's "status_bar_height" dimension by name in the "android" package and
	 * returns it in pixels.
	 */
	private static int getStatusBarHeight(Activity activity) {
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen",
				"android");

		Log.e("TAG", resourceId + " -> "
				+ resources.getDimensionPixelOffset(resourceId));

		return resources.getDimensionPixelOffset(resourceId);
	}

	/**
	 * Decodes the file path in the first row that queryFirstpic returns for the did; if there is
	 * no row or the file can't be decoded, the default header icon is returned instead.
	 */
	public Drawable getFristPic(String did)
	{
		dbUtil.open();

		Cursor cursor = dbUtil.queryFirstpic(did);
		Bitmap fristPic = null;
		// Only the first row is used; the cursor is closed before the database is.
		if (cursor.moveToNext()) {
			fristPic = BitmapFactory.decodeFile(cursor.getString(cursor
					.getColumnIndex("filepath")));
		}
		cursor.close();

		dbUtil.close();

		if (null == fristPic)
		{
			return getResources().getDrawable(R.drawable.new_header_icon);
		}
		else
		{
			return new BitmapDrawable(fristPic);
		}
	}

	/**
	 * On OK, deletes the camera with the given did from the database and leaves through
	 * setBackData with isDismiss set, so the caller receives its position and DID; Cancel only
	 * closes the dialog.
	 */
	private void showDelSureDialog(final String did)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.del_alert);

		builder.setPositiveButton(R.string.str_ok,
				new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

						// 从数据库中删除该摄像机
						Log.i("info", "@@@@@@@@@__did" + strDID);
						dbUtil.open();
						dbUtil.deleteCamera(did);
						dbUtil.close();

						isDismiss = true;

						setBackData();
					}
				});

		builder.setNegativeButton(R.string.str_cancel,
				new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Copies name, user, password and status from the params bean that BridgeService holds for
	 * this did; the bean's fields are read directly, so it must exist for this id.
	 */
	private void getDataFromOther() {
		Intent intent = this.getIntent();

		selectPosition = intent.getIntExtra("selectPosition", 0);
		strDID = intent.getStringExtra("cameraid");

		mCameraParamsBean = BridgeService.getCameraBean(strDID);
		cameraName = mCameraParamsBean.name;
		user = mCameraParamsBean.user;
		pwd = mCameraParamsBean.pwd;
		status = mCameraParamsBean.getStatus();
	}

	private void initData() {
		dbUtil = new DatabaseUtil(this);

		updateSettingListItem();
	}

	/**
	 * Initial info texts shown until the device-info reply arrives; GET_DEV_INFO_REPLY overwrites
	 * them with the device's own values.
	 */
	String model = "IPC201601201815";
	String cpu = "Hi3518E (ARM9@Max. 440MHz)";
	String dsp = "H.264(720P@25fps)+JPEG(720P@3fs)";
	String sensor = "OV9712+(720P@30fps)";
	String wifi = "RTL8188ETV(AP&STA Coexistence)";
	String eth = "RTL8201F(100Mbps)";
	String mobile = "ME3760_V2(4G)";
	/**
	 * datetime and app_ver stay null until the reply sets them, and getDevAttrStr then uses the
	 * phone's clock and the bean's app_ver instead.
	 */
	String datetime = null;
	String osd_tips = "OSD Supported";
	String onvif = "Support 2.4 and Partially 2.6";
	String gb28181 = "0.1";
	String mail = "Ver3.16";
	String ftp = "Ver1.26";
	String storage = "Tatol:128GB Availble:61GB(128GB Supported)";
	String alarm = "Ver6.03";
	String OSver = "iCamera-1.68";
	String Kern = "Linux-3.08";
	String app_ver = null;
	/**
	 * Flipped between 0 and 1 by setNetworkMobileSetting and sent as the "enable" value.
	 */
	private int mNetworkMobile = 0;
	/**
	 * Counts taps on the optimize button; from the sixth tap on, each tap rebuilds the first list.
	 */
	private int mTryTimes = 0;

	/**
	 * Builds a list when it is null or empty; otherwise it only recomputes each row's info from
	 * getDevAttrStr. The build branch never touches the adapters, so initData can call this before
	 * they exist, but the refresh branch needs them. For example, the first call builds both
	 * lists, and the later device-info reply finds them non-empty and rewrites each info in place.
	 */
	private void updateSettingListItem()
	{
		Resources ress = getResources();

		// Rows are added in display order: password, SD card, cloud storage, alarm, audio and
		// time.
		if ((listItems == null)||(listItems.size() == 0)) {
			if (null == listItems)
			{
				listItems = new ArrayList<DeviceAttrBean>();
			}

			// 设置-修改密码
			if (status == 2)
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_password, ress.getString(R.string.user_chg_passwd), getDevAttrStr(DEV_MODIFY_P2P_PWD), DEV_MODIFY_P2P_PWD));

			// 设置-SD卡
			if (status == 2)
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_sd, ress.getString(R.string.setting_sdcard), getDevAttrStr(DEV_SDCard), DEV_SDCard));

			if (status == 2)
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_cloud, ress.getString(R.string.cloud_storage_list), getDevAttrStr(DEV_CLOUD_STORAGE), DEV_CLOUD_STORAGE));

			// 设置-p2p告警设置
			if (status == 2)
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_police, ress.getString(R.string.setting_alarm), getDevAttrStr(DEV_ALARM), DEV_ALARM));

			// 设置- 音频设置
			if (status == 2)
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_audio, ress.getString(R.string.setting_audio), getDevAttrStr(DEV_AUDIO), DEV_AUDIO));

			// 设置- 设备时间设置
			if (status == 2)
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_time, ress.getString(R.string.setting_time), getDevAttrStr(DEV_DATETIME), DEV_DATETIME));
		}
		else
		{
			//第一组列表更新设备属性信息
			for (DeviceAttrBean bean : listItems) {
				// Each row keeps its id, so its info text is recomputed from the current field
				// values.
				bean.info = getDevAttrStr(bean.id);
			}
			mAdapter.notifyDataSetChanged();
		}

		// Second list order: OSD, video encoding, network strategy, ethernet, Wi-Fi, mobile
		// network, reboot, factory reset and version; only the version row uses the constructor
		// without an icon.
		if ((listItems2 == null)||(listItems2.size() == 0)) {
			if (null == listItems2) {
				listItems2 = new ArrayList<DeviceAttrBean>();
			}

			if (status == 2)
				listItems2.add(new DeviceAttrBean(R.drawable.set_icon_osd, ress.getString(R.string.setting_osd), getDevAttrStr(DEV_OSD), DEV_OSD));

			// 设置-音视频编码
			if (status == 2)
				listItems2.add(new DeviceAttrBean(R.drawable.set_icon_encoder, ress.getString(R.string.setting_video_encode), getDevAttrStr(DEV_VIDEO_ENCODE), DEV_VIDEO_ENCODE));

			// 设置-网络策略
			if (status == 2)
				listItems2.add(new DeviceAttrBean(R.drawable.set_icon_network_strategy, ress.getString(R.string.setting_network_strategy), getDevAttrStr(DEV_NETWORK_STRATEGY), DEV_NETWORK_STRATEGY));

			// 设置-以太网设置
			if (status == 2)
				listItems2.add(new DeviceAttrBean(R.drawable.set_icon_ethernet, ress.getString(R.string.setting_ethernet), getDevAttrStr(DEV_NETWORK), DEV_NETWORK));

			// 设置-无线设置
			if (status == 2)
				listItems2.add(new DeviceAttrBean(R.drawable.set_icon_wifi, ress.getString(R.string.setting_wifi), getDevAttrStr(DEV_WIFI), DEV_WIFI));

			// 设置-3g无线上网卡设置
			if (status == 2)
				listItems2.add(new DeviceAttrBean(R.drawable.set_icon_mobile_network, ress.getString(R.string.setting_3g4g), getDevAttrStr(DEV_W3G4G), DEV_W3G4G));

			// 设置-重启
			if (status == 2)
				listItems2.add(new DeviceAttrBean(R.drawable.set_icon_restart, ress.getString(R.string.reboot), getDevAttrStr(DEV_REBOOT), DEV_REBOOT));

			// 设置-还原出厂设置
			if (status == 2)
				listItems2.add(new DeviceAttrBean(R.drawable.set_icon_factory_reset, ress.getString(R.string.restore_copy_factory_settings), getDevAttrStr(DEV_RESOTRE_FACTORY_SETTING), DEV_RESOTRE_FACTORY_SETTING));

			// 设置-软件版本信息
			if (status == 2)
				listItems2.add(new DeviceAttrBean(ress.getString(R.string.setting_version), getDevAttrStr(DEV_UPDATE_SETTING), DEV_UPDATE_SETTING));
		}
		else
		{
			//第二组列表更新设备属性信息
			for (DeviceAttrBean bean : listItems2) {
				bean.info = getDevAttrStr(bean.id);
			}
			mAdapter2.notifyDataSetChanged();
		}
	}

	/**
	 * Maps a row id to its info text, taken from the fields the device-info reply fills in; ids
	 * whose case only breaks, and ids with no case, return the default "unknown".
	 */
	private String getDevAttrStr(int nID) {
		String str = "unknown";

		switch (nID) {
		case DEV_MAIL: {
			str = mail;
			break;
		}
		case DEV_FTP: {
			str = ftp;
			break;
		}
		case DEV_SDCard: {
			str = storage;
			break;
		}
		case DEV_ALARM: {
			str = alarm;
			break;
		}
		case DEV_WIFI: {
			str = wifi;
			break;
		}
		case DEV_NETWORK: {
			str = eth;
			break;
		}

		case DEV_W3G4G: {
			str = mobile;
			break;
		}

		case DEV_USER: {
			str = getResources().getString(R.string.operation_add_device_name)
					+ ":" + mCameraParamsBean.name + "\n"
					+ getResources().getString(R.string.camera_id) + ":"
					+ mCameraParamsBean.did;
			break;
		}

		// Until the reply sets app_ver, the version text comes from the params bean.
		case DEV_UPDATE_SETTING: {
			if (null == app_ver)
				str = mCameraParamsBean.app_ver;
			else
				str = app_ver;			//Dev.AppVer
			break;
		}

		case DEV_KERNEL: {
			str = Kern;				//Dev.Kern
			break;
		}

		case DEV_OS: {
			str = OSver;
			break;
		}

		// Shows the device's time once the reply has set datetime; until then it builds a time
		// from the phone's clock.
		case DEV_DATETIME: {
			if (null == datetime)
			{
				// The default zone's raw offset in milliseconds becomes the number passed to
				// getTimeZoneString. For UTC+8 this is 28800000 / 60000 = 480 minutes, then 480 /
				// 12 = 40. The raw offset leaves daylight saving out.
				long tmms = TimeZone.getDefault().getRawOffset();
				int tmzone = (int)(tmms/60000/12);
				Calendar mcalendar = Calendar.getInstance();
				int year = mcalendar.get(Calendar.YEAR);
				int mon = mcalendar.get(Calendar.MONTH) + 1;
				int day = mcalendar.get(Calendar.DAY_OF_MONTH);

				//强制转12小时制
				int hour = mcalendar.get(Calendar.HOUR);

				int min = mcalendar.get(Calendar.MINUTE);
				int sec = mcalendar.get(Calendar.SECOND);



				// Calendar.HOUR runs from 0 to 11 with no AM/PM marker, and no field is
				// zero-padded, so 15:05:09 shows as 3:5:9.
				str = year + "/" + mon + "/" + day + "  " + hour + ":" + min + ":" + sec
						+ "  " + SettingDateActivity.getTimeZoneString(tmzone);
			}
			else
			{
				str = datetime;
			}
			break;
		}
		case DEV_MODEL: {
			str = model;							//Dev.Model
			break;
		}
		case DEV_CPU: {
			str = cpu;
			break;
		}
		case DEV_DSP: {
			str = dsp;
			break;
		}
		case DEV_SENSOR: {
			str = sensor;
			break;
		}
		case DEV_ONVIF: {
			str = onvif;
			break;
		}
		case DEV_GB28181: {
			str = gb28181;
			break;
		}
		case DEV_OSD: {
	        //  OSD
			str = osd_tips;
			break;
		}
		// These ids get no info text and return "unknown".
		case DEV_LED: {
			break;
		}
		case DEV_REBOOT:
		{
			break;
		}
		case DEV_MODIFY_P2P_PWD:
		{
			break;
		}
		case DEV_RESOTRE_FACTORY_SETTING:
		{
			break;
		}
		case DEV_AUDIO:{
			break;
		}
		case DEV_VIDEO_ENCODE:{
			break;
		}
		case DEV_SUB_DEV:{
			break;
		}
		case DEV_NETWORK_STRATEGY:
		{
			break;
		}
		case DEV_CLOUD_STORAGE:{
			break;
		}
		default: {
			break;
		}
		}

		return str;
	}

	/**
	 * Must run after setContentView. The back and optimize buttons get this activity as their
	 * click listener here; the advanced toggle gets it in onCreate.
	 */
	private void findView() {
		mListView = (ListView) findViewById(R.id.settinglist);
		mListView2 = (ListView) findViewById(R.id.advence_settinglist);
		tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		dev_snapshot_iv = (ImageView) findViewById(R.id.dev_snapshot_iv);
		dev_id_tv = (TextView) findViewById(R.id.dev_id_tv);
		dev_sys_ver_tv =  (TextView) findViewById(R.id.dev_sys_ver_tv);
		dev_name_tv =  (TextView) findViewById(R.id.dev_name_tv);
		dev_sys_ver_tv =  (TextView) findViewById(R.id.dev_sys_ver_tv);

		advance_setting_tv = (TextView) findViewById(R.id.advance_setting_tv);
		advance_setting_lay = findViewById(R.id.advance_setting_lay);

		optimize = (ImageButton) findViewById(R.id.optimize);
		optimize.setOnClickListener(this);
	}

	/**
	 * The button whose taps mTryTimes counts in onClick.
	 */
	private ImageButton optimize;

	/**
	 * The parent's view id tells which list was tapped: position indexes listItems2 for the
	 * advanced list and listItems otherwise, and that row's id chooses the action. Most rows start
	 * another settings screen, passing the camera id as "cameraid" and usually its name as
	 * "camera_name".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		int id;

		if (parent.getId() == R.id.advence_settinglist)
			id = listItems2.get(position).id;
		else
			id = listItems.get(position).id;
		switch (id) {
		case DEV_MAIL: {
			Intent intent = new Intent(SettingActivity.this, SettingMailActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);
			break;
		}

		case DEV_FTP: {
			Intent intent = new Intent(SettingActivity.this, SettingFtpActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);
			break;
		}

		case DEV_SDCard: {
			// Cameras on the old protocol open the same SD card, alarm and OSD screens as the others.
			if (mCameraParamsBean.oldProtocal) {
				Intent intent = new Intent(SettingActivity.this, SettingSDCardActivity.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			} else {
				Intent intent = new Intent(SettingActivity.this, SettingSDCardActivity.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
			break;
		}

		case DEV_ALARM: {
			if (mCameraParamsBean.oldProtocal) {
				Intent intent = new Intent(SettingActivity.this, SettingAlarmActivity.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			} else {
				Intent intent = new Intent(SettingActivity.this,
						SettingAlarmActivity.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
			break;
		}

		case DEV_WIFI: {
			Intent intent = new Intent(SettingActivity.this,
					SettingWifiActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);

			break;
		}

		case DEV_NETWORK: {
			Intent intent = new Intent(SettingActivity.this,
					SettingEthernetActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);

			break;
		}

		case DEV_W3G4G: {
			Intent intent = new Intent(SettingActivity.this,
					SettingMobileNetworkActivity.class);
			intent.putExtra("cameraid", strDID);
			startActivity(intent);

			break;
		}

		// Opens AddDeviceActivity with camera_option 2 and the stored user and password, so the
		// caller's credentials travel with the name and id.
		case DEV_USER: {
			Intent intent = new Intent(SettingActivity.this,
					AddDeviceActivity.class);
			intent.putExtra("camera_option", 2);
			intent.putExtra("camera_name", cameraName);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_user", user);
			intent.putExtra("camera_pwd", pwd);
			startActivity(intent);
			break;
		}

		case DEV_DATETIME: {
			Intent intent = new Intent(SettingActivity.this,
					SettingDateActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);

			break;
		}

		case DEV_UPDATE_SETTING: {
			Intent intent = new Intent(SettingActivity.this,
					FirmwareVersionActivity.class);
			intent.putExtra("camera_name", cameraName);
			intent.putExtra("cameraid", strDID);
			startActivity(intent);
			break;
		}

		// The sensor and LED screens are started for a result; onActivityResult refreshes the row
		// texts when they return result code 1.
		case DEV_SENSOR: {
			Intent intent = new Intent(SettingActivity.this,
					SettingSensorActivity.class);
			intent.putExtra("cameraid", strDID);
			startActivityForResult(intent, RESULT_CODE);
			break;
		}

		case DEV_OSD: {
			if (mCameraParamsBean.oldProtocal) {
				Intent intent = new Intent(SettingActivity.this, SettingOSDActivity.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			} else {
				Intent intent = new Intent(SettingActivity.this, SettingOSDActivity.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
			break;
		}
		case DEV_LED: {
			Intent intent = new Intent(SettingActivity.this,
					SettingLEDActivity.class);
			intent.putExtra("cameraid", strDID);
			startActivityForResult(intent, RESULT_CODE);
			break;
		}

		// The reboot command is only sent after the user confirms, and the toast appears as soon
		// as the call returns, without waiting for any reply.
		case DEV_REBOOT:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.reboot_alert);

			builder.setPositiveButton(R.string.str_ok,
					new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							Cmds.rebootDevice(mServiceStub, strDID);
							Toast.makeText(getApplicationContext(), getString(R.string.rebooting_now), Toast.LENGTH_LONG).show();
						}
					});

			builder.setNegativeButton(R.string.str_cancel,
					new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
			break;
		}

		// In the custom dialog, OK checks in order that the old password equals the stored one,
		// the new one has at least 6 characters and passes SettingUserActivity.isValidPasswd, the
		// confirmation is not empty, and both new entries match. The first check that fails shows
		// a toast and leaves the dialog open.
		case DEV_MODIFY_P2P_PWD:
		{
			final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);

			((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.user_chg_passwd);
			((TextView)lDialog.findViewById(R.id.dialog_message)).setVisibility(View.GONE);

			((EditText)lDialog.findViewById(R.id.old_pwd_et)).setTypeface(Typeface.DEFAULT);
			((EditText)lDialog.findViewById(R.id.new_pwd_et)).setTypeface(Typeface.DEFAULT);
			((EditText)lDialog.findViewById(R.id.new_pwd_confirm_et)).setTypeface(Typeface.DEFAULT);

			// Switches all three fields between visible and hidden password input.
			CheckBox checkbox = (CheckBox)lDialog.findViewById(R.id.dev_show_passwd_cb);

			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						EditText _et = (EditText)lDialog.findViewById(R.id.old_pwd_et);
						_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						_et.setSelection(_et.getText().length());

						_et = (EditText)lDialog.findViewById(R.id.new_pwd_et);
						_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						_et.setSelection(_et.getText().length());

						_et = (EditText)lDialog.findViewById(R.id.new_pwd_confirm_et);
						_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						_et.setSelection(_et.getText().length());

					} else {
						EditText _et = (EditText)lDialog.findViewById(R.id.old_pwd_et);
						_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						// Switching back to password input sets a monospace typeface, so the
						// default one is set again; setSelection puts the cursor back at the end
						// of the text.
						_et.setTypeface(Typeface.DEFAULT);
						_et.setSelection(_et.getText().length());

						_et = (EditText)lDialog.findViewById(R.id.new_pwd_et);
						_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						_et.setTypeface(Typeface.DEFAULT);
						_et.setSelection(_et.getText().length());

						_et = (EditText)lDialog.findViewById(R.id.new_pwd_confirm_et);
						_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						_et.setTypeface(Typeface.DEFAULT);
						_et.setSelection(_et.getText().length());
					}
				}
			});

			((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);

			((Button)lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
					lDialog.dismiss();
				}
			});

			((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View arg0) {
					String oldPwd = ((EditText)lDialog.findViewById(R.id.old_pwd_et)).getText().toString();
					// Compared with the password held in the params bean, without asking the
					// device.
					if (!oldPwd.contentEquals(mCameraParamsBean.getPwd()))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.p2p_status_wrongpwd), Toast.LENGTH_LONG).show();
						return;
					}

					String newPwd = ((EditText)lDialog.findViewById(R.id.new_pwd_et)).getText().toString();
					// For example, "abc12" is refused for its length before isValidPasswd is
					// called.
					if ( (newPwd.length()<6) || (!SettingUserActivity.isValidPasswd(newPwd)) ){
						Toast.makeText(getApplicationContext(), getString(R.string.new_pwd_notice), Toast.LENGTH_LONG).show();
						return;
					}

					String newPwdConfirm = ((EditText)lDialog.findViewById(R.id.new_pwd_confirm_et)).getText().toString();
					if (newPwdConfirm.length()<=0)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_LONG).show();
						return;
					}

					if (!newPwd.contentEquals(newPwdConfirm))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.two_pwd_is_no_the_same), Toast.LENGTH_LONG).show();
						return;
					}

					// The dialog closes as soon as the request is sent; success or failure arrives
					// later as SET_USER_INFO_REPLY.
					changeCameraPassWord(mCameraParamsBean.getPwd(), mCameraParamsBean.name,
							mCameraParamsBean.did, mCameraParamsBean.user, newPwd);
					lDialog.dismiss();
				}
			});

			lDialog.show();
			break;
		}
		// Same confirm-then-send pattern as reboot, using the factory-restore command.
		case DEV_RESOTRE_FACTORY_SETTING:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.return_factory_alert);

			builder.setPositiveButton(R.string.str_ok,
					new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Cmds.restoreDeviceFactorySetting(mServiceStub, strDID);
							Toast.makeText(getApplicationContext(), getString(R.string.restore_factory_settings_rebooting), Toast.LENGTH_LONG).show();
						}
					});

			builder.setNegativeButton(R.string.str_cancel,
					new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
			break;
		}
		case DEV_SUB_DEV:
		{
			break;
		}
		case DEV_AUDIO:
		{
			Intent intent = new Intent(SettingActivity.this, SettingAudioActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);
			break;
		}
		case DEV_VIDEO_ENCODE:
		{
			// 编码设置
			Intent intent = new Intent(SettingActivity.this, SettingImgEncodeActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);
			break;
		}
		case DEV_NETWORK_STRATEGY:
		{
			Intent intent = new Intent(SettingActivity.this,
					SettingNetworkStrategyActivity.class);
			intent.putExtra("camera_name", cameraName);
			intent.putExtra("cameraid", strDID);
			startActivity(intent);

			break;
		}
		case DEV_CLOUD_STORAGE:
		{
			Intent intent = new Intent(SettingActivity.this, SettingCloudActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Sends the change request through Cmds, then on a background thread stores the new password
	 * for the camera through the bridge service. That record is updated without waiting for
	 * SET_USER_INFO_REPLY, which only decides which toast is shown.
	 */
	private void changeCameraPassWord(String oldPwd, final String devname, final String uuid,
									  final String username, final String newpwd)
	{
        mIPCNetUserInfo_st.Op = "Change";
        mIPCNetUserInfo_st.Passwd = newpwd;
        Cmds.setSetUserInfo(mServiceStub, mCameraParamsBean.getDid(), mIPCNetUserInfo_st.toJSONString());

        new Thread(new Runnable() {
            @Override
            public void run() {
                mBridgeService.updataCamera(mCameraParamsBean.getDid(), devname, uuid, username, newpwd);
            }
        }).start();
	}

	private void setNetworkMobileSetting() {
		if (mNetworkMobile == 0)
		{
			mNetworkMobile++;
		}
		else
		{
			mNetworkMobile = 0;
		}


		JSONObject object = new JSONObject();
		try
		{
			JSONObject object2 = new JSONObject();
			object2.put("enable", mNetworkMobile);

            object2.put("type","3g");
			object2.put("ip","0.0.0.0");

			object.put("Net.Mobile", object2);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}


        Cmds.setEnableMobileNetwork(mServiceStub, strDID, object.toString());
	}


    /**
     * One row of either list: name is the label, info the detail text from getDevAttrStr, id one
     * of the DEV_ constants, and icon_res_id a drawable id, or 0 when built without an icon.
     */
    public class DeviceAttrBean {
		public String name;
		public String info;
		public int id;
		public int icon_res_id;

		public DeviceAttrBean(String name, String info, int id) {
			this.name = name;
			this.info = info;
			this.id = id;
			this.icon_res_id = 0;
		}

		public DeviceAttrBean(int icon, String name, String info, int id) {
			this.name = name;
			this.info = info;
			this.id = id;
			this.icon_res_id = icon;
		}
	}

	/**
	 * Attaches the bundle to the result intent, sets result code 200 and finishes; backPosition
	 * and DID are added only after a confirmed delete.
	 */
	public void setBackData() {
		if (isDismiss) {// 如果删除就把界面要刷新的数据返回过去
			resultBundle.putInt("backPosition", selectPosition);
			resultBundle.putString("DID", strDID);

		}
		resultIntent.putExtras(resultBundle);
		setResult(RESULT_CODE, resultIntent);
		Log.i("info", "back\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdOK");
		finish();
	}

	/**
	 * Only the first back-key event is handled, so holding the key does not trigger it again;
	 * returning true stops the default back handling from also running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			resultBundle.putString("temp", temp);
			setBackData();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			resultBundle.putString("temp", temp);
			setBackData();
			break;

		// Toggles the advanced section; its list height is recomputed each time it is shown,
		// because the rows may have changed.
		case R.id.advance_setting_tv:
			if (advance_setting_lay.getVisibility() == View.VISIBLE) {
				advance_setting_lay.setVisibility(View.GONE);
				advance_setting_tv.setText(R.string.advance_setting);
			} else {
				advance_setting_lay.setVisibility(View.VISIBLE);
				setListViewHeight(mListView2);
				advance_setting_tv.setText(R.string.str_shrink_up);
			}
			break;

		// From the sixth tap on, each tap empties and rebuilds the first list. The build branch
		// doesn't notify the adapter, so it is notified here. The second list is not empty, so its
		// rows only get their info refreshed.
		case R.id.optimize:
			mTryTimes ++;
			if (mTryTimes > 5)
			{
				listItems.clear();
				updateSettingListItem();
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hands the stub back through unbindSetNull, pairing the setServiceStub call in onCreate.
		mBridgeService.unbindSetNull(mServiceStub);
	}

	@Override
	protected void onActivityResult(int requestcode, int resultCode, Intent data) {

		super.onActivityResult(requestcode, resultCode, data);
		Log.d(TAG, "requestCode:" + requestcode + " resultCode:" + resultCode);
		// Only a RESULT_CODE request that comes back with result code 1 refreshes the row texts.
		if (requestcode == RESULT_CODE) {
			if (resultCode == 1)
			{
				updateSettingListItem();
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Fixes the list's height to the sum of its rows plus dividers, so it shows every row without
	 * scrolling on its own. Each row is measured with an unspecified size (0, 0). For example, 3
	 * rows of 60 px with 1 px dividers give 60*3 + 1*2 = 182.
	 */
	public void setListViewHeight(ListView list) {

		ListAdapter adapter = list.getAdapter();

		if (adapter == null) {

			return;

		}

		int count = adapter.getCount();

		int totalHeight = 0;

		for (int i = 0; i < count; i++) {

			View temp = adapter.getView(i, null, list);

			temp.measure(0, 0);

			totalHeight += temp.getMeasuredHeight();

		}

		ViewGroup.LayoutParams params = list.getLayoutParams();

		params.height = totalHeight

				+ (list.getDividerHeight() * (adapter.getCount() - 1));

		list.setLayoutParams(params);

	}

	/**
	 * Runs on the main thread; it parses the "json" string and drops the message if parsing fails.
	 */
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle mBundle = msg.getData();
			int eventType = msg.what;
			String result = mBundle.getString("json");
			JSONObject json = null;
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json == null) {
				return;
			}


			switch (eventType)
			{
				// A "ret" of 0 shows the success toast; any other value shows the failure toast.
				case Cmds.SET_USER_INFO_REPLY:
				{
					try
					{
						int res = json.getInt("ret");
						if (res == 0)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.user_set_success), Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.user_set_failed), Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					break;
				}

				// Each required getString or getInt throws when its key is missing, which skips
				// every later field and the list refresh. OSver, Firm, AppVer and SysVer are
				// optional and each is caught on its own.
				case Cmds.GET_DEV_INFO_REPLY:
				{
					try
					{
						JSONObject deviceObj = json.getJSONObject("Dev.Info");
						if (null != deviceObj)
						{
							model = deviceObj.getString("Model");
							// The model is also written to the params bean that BridgeService
							// holds for this camera.
							mCameraParamsBean.mDevModel = model;
							cpu = deviceObj.getString("CPU");
							dsp = deviceObj.getString("DSP");
							sensor = deviceObj.getString("Sensor");

							wifi = deviceObj.getString("Wifi");
							eth = deviceObj.getString("Eth");
							mobile = deviceObj.getString("Mobile");

							JSONObject date = deviceObj.getJSONObject("Date");
							JSONObject time = deviceObj.getJSONObject("Time");

							int timeZone = deviceObj.getInt("TimeZone");

							// The device's date and time are set on a Europe/London calendar and
							// formatted with a default-zone formatter. The formatter's calendar
							// then holds the same instant in the default zone and is read back.
							// For example, 12:00:00 on a January date from the device becomes
							// 20:00:00 on a phone set to UTC+8.
							Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
							int year = date.getInt("Year");
							int Mon = date.getInt("Mon");
							int Day = date.getInt("Day");

							int Hour = time.getInt("Hour");
							int Min = time.getInt("Min");
							int Sec = time.getInt("Sec");

							c.set(year, Mon -1, Day, Hour, Min, Sec);

							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							sdf.setTimeZone(TimeZone.getDefault());
							sdf.format(c.getTime());
							c = sdf.getCalendar();

							datetime = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/"
									+ c.get(Calendar.DAY_OF_MONTH) + "  " + c.get(Calendar.HOUR_OF_DAY)
									+ ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND) + " " + SettingDateActivity.getTimeZoneString(timeZone);

							onvif = deviceObj.getString("Onvif");
							gb28181 = deviceObj.getString("GB28181");

							mail = deviceObj.getString("Mail");
							ftp = deviceObj.getString("FTP");
							storage = deviceObj.getString("Storage");	//SD
							alarm = deviceObj.getString("Alarm");
							try {
								OSver = deviceObj.getString("OSver");
							} catch (JSONException e) {

							}

							Kern = deviceObj.getString("Kern");
							// When both Firm and AppVer are present AppVer wins, because it is
							// read second; in the same way SysVer overrides OSver.
							try {
								app_ver = deviceObj.getString("Firm");
							} catch (JSONException e) {

							}
							try {
								app_ver = deviceObj.getString("AppVer");
							} catch (JSONException e) {

							}
							try {
								OSver = deviceObj.getString("SysVer");
							} catch (JSONException e) {

							}

							// The system-version header is only set here, once the reply has
							// arrived.
							dev_sys_ver_tv.setText(OSver);

							// Rewrites the rows' info texts from the fields just set.
							updateSettingListItem();
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					break;
				}
			}
		}
	};


}
