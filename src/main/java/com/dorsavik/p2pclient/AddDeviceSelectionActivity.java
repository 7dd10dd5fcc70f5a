/*
 * Lets the user add a camera, starting with a timed LAN search that begins as soon as the screen
 * opens. The bridge service reports each found device through setSearchResultData, which fills the
 * list adapter and posts a refresh to updateListHandler. After SEARCH_TIME, updateThread stops the
 * search, closes the spinner and refreshes the list; the dialog's cancel button ends the search
 * early. Tapping a device adds it on a background task, and the other options open add screens
 * with request code 201. isSearching is shared by all these paths so that startSearch asks the
 * bridge for a new search only when none is marked as running.
 */
package com.dorsavik.p2pclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import fenzhi.nativecaller.NativeCaller;

import object.p2pipcam.adapter.SearchListAdapter;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.dialog.LuDialog;

public class AddDeviceSelectionActivity extends BaseActivity
		implements View.OnClickListener, SearchResultHandler {
	private static final String TAG = "AddDevSelectionActivity";
	/**
	 * Delay in milliseconds for postDelayed before updateThread ends the search, so 3000 is three
	 * seconds.
	 */
	private static final int SEARCH_TIME = 3000;
	private boolean isSearched = false;
	private boolean isSearching = false;
	private View add_device_in_network_lay;//局域网列表
	private View add_device_by_scan_lay;//扫一扫添设备
	private View add_device_and_config_wifi_lay;//配置wifi添设备
	private View add_voice_qrcode_config_lay;//语音二维码配置
	private ImageButton back;

	private SearchListAdapter listAdapter = null;
	private ListView dev_listview;
	private ProgressDialog progressdlg = null;
	WifiManager mWifiManager;

	/**
	 * Read once from the service's static instance when the activity object is built;
	 * setSearchResultData checks it for null before use.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device_selection);
		progressdlg = new ProgressDialog(this);
		progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressdlg.setMessage(getString(R.string.searching_tip));
		// The dialog cannot be dismissed with the back key, so its negative button is the only way
		// to end a search before the timer.
		progressdlg.setCancelable(false);
		progressdlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.operation_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new Thread(new Runnable() {
							@Override
							public void run() {
								isSearching = false;
								NativeCaller.StopSearch();
								progressdlg.dismiss();
								// Removing the pending timer keeps the end-of-search refresh and
								// the "no devices" toast from firing after the user has already
								// cancelled.
								updateListHandler
										.removeCallbacks(updateThread);
							}
						}).start();
					}
				});
		listAdapter = new SearchListAdapter(this);
		initView();

		initListener();
		dev_listview.setAdapter(listAdapter);
		startSearch();
		mWifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	private void initListener() {
		back.setOnClickListener(this);
		add_device_in_network_lay.setOnClickListener(this);
		add_device_by_scan_lay.setOnClickListener(this);
		add_device_and_config_wifi_lay.setOnClickListener(this);
		add_voice_qrcode_config_lay.setOnClickListener(this);
		dev_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView,
									int position, long id) {
				SearchListAdapter.SearchDevItem itemContent = listAdapter
						.getItemContent(position);
				// A position with no item does nothing.
				if (itemContent == null)
					return;
				final String strName = itemContent.name;
				final String strDID = itemContent.uuid;
				// A device the bridge already holds only gets a toast; addCamera is not called for
				// it.
				if (BridgeService.mSelf.getCamera(strDID) != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.device_exist),
							Toast.LENGTH_SHORT).show();
				} else {
					new AsyncTask<Void, Void, Integer>() {
						boolean bShowLoading = false;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();

							// The loading dialog is shown only when the bridge's user status is
							// true, and bShowLoading records this so onPostExecute closes only a
							// dialog it opened.
							if (BridgeService.mSelf.getUserStatus()) {
								bShowLoading = true;
								LuDialog.getInstance().showLoading(
										m_context, null);
							}
						}

						@Override
						protected Integer doInBackground(Void... params) {
							// Runs off the UI thread, using "admin" as both user name and
							// password; the returned integer is read as a status code.
							return mBridgeService.addCamera(
									strName, strDID, "admin", "admin");
						}

						@Override
						protected void onPostExecute(Integer result) {
							super.onPostExecute(result);

							if (bShowLoading) {
								LuDialog.getInstance().close();
							}
							// Only 200 counts as success: the new id is returned under "cameraid"
							// with result code 201, the same code onActivityResult passes on.
							if (result == 200) {
								Toast.makeText(
										AddDeviceSelectionActivity.this,
										getResources().getString(
												R.string.add_camera_succeed),
										Toast.LENGTH_LONG).show();

								Intent intent = new Intent();
								intent.putExtra("cameraid", strDID);
								setResult(201, intent);
								finish();
							} else {
								Toast.makeText(
										AddDeviceSelectionActivity.this,
										getResources().getString(
												R.string.add_camera_failed),
										Toast.LENGTH_SHORT).show();

							}
						}

					}.execute();
				}
			}
		});
	}

	private void initView() {
		back = (ImageButton) this.findViewById(R.id.back);
		add_device_in_network_lay = findViewById(R.id.add_device_in_network_lay);
		add_device_by_scan_lay = findViewById(R.id.add_device_by_scan_lay);
		add_device_and_config_wifi_lay = findViewById(R.id.add_device_and_config_wifi_lay);
		add_voice_qrcode_config_lay = findViewById(R.id.add_voice_qrcode_config_lay);
		dev_listview = (ListView) findViewById(R.id.dev_listview);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back:
				this.finish();
				break;
			case R.id.add_device_in_network_lay:
				startSearch();
				break;
			case R.id.add_device_by_scan_lay:
				Intent mintent = new Intent(this, AddDeviceActivity.class);
				mintent.putExtra("camera_option", 5);
				startActivityForResult(mintent, 201);
				break;
			case R.id.add_device_and_config_wifi_lay:
				// Stops a running search before leaving, so the bridge is no longer searching
				// while the next screen is open.
				if (isSearching) {
					isSearching = false;
					mBridgeService.stopSearch();
				}
				Intent intent1 = new Intent(this, ConfigWiFiAndAddDeviceActivity.class);
				// Both Wi-Fi options open the same activity, and the value 1 or 2 picks which
				// setup it runs.
				intent1.putExtra("add_device_action", 1);
				startActivityForResult(intent1,201);
				break;
			case R.id.add_voice_qrcode_config_lay:
				if (isSearching) {
					isSearching = false;
					mBridgeService.stopSearch();
				}
				Intent intent2 = new Intent(this, ConfigWiFiAndAddDeviceActivity.class);
				intent2.putExtra("add_device_action", 2);
				startActivityForResult(intent2,201);
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
		// Result data from any child started with 201 is passed straight to this screen's caller,
		// whatever its result code; a child that returns no data leaves this screen open.
		if (requestCode == 201 && data != null) {
			setResult(201, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		isSearching = false;
		NativeCaller.StopSearch();
		super.onDestroy();
	}

	/**
	 * The list is cleared and redrawn on every call, even while a search is already running. The
	 * isSearching flag keeps the bridge from being asked to start a second search; the search
	 * ends after SEARCH_TIME, or when its dialog is cancelled.
	 */
	private void startSearch() {
		listAdapter.ClearAll();
		listAdapter.notifyDataSetChanged();
		if (!isSearching) {
			isSearching = true;
			mBridgeService.startSearch(this);
			progressdlg.show();
			updateListHandler.postDelayed(updateThread, SEARCH_TIME);
		}
	}

	@Override
	public void setSearchResultData(int CameraCount, String strName,
			String strIP, String strMac, String strDeviceID, int port, int nType) {
		Log.d(TAG, "SearchResult:" + strDeviceID + " dev:" + nType);
		// Whether the bridge already holds this id is passed to the adapter along with the device.
		boolean exists = mBridgeService != null
				&& mBridgeService.getCamera(strDeviceID) != null;
		boolean isAdd = listAdapter.AddCamera(strName, strIP, strDeviceID,
				nType, exists);
		// When the adapter reports that nothing was added, no refresh is posted.
		if (isAdd == false) {
			return;
		}
		// The refresh goes through the handler so that notifyDataSetChanged runs on the thread
		// where the handler was created.
		Message message = updateListHandler.obtainMessage();
		message.what = 1;
		updateListHandler.sendMessage(message);

	}

	Runnable updateThread = new Runnable() {
		public void run() {
			isSearching = false;
			NativeCaller.StopSearch();
			progressdlg.dismiss();
			Message message = updateListHandler.obtainMessage();
			message.what = 1;
			updateListHandler.sendMessage(message);
		}
	};

	Handler updateListHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Type 1 is the only message handled; it comes both from new results and from the
			// end-of-search timer.
			if (msg.what == 1) {
				listAdapter.notifyDataSetChanged();
				// A refresh that finds the list empty, which in practice happens when the timer
				// ends a search that found nothing, shows the no-result toast.
				if (listAdapter.getCount() <= 0) {
					Toast.makeText(
							AddDeviceSelectionActivity.this,
							getResources().getString(R.string.add_search_no),
							Toast.LENGTH_LONG).show();
					isSearched = false;
				}
			}
		}
	};
}
