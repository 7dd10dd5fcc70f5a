/*
 * onCreate opens the report listener before the first send, then the handler drives a one-second
 * loop. Each tick builds the command, broadcasts it on a short-lived thread and advances the
 * progress bar. The listener thread parses each datagram and, on an IpOk status, posts the device
 * id back to the handler. The handler then stops the loop and adds the camera on a background
 * task, which finishes the screen with the result. onDestroy clears the pending loop message and
 * closes the listening socket, which ends the listener thread.
 */
package com.dorsavik.p2pclient;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Gives the Wi-Fi name and password (extras wifi_ssid, wifi_pwd) to a camera in set-up mode and adds
 * the camera that then reports itself from that network, through the UDP exchange of
 * ConfigWiFiAndAddDeviceActivity: the 'D','H' set-Wi-Fi command to port 8600 once a second, and the
 * camera's {"SmLinkReport":{"Status":"IpOk","DID":..}} on port 8601 (its DeviceBroadCastUdp).
 * Returns 201 with the camera's id under "cameraid"; gives up after CONFIG_SECONDS.
 */
public class SmartLinkAndVoiceWiFiConfigActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SmartLinkConfig";
	private static final int SEND_SSID_PWD = 1;
	private static final int DEV_REPORTED = 2;
	private static final int CONFIG_SECONDS = 100;
	private static final int DEFAULT_PORT = 8600;
	private static final int REPORT_PORT = 8601;
	private static final int SET_CONFIG_WIFI_CMD = 0x0111;

	private ImageButton back;
	private TextView smartlink_notice_tv;
	private ProgressBar smartlink_progress;
	private String wifi_ssid = "";
	private String wifi_pwd = "";
	private DatagramSocket reportSocket;
	private boolean hasAddDevice = false;

	private BridgeService mBridgeService = BridgeService.mSelf;

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views; the listener thread reaches the UI only through this handler.
	 */
	private Handler configHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SEND_SSID_PWD:
					// Checked before each send, so sends happen at progress 0 to 99, a hundred in
					// all, and the next tick finishes with the timeout toast.
					if (smartlink_progress.getProgress() >= CONFIG_SECONDS) {
						showToast(R.string.smartlink_config_timeout);
						finish();
						break;
					}
					sendSsidPwd();
					smartlink_progress.incrementProgressBy(1);
					configHandler.sendEmptyMessageDelayed(SEND_SSID_PWD, 1000);
					break;
				case DEV_REPORTED:
					// Stops the resend loop once a camera has reported.
					configHandler.removeMessages(SEND_SSID_PWD);
					addReportedCamera((String) msg.obj);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartlink_config);
		Intent intent = getIntent();
		wifi_ssid = intent.getStringExtra("wifi_ssid");
		wifi_pwd = intent.getStringExtra("wifi_pwd");
		back = (ImageButton) findViewById(R.id.back);
		smartlink_notice_tv = (TextView) findViewById(R.id.smartlink_notice_tv);
		smartlink_progress = (ProgressBar) findViewById(R.id.smartlink_progress);
		((TextView) findViewById(R.id.smartlink_title_tv)).setText(
				intent.getIntExtra("add_device_action", R.string.config_wifi_and_add_device));
		smartlink_notice_tv.setText(getString(R.string.smartlink_sending, wifi_ssid));
		smartlink_progress.setMax(CONFIG_SECONDS);
		back.setOnClickListener(this);

		// Bound before the first send so that a quick reply is not missed; if binding fails, only
		// the timeout ends the screen.
		listenForReport();
		configHandler.sendEmptyMessage(SEND_SSID_PWD);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	/** The set-Wi-Fi command: 'D','H', 0x0111, SSID (64 bytes), password (64 bytes). */
	private void sendSsidPwd() {
		final byte[] data = new byte[4 + 64 + 64];
		data[0] = 'D';
		data[1] = 'H';
		// The command number goes low byte first: 0x0111 becomes 0x11 then 0x01.
		data[2] = (byte) (SET_CONFIG_WIFI_CMD & 0x0ff);
		data[3] = (byte) ((SET_CONFIG_WIFI_CMD >> 8) & 0x0ff);
		byte[] ssidbuf = wifi_ssid.getBytes();
		// Each field is cut at 64 bytes and padded with the new array's zeros; a 10-byte SSID
		// fills bytes 4 to 13 and leaves 14 to 67 zero, and the password starts at 68.
		System.arraycopy(ssidbuf, 0, data, 4, Math.min(ssidbuf.length, 64));
		byte[] pwdbuf = wifi_pwd.getBytes();
		System.arraycopy(pwdbuf, 0, data, 68, Math.min(pwdbuf.length, 64));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A new broadcast socket for each send, closed afterwards, so the loop leaves
					// none open; a failure is only logged, and the next tick sends again.
					DatagramSocket socket = new DatagramSocket();
					socket.setBroadcast(true);
					socket.send(new DatagramPacket(data, data.length,
							ConfigWiFiAndAddDeviceActivity.setupAddress(), DEFAULT_PORT));
					socket.close();
				} catch (Exception e) {
					Log.e(TAG, "send: " + e);
				}
			}
		}).start();
	}

	/** Waits on port 8601 for the camera's report that it is on the network. */
	private void listenForReport() {
		try {
			reportSocket = new DatagramSocket(REPORT_PORT);
		} catch (SocketException e) {
			Log.e(TAG, "listen: " + e);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
				// Closing the socket from onDestroy makes receive throw; the error is logged, and
				// this check then ends the loop.
				while (!reportSocket.isClosed()) {
					try {
						reportSocket.receive(dp);
						JSONObject report = new JSONObject(new String(buffer, 0, dp.getLength()))
								.getJSONObject("SmLinkReport");
						// Any other status, or a datagram that is not this JSON, is skipped and
						// the wait goes on.
						if (report.getString("Status").contentEquals("IpOk")) {
							configHandler.sendMessage(configHandler.obtainMessage(DEV_REPORTED, report.getString("DID")));
							break;
						}
					} catch (Exception e) {
						Log.e(TAG, "report: " + e);
					}
				}
				reportSocket.close();
			}
		}).start();
	}

	/** Adds the camera unless the list has it (named as ConfigWiFiAndAddDeviceActivity names it), then returns its id. */
	private void addReportedCamera(final String did) {
		// Keeps a second report from starting a second add.
		if (hasAddDevice) {
			return;
		}
		hasAddDevice = true;
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// A camera already in the list counts as success, the same as a 200 from
				// addCamera.
				if (mBridgeService.getCamera(did) != null) {
					return 200;
				}
				// The name is "IPC_" plus the id without its first five characters: id ABCDE123456
				// gives IPC_123456.
				return mBridgeService.addCamera("IPC_" + did.substring(5), did, "admin", "admin");
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 200) {
					showToast(R.string.add_camera_succeed);
					Intent intent = new Intent();
					intent.putExtra("cameraid", did);
					// A result is set only on success; on failure the screen finishes with no
					// result.
					setResult(201, intent);
				} else {
					showToast(R.string.add_camera_failed);
				}
				finish();
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		// Without this, a pending tick could send again after the screen is gone.
		configHandler.removeMessages(SEND_SSID_PWD);
		if (reportSocket != null) {
			reportSocket.close();
		}
		super.onDestroy();
	}
}
