/*
 * Runs the phone side of putting a camera onto a home Wi-Fi network, then returns the camera's id
 * to the caller as result 201 with a "cameraid" extra. The SSID field is filled from the phone's
 * current connection, both 300 ms after onCreate and onResume and whenever the connectivity
 * receiver sees Wi-Fi come up. In mode 3 (the user came back from Wi-Fi settings),
 * startConfigInLan starts the BroadCastUdp receiver thread and a once-a-second timeoutHandler
 * chain that broadcasts the SSID and password on UDP port 8600. The first reply carrying "pwd" and
 * "uuid" switches the chain to CONFIG_SEARCH_DEV, which adds the camera to BridgeService, polls it
 * and raises the progress bar until a success dialog or a timeout at 100. The receiver thread
 * writes mRecvUUID, mOperation and mAddDeviceMode, and the main-thread handler reads them.
 */
package com.dorsavik.p2pclient;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.WiFiConnector;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigWiFiAndAddDeviceActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ConfigWiFi";
	private String debugStr = "";
	WiFiConnector mWiFiConnector;
	/**
	 * Codes for timeoutHandler messages; the handler also takes the bare codes 4 and 6, and the
	 * cleanup paths remove 0 and 5 as well.
	 */
	private static final int CONFIG_SEND_SSID_PWD_IN_AP = 1;
	private static final int CONFIG_SEARCH_DEV = 2;
	private static final int CONFIG_DEV_CONNECTED_TO_WIFI = 3;
	
	private CheckBox wifi_pwd_show_chb;
	private EditText wifi_ssid_et,wifi_pwd_et;
	private Button back,start_config,start_config1;
	private LinearLayout ll_wifi_ssid;
	private TextView tv_config_notice;
	private WifiManager mWifiManager;
	private CameraParamsBean cameraParamsBean;
	
	private ScanResult mPreviousScanResult;
	private String configTargetWiFi = "";
	private int mProgress = 0;
	
	private BroadCastUdp mBroadCastUdp;
	
	/**
	 * mOperation moves between NONE, ENABLE_WIFI and PEER_RECV_CONNECT_DATA. CONFIG_SEARCH_DEV
	 * only advances in PEER_RECV_CONNECT_DATA, and the connectivity receiver only refills the SSID
	 * field in NONE or ENABLE_WIFI.
	 */
	private final int CONFIG_OPERATE_NONE = 0;
	private final int CONFIG_OPERATE_ENABLE_WIFI = 1;
	private final int CONFIG_OPERATE_CONNECT_TARGET_WIFI = 2;
	private final int CONFIG_OPERATE_SEND_CONNECT_DATA = 3;
	private final int CONFIG_OPERATE_PEER_RECV_CONNECT_DATA = 4;
	private final int CONFIG_OPERATE_PEER_CONNECT_TO_TARGET_NETWORK = 5;
	
	private int mOperation = CONFIG_OPERATE_NONE;
	private BridgeService mBridgeService;
	private MyBroadCast mMyReceiver;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Starts as the intent's "add_device_action" extra (-1 if absent). Mode 2 routes to the
	 * smart-link screen; showAPConfigDialog sets 3 so onResume starts the LAN setup; the receiver
	 * sets 4 on the first reply, which keeps CONFIG_SEARCH_DEV repeating, and 5 on the final
	 * report, which stops it.
	 */
	private int mAddDeviceMode = -1;

	/**
	 * Posted 300 ms after onCreate and after each onResume, on the main thread, to put the
	 * currently connected network's name into the SSID field.
	 */
	Handler permittionRequestHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			mWifiManager = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			// With Wi-Fi off, only the toast is shown and the SSID field keeps whatever it held.
			if (!mWifiManager.isWifiEnabled()) {
				Toast.makeText(ConfigWiFiAndAddDeviceActivity.this, R.string.no_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(mWifiManager==null)
			{
				Log.e(TAG, "mWifiManager is null");
				return;
			}
			
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			if(wifiInfo == null)
			{
				Log.e(TAG, "mWifiManager.getConnectionInfo() failed!");
				return;
			}
			String ssid = wifiInfo.getSSID();
			int  networkId = wifiInfo.getNetworkId();
			List<WifiConfiguration> wificonfigurations = mWifiManager.getConfiguredNetworks();
			// The name from the saved configuration with the same network id replaces the name the
			// connection reports.
			for (WifiConfiguration wifiConfiguration : wificonfigurations) {
				  if (wifiConfiguration.networkId == networkId) {
				   ssid = wifiConfiguration.SSID;
				   break;
				  }
			}
			Log.d(TAG, "ssid:"+ssid);
			if(ssid == null)
				return;
			else
			{
				// Saved names come wrapped in double quotes, so the first and last characters are
				// dropped: "\"Home\"" (length 6) becomes subSequence(1, 5), which is "Home".
				if(ssid.charAt(0) == '\"')
				{
					wifi_ssid_et.setText(ssid.subSequence(1, ssid.length()-1));
					return;
				}
				else
				{
					wifi_ssid_et.setText(ssid);
					return;
				}
			}
		}		
	};


	/**
	 * mTryTimes counts SSID broadcasts, and mTick counts every timeoutHandler message.
	 */
	private int mTryTimes = 0;
	private String mTargetApName = "";
	private int mTick = 0;
	private long mPreTime = 0;
	/**
	 * Copied from the fields when start_config1 is pressed or the AP dialog runs; startConfigInLan
	 * does nothing while wifi_ssid is empty.
	 */
	private String wifi_psw = "";
	private String wifi_ssid = "";
	/* Timeout Handler */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Checked on every message: once the bar is at its maximum of 100, the dialog is
			// closed with a timeout toast.
			if(progressDialog!=null){
			if (progressDialog.getProgress() >= progressDialog.getMax()){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
					showToast(R.string.smartlink_config_timeout);
				}
				}
			}
			mTick++;

			switch(msg.what)
			{
			case CONFIG_SEND_SSID_PWD_IN_AP: {
				// Each tick broadcasts the SSID and password only while some network is connected,
				// and then reschedules itself one second later. The chain ends only when the
				// receiver gets the first reply or a cleanup path removes the message.
				if (mNetworkConnected){
					mBroadCastUdp.searchDevice(wifi_ssid, wifi_psw);
				}
				timeoutHandler.sendEmptyMessageDelayed(CONFIG_SEND_SSID_PWD_IN_AP, 1000);
				
				mTryTimes++;
				// The progress rises by 5 per tick from the 5 set in startConfigInLan and is held
				// at 30: 10, 15, 20, 25, 30, 30, and so on.
				mProgress += 5;
				if (mProgress > 30){
					mProgress = 30;
				}
				break;
			}
			case CONFIG_SEARCH_DEV:
				// Acts only after the receiver has stored a "pwd" reply; otherwise the message is
				// dropped without being rescheduled.
				if(mOperation == CONFIG_OPERATE_PEER_RECV_CONNECT_DATA){		
					// The test comes before this tick's increment. From 30 the values seen here
					// are 30, 34, ..., 66, so the camera is first added on the tenth tick. Its
					// name is "IPC_" plus the uuid from index 5, e.g. uuid "ABCDE12345" gives
					// "IPC_12345".
					if (mProgress > 65 && mRecvUUID != null)
					{
						if(mBridgeService.getCamera(mRecvUUID) == null)
						{	
							String name = "IPC_"+mRecvUUID.substring(5);
							mBridgeService.addCamera(name, mRecvUUID,"admin", "admin");
						}
					}
					// Steps of 4 take the bar from 30 to 70 in ten ticks, then steps of 1 take it
					// to 100 in thirty more, about forty seconds at one tick per second.
					if (mProgress >= 70){
						mProgress+=1;
					}
					else{
						mProgress+=4;
					}
					
					/* time out */
					if (mProgress >= 100){
						timeoutNotice();
						return;
					}
					progressDialog.setProgress(mProgress);
					
					if (mNetworkConnected){
						mBroadCastUdp.getConfigDevice();
					}
									
					Log.w(TAG, "CONFIG_SEARCH_DEV mTryTimes:"+mTryTimes+" mAddDeviceMode:"+mAddDeviceMode);
					// Only mode 4 keeps polling; the final report sets mode 5, and the chain then
					// stops after this tick.
					if(mAddDeviceMode==4){
						Message msg2 = new Message();
						msg2.what = CONFIG_SEARCH_DEV;
						timeoutHandler.sendMessageDelayed(msg2, 1000);
					}
				
					CameraParamsBean camera = null;
					if (mRecvUUID != null){
						camera = mBridgeService.getCamera(mRecvUUID);
					}
					// Success is decided by the status BridgeService holds for the added camera;
					// OK returns mRecvUUID through configDevWifiSuccess.
					if(camera!=null && camera.getStatus()==2){
						if(progressDialog!=null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						
						final Dialog lDialog = new Dialog(ConfigWiFiAndAddDeviceActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
						lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						lDialog.setContentView(R.layout.r_okdialogview);
						((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
						((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.str_add_dev_success);
						((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
						((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								configDevWifiSuccess(mRecvUUID);
								lDialog.dismiss();
							}
						});
						lDialog.show();
					}
				}
				break;
			case CONFIG_DEV_CONNECTED_TO_WIFI: {
				Log.d(TAG, "CONFIG_DEV_CONNECTED_TO_WIFI");
				// Posted by the receiver one second after a report whose wifiStatus is not 10. The
				// sender is stopped and dropped, so later code sees mBroadCastUdp as null.
				String uuid = (String)msg.obj;

				if(mBroadCastUdp!=null){
					mBroadCastUdp.mStarting = false;
					mBroadCastUdp.closesocket();
					mBroadCastUdp = null;
				}
				
				if(progressDialog!=null){
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}
				final Dialog lDialog = new Dialog(ConfigWiFiAndAddDeviceActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
				lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				lDialog.setContentView(R.layout.r_okdialogview);
				((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
				((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.str_add_dev_success);
				((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
				((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Returns mRecvUUID, the uuid of the first reply, not the uuid carried in
						// msg.obj.
						configDevWifiSuccess(mRecvUUID);
						lDialog.dismiss();
					}
				});
				lDialog.show();
				break;
			}
			case 4: {
				// listen for the device's smart link report
				mBroadcastReciever = new DeviceBroadCastUdp();
				mBroadcastReciever.start();
				// After this the listener on port 8601 waits for the report, while message 6 moves
				// the bar forward every 5 seconds.
				timeoutHandler.sendEmptyMessageDelayed(6, 5000);
				break;
			}
			case 6: {
				// progress tick while waiting for the device report
				progressDialog.incrementProgressBy(1);
				timeoutHandler.sendEmptyMessageDelayed(6, 5000);
				if (progressDialog.getProgress() >= 100) {
					showToast(R.string.smartlink_config_timeout);
					finish();
				}
				break;
			}
			default:
				break;
			}
		}
	};


	/** Where the set-up commands go: the broadcast address, or the host the system property p2p.setup.address names. */
	static InetAddress setupAddress() throws UnknownHostException {
		// The property is read on every call, so each send goes to the address set at that moment.
		return InetAddress.getByName(System.getProperty("p2p.setup.address", "255.255.255.255"));
	}

	DeviceBroadCastUdp mBroadcastReciever;
	/**
	 * Starts true so broadcasts can go out before the first connectivity broadcast arrives;
	 * MyBroadCast keeps it current after that.
	 */
	private boolean mNetworkConnected = true;
	private boolean hasAdddevice = false;
	/**
	 * Set by the receiver thread from the first reply, and read by the main-thread handler and the
	 * getConfigDevice sender threads.
	 */
	private String mRecvUUID = null;

	int devType;
	int wifiStatus;
	/**
	 * Shares one socket bound to port 8600: run() receives replies on it, and searchDevice and
	 * getConfigDevice each start a one-shot thread that sends on it. Each packet starts with 'D',
	 * 'H' and the command's two bytes, low byte first.
	 */
	public class BroadCastUdp extends Thread
	{
		private DatagramSocket udpSocket;
		
		private int DEFAULT_PORT = 8600;	
		
		private final int MAX_DATA_PACKET_LENGTH = 1024; 
		private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
		/**
		 * The receive loop runs while this is true; it is volatile because the main thread clears
		 * it while run() loops.
		 */
		public volatile boolean mStarting = false; 
		
		private final int SET_CONFIG_WIFI_CMD = 0x0111;//设置wifi的命令
		private final int SET_CONFIG_WIFI_CMD_RESP = 0x0811;//设置wifi的应答
		private final int GET_CONFIG_DEVICE_INFO_CMD = 0x0112;//获取配置设备信息的命令
		private final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x0812;//获取配置设备信息的应答
		private final int START_CODE = 0x4844;//'DH'
		
		public void searchDevice(final String ssid, final String pwd)
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// 132 bytes in total: 4 header bytes, then the SSID at offset 4 and the
					// password at offset 68, each in a 64-byte zero-padded slot.
					// SET_CONFIG_WIFI_CMD gives header bytes 0x11 then 0x01.
					int len = 4 + 64 + 64;
					byte[] searchData = new byte[len];
					int index = 0;
					for(int i=0; i<searchData.length; i++)
					{
						searchData[i] = 00;
					}
			        searchData[index++] = 'D';
			        searchData[index++] = 'H';
			        searchData[index++] = (byte) (SET_CONFIG_WIFI_CMD&0x0ff);
			        searchData[index++] = (byte) ((SET_CONFIG_WIFI_CMD>>8)&0x0ff);
					
			        // Uses getBytes() with the platform default charset; the byte count, not the
			        // character count, must fit the 64-byte slot.
			        byte[] ssidbuf = ssid.getBytes();
			        System.arraycopy(ssidbuf, 0, searchData, index, ssidbuf.length);
			        index += 64;
			        byte[] pwdbuf = pwd.getBytes();
			        System.arraycopy(pwdbuf, 0, searchData, index, pwdbuf.length);
					try
					{
						// the receiver and the senders share one socket: the first to need it makes it
						synchronized (BroadCastUdp.this) {
							if(udpSocket== null)
							{
								// Broadcast is enabled here because the default target is
								// 255.255.255.255.
								udpSocket = new DatagramSocket(DEFAULT_PORT);
								udpSocket.setBroadcast(true);
							}
						}
						
						DatagramPacket dp = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
						dp.setAddress(setupAddress());
						// setData swaps in the command bytes, so sending never writes to the
						// buffer that run() receives into.
						dp.setData(searchData);
						dp.setLength(searchData.length);
						dp.setPort(DEFAULT_PORT);
						
						// Any failure is swallowed, so a lost send just waits for the next
						// one-second tick.
						udpSocket.send(dp);
						
						Log.e("udpSocket", "udpSocket.send(searchData)++"+searchData.toString());
					} catch (Exception e) {
					}
				}
			}).start();
			
		}
		
		public void getConfigDevice()
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// With no uuid yet, or one shorter than 5 characters, nothing is sent.
					if (mRecvUUID==null){
						return;
					}
					if(mRecvUUID.length() < 5)
						return;
					// 4 header bytes (0x12 then 0x01) followed by up to 32 uuid bytes, zero
					// padded.
					int len = 36;
					byte[] searchData = new byte[len];
					int index = 0;
					for(int i=0; i<searchData.length; i++)
					{
						searchData[i] = 00;
					}
			        searchData[index++] = 'D';
			        searchData[index++] = 'H';
			        searchData[index++] = (byte) (GET_CONFIG_DEVICE_INFO_CMD&0x0ff);
			        searchData[index++] = (byte) ((GET_CONFIG_DEVICE_INFO_CMD>>8)&0x0ff);
					
			        byte[] uuidbuf = mRecvUUID.getBytes();
			        System.arraycopy(uuidbuf, 0, searchData, index, uuidbuf.length);
			
					try
					{
						synchronized (BroadCastUdp.this) {
							if(udpSocket== null)
							{
								udpSocket = new DatagramSocket(DEFAULT_PORT);
								udpSocket.setBroadcast(true);
							}
						}
						
						DatagramPacket dp = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
						dp.setAddress(setupAddress());
						dp.setData(searchData);
						dp.setLength(searchData.length);
						dp.setPort(DEFAULT_PORT);
						
						udpSocket.send(dp);
					} catch (Exception e) {
					}
				}
			}).start();
			
		}

		/**
		 * Clearing the flag before closing matters: the close makes a blocked receive throw, and
		 * the loop's continue then sees the flag false and exits. udpSocket is not nulled here;
		 * run() does that on its way out.
		 */
		public void closesocket()
		{
			mStarting = false;
			if(udpSocket!=null){
				udpSocket.close();
			}
		}
		
		@Override
		public void run() 
		{
			DatagramPacket dp;
			try
			{
				// Locked on the same object as the senders, so only one socket is ever bound to
				// port 8600.
				synchronized (this) {
					if(udpSocket == null)
					{
						udpSocket = new DatagramSocket(DEFAULT_PORT);
					}
				}
				
				dp = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
			}
			catch(Exception e)
			{
				// If binding fails, the thread ends at once. startConfigInLan replaces a
				// TERMINATED thread instead of starting it again.
				mStarting = false;
				return;
			}
				
			mStarting = true;
			int tryTimes = 0;
			while (mStarting)
			{
				tryTimes++;
				try
				{
					udpSocket.receive(dp);
				}catch(Exception e)
				{
					continue;
				}
				
				if (0 == dp.getLength())
				   continue;
				
				// The JSON is read from the whole 1024-byte buffer past the first 8 bytes, not
				// just from dp.getLength() bytes, and decoded as UTF-8.
				byte[] tmpBuffer = new byte[buffer.length-8];
				System.arraycopy(buffer, 8, tmpBuffer, 0, tmpBuffer.length);
				String json;
				try {
					json = new String(tmpBuffer, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					continue;
				}
				Log.e(TAG, "Recv json:"+json);
				//过滤本地IP
				if(isLocalIP(dp.getAddress().getHostAddress()))
					continue;
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if(jsonObject == null) continue;
				// A reply with "pwd" is the first reply. It stores the uuid, stops the SSID
				// broadcasts and starts the search chain one second later; mode 4 then keeps that
				// chain going.
				try {
					jsonObject.getString("pwd");
					//server
					mRecvUUID = jsonObject.getString("uuid");
	                mOperation = CONFIG_OPERATE_PEER_RECV_CONNECT_DATA;	
	                timeoutHandler.removeMessages(CONFIG_SEND_SSID_PWD_IN_AP);	                
	                // one search chain, however many of the repeated broadcasts the device answers
	                timeoutHandler.removeMessages(CONFIG_SEARCH_DEV);
	                timeoutHandler.sendEmptyMessageDelayed(CONFIG_SEARCH_DEV, 1000);
	                mAddDeviceMode = 4;
				} catch (JSONException e1) {
					e1.printStackTrace();
					//smartlink
					try{
						
						String uuid = jsonObject.getString("uuid");
						devType = jsonObject.getInt("type");
						wifiStatus = jsonObject.getInt("wifiStatus");
						// If no first reply came, mRecvUUID is null and contentEquals throws,
						// which also lands in the catch below.
						if(!uuid.contentEquals(mRecvUUID))
						{
							Log.e(TAG, "Recv different uuid in config progress!!!");
						}
						Log.e(TAG, "wifiStatus:--------->"+wifiStatus+" tryTimes:"+tryTimes);
						if(wifiStatus==10)//dev still in ap mode
						{
							Log.e(TAG, "Dev still in AP mode!");
							continue;
						}
						// Mode 5 stops CONFIG_SEARCH_DEV from rescheduling itself.
						mAddDeviceMode = 5;
						
						if(uuid!=null && !uuid.equals(""))
						{
							timeoutHandler.removeMessages(CONFIG_SEARCH_DEV);
							Message msg = new Message();
							msg.what = CONFIG_DEV_CONNECTED_TO_WIFI;
							msg.obj = uuid;
							timeoutHandler.sendMessageDelayed(msg, 1000);
						}
						else
						{
							Log.e(TAG, "protocol invalid!-->"+json);
						}
						// Returning here skips the cleanup after the loop, so the progress dialog
						// is left to CONFIG_DEV_CONNECTED_TO_WIFI and the field keeps a closed
						// socket.
						if(!udpSocket.isClosed())
							udpSocket.close();
						return;
					}
					catch(Exception e2)
					{
                		// Any reply that fails both parses goes back to searching: one
                		// CONFIG_SEARCH_DEV is posted at once, and it repeats only if mode 4 is
                		// set.
                		mOperation = CONFIG_OPERATE_PEER_RECV_CONNECT_DATA;
                		timeoutHandler.sendEmptyMessage(CONFIG_SEARCH_DEV);
                		e2.printStackTrace();
					}
				}
			}
			
			// Reached only when mStarting goes false, through closesocket or onDestroy. The UI
			// runnable clears every pending chain, closes the bar, sets ENABLE_WIFI so the
			// connectivity receiver can refill the SSID and turn the button back on, and disables
			// start_config until then.
			Log.e(TAG, "------------mStarting:"+mStarting+" tryTimes:"+tryTimes);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					timeoutHandler.removeMessages(0);
					timeoutHandler.removeMessages(CONFIG_SEND_SSID_PWD_IN_AP);
					timeoutHandler.removeMessages(CONFIG_SEARCH_DEV);
					timeoutHandler.removeMessages(CONFIG_DEV_CONNECTED_TO_WIFI);
					timeoutHandler.removeMessages(4);
					timeoutHandler.removeMessages(5);
					progressDialog.dismiss();
					mOperation = CONFIG_OPERATE_ENABLE_WIFI;						
					start_config.setClickable(false);
					timeoutHandler.sendEmptyMessage(5);				
				}
			});		

			// The socket is nulled so a later sender on this object would bind port 8600 again.
			mStarting = false;
			if(!udpSocket.isClosed())
				udpSocket.close();
			udpSocket = null;
		}
		
	}
	
    /**
     * Registered in onCreate for CONNECTIVITY_ACTION and unregistered in onDestroy.
     */
    private class MyBroadCast extends BroadcastReceiver { //wifi状态改变的监听
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            	ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo activeNetInfo = connectivityManager == null ? null
        				: connectivityManager.getActiveNetworkInfo();
        		// Any connected network, Wi-Fi or not, allows sending; no active network blocks
        		// the SSID broadcasts and the device polls.
        		if (activeNetInfo != null && activeNetInfo.isConnected()) 
        		{
        			String typeName = activeNetInfo.getTypeName();
        			//判断是否wifi连接
        			if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)//wifi
        			{
        				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        				
        				// Once a reply has moved mOperation on, network changes no longer
        				// overwrite the SSID field or re-enable the button.
        				if(mOperation == CONFIG_OPERATE_ENABLE_WIFI  || mOperation==CONFIG_OPERATE_NONE)
        				{
        					//enable配置按钮
        					start_config.setClickable(true);
    						String ssid = wifiInfo.getSSID();
    						int  networkId = wifiInfo.getNetworkId();
    						List<WifiConfiguration> wificonfigurations = mWifiManager.getConfiguredNetworks();
    						for (WifiConfiguration wifiConfiguration : wificonfigurations) {
    							  if (wifiConfiguration.networkId == networkId) {
    							   ssid = wifiConfiguration.SSID;
    							   break;
    							  }
    						}
    						if(ssid != null)
							{
    							// Same quote stripping as in permittionRequestHandler.
    							if(ssid.charAt(0) == '\"')
    							{
    								ssid = ssid.subSequence(1, ssid.length()-1).toString();	
    							}	
								wifi_ssid_et.setText(ssid);
							}
                		}
        			} 
        			
            		mNetworkConnected = true;
            	}
        		else
        		{	  
        			mNetworkConnected = false;
        		}
        	}
    	  	
        }
    }
	
	/**
	 * 收集本机非回环ip地址到iplist
	 */
	private ArrayList<String> iplist = new ArrayList<String>();
	/**
	 * Appends every non-loopback address to iplist on each call and returns null; a
	 * SocketException leaves the list as filled so far.
	 */
	private String getLocalIPAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						iplist.add(inetAddress.getHostAddress().toString());
					}
				}
			}
		} catch (SocketException ex) {

		}

		return null;    
	}
	/**
	 * Walks the interfaces again on each call instead of reading iplist, and compares the exact
	 * address text. A SocketException makes the answer false.
	 */
	private boolean isLocalIP(String ip)
	{      

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if(inetAddress.getHostAddress().toString().contentEquals(ip))
						return true;
					}
				}
			}
		} catch (SocketException ex) {

		}
		
		return false;  
	}
	
	/**
	 * Listens on port 8601 for a JSON "SmLinkReport". On Status "IpOk" it opens AddDeviceActivity
	 * with the report's DID as "cameraid" under request 201, and then stops.
	 */
	public class DeviceBroadCastUdp extends Thread
	{

		private DatagramSocket udpSocket;
		
		private int DEFAULT_PORT = 8601;	
		
		private final int MAX_DATA_PACKET_LENGTH = 1024; 
		private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
		/**
		 * Starts true and is not volatile; the loop here ends only through the break after an
		 * "IpOk" report.
		 */
		public boolean mStarting = true;
		
		public void closesocket()
		{
			if(udpSocket!=null){
				udpSocket.close();
			}
		}

		@Override
		public void run() 
		{
			DatagramPacket dp;
			try
			{
				udpSocket = new DatagramSocket(DEFAULT_PORT);
				
				dp = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
			}
			catch(Exception e)
			{
				Log.e(TAG, e.toString());
				return;
			}
				
			while (mStarting)
			{
				try
				{
					udpSocket.receive(dp);
				}catch(Exception e)
				{
					Log.e(TAG, e.toString());	
					continue;
				}										
				if (dp.getLength() != 0)
				{													
					// Unlike BroadCastUdp, only the received bytes are decoded, with the default
					// charset.
					String json = new String(buffer, 0, dp.getLength());
					Log.d(TAG, "json:"+json);
					try {
						JSONObject jsonObject = new JSONObject(json);
						JSONObject smLinkReport = jsonObject.getJSONObject("SmLinkReport");
						String status = smLinkReport.getString("Status");
						if(status.contentEquals("IpOk"))
						{
							String ip = smLinkReport.getString("IP");
							String did = smLinkReport.getString("DID");
							Log.d(TAG, "status:"+status+" ip:"+ip +" did:"+did);
							Intent intent=new Intent(ConfigWiFiAndAddDeviceActivity.this, AddDeviceActivity.class);
		        			intent.putExtra("add_device_action", R.string.config_wifi_and_add_device);
		        			intent.putExtra("cameraid", did);
		        	        // The result of AddDeviceActivity reaches onActivityResult, which
		        	        // passes it on and finishes this screen.
		        	        startActivityForResult(intent, 201);
		        	        if(!udpSocket.isClosed())
								udpSocket.close();
							mStarting = false;	
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
				}
			}
			
			// Also runs after the break, when the socket is already closed; closing a closed
			// DatagramSocket has no effect.
			if(udpSocket!=null){
				udpSocket.close();
			}
		}	
	}
	
	
	/**
	 * SSIDs starting with this prefix, bare or after a quote, are taken as a camera's own access
	 * point in onResume and isIPCopened.
	 */
	private static final String mConfigWiFiPrefix = "IPC";
	private static final String mConfigWiFiPassword = "9876543210";
	public static final int MIN_CLICK_DELAY_TIME = 4200;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.config_and_add_device);  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.color_top_bg);
        }
        // The mode must be read before initViews, which retitles the page for mode 2.
        getDateFromIntent();
        // Takes the running service through its static field, so BridgeService has to be up before
        // this screen opens.
        mBridgeService = BridgeService.mSelf;
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
        //获取当前连接WiFi的信息
		WifiInfo currentWiFiInfo = mWifiManager.getConnectionInfo();
        initViews();
        setListener();

        Message msg = new Message();
        msg.what = 0;
        // Delayed 300 ms, with the same path onResume takes, to fill the SSID field.
        permittionRequestHandler.sendMessageDelayed(msg, 300);
        
        mBridgeService.setServiceStub(mServiceStub);
		
		mMyReceiver = new MyBroadCast();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mMyReceiver, mFilter);
		
		getLocalIPAddress();
		
		mWiFiConnector = new WiFiConnector(mWifiManager);
        // Created but not started; startConfigInLan starts it.
        mBroadCastUdp = new BroadCastUdp();
    }       
	 
	private void getDateFromIntent() {
		Intent intent=getIntent();
		mAddDeviceMode  = intent.getIntExtra("add_device_action", -1);
		Log.e("ConfigWiFi","mAddDeviceMode="+mAddDeviceMode);
	}

	private TextView config_page_title_tv;
	private void initViews() {
		back = (Button) findViewById(R.id.return_back);
		start_config = (Button) findViewById(R.id.start_config);
		start_config1 = (Button) findViewById(R.id.start_config1);
		wifi_ssid_et = (EditText) findViewById(R.id.wifi_ssid_et);
		wifi_pwd_et = (EditText) findViewById(R.id.wifi_pwd_et);
		wifi_pwd_show_chb = (CheckBox) findViewById(R.id.wifi_pwd_show_chb);
		ll_wifi_ssid = (LinearLayout) findViewById(R.id.ll_wifi_ssid);
		tv_config_notice = (TextView) findViewById(R.id.tv_config_notice);
		// Mode 2 retitles the page and hides the notice.
		if (mAddDeviceMode  == 2) {
			config_page_title_tv = (TextView) findViewById(R.id.config_page_title_tv);
			config_page_title_tv.setText(R.string.config_wifi_and_add_device);
			tv_config_notice.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		back.setOnClickListener(this);
		wifi_pwd_show_chb.setOnClickListener(this);
		start_config.setOnClickListener(this);
		start_config1.setOnClickListener(this);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// Sets or clears only the translucent-status bit and leaves the other window flags as they
		// are.
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * 设置移动网络不可用
	 */
	private void setMobileNetWorkDisable() {
		// Before Lollipop the ConnectivityManager method setMobileDataEnabled is called, and from
		// Lollipop the TelephonyManager method setDataEnabled, each with false, through
		// reflection. Any failure, such as a missing method or permission, is only printed.
		Object obj = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)
				: (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "setDataEnabled"
				: "setMobileDataEnabled";
		Method setMobileDataEnabledMethod;
		try {
			setMobileDataEnabledMethod = obj.getClass().getMethod(
					methodName, boolean.class);
			setMobileDataEnabledMethod.invoke(obj, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume -----------------------------------mAddDeviceMode="+mAddDeviceMode);
		Message msg = new Message();
        msg.what = 0;
        permittionRequestHandler.sendMessageDelayed(msg, 300);
        // showAPConfigDialog sets mode 3 before sending the user to Wi-Fi settings, so this branch
        // runs on the way back. The test reads the field as it stands now, because the handler
        // message above refills it only 300 ms later.
        if (mAddDeviceMode  == 3){
        	if(wifi_ssid_et.getText().toString().startsWith(mConfigWiFiPrefix)||wifi_ssid_et.getText().toString().startsWith("\""+mConfigWiFiPrefix)){
        		//正确模式
        		startConfigInLan();	
        	}else{
        		final Dialog lDialog = new Dialog(ConfigWiFiAndAddDeviceActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
        		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        		lDialog.setContentView(R.layout.r_okcanceldialogview);
        		((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_tittle_apconfig);
        		((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.str_notice_ap_name_invalid);
        		((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
        		((Button)lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				lDialog.dismiss();
        			}
        		});
        		((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				// The user can go ahead on a network whose name lacks the prefix.
        				startConfigInLan();
        				lDialog.dismiss();
        			}
        		});
        		lDialog.show();
        	}
        	
        }
        		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_back:
			finish();
			break;
		case R.id.start_config: {
        	// Uses the wifi_ssid taken earlier; if start_config1 was never pressed, it is empty
        	// and nothing happens.
        	startConfigInLan();
			break;
		}
		case R.id.start_config1: {
			// Both values are taken before the 5 GHz check, so either dialog button works with the
			// same values.
			wifi_psw = wifi_pwd_et.getText().toString();
            wifi_ssid = wifi_ssid_et.getText().toString();
            // On 5 GHz the user is warned first; OK then takes the same mode-2 or AP path as the
            // 2.4 GHz branch below.
            if (isWifi5G(this)) {
            	final Dialog lDialog = new Dialog(ConfigWiFiAndAddDeviceActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
    			lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    			lDialog.setContentView(R.layout.r_okcanceldialogview);
    			((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_not_support_5G_wifi);
    			((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.str_ask_go_ahead);
    			((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
    			((Button)lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					lDialog.dismiss();
    				}
    			});
    			((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {//确定
    				
    				@Override
    				public void onClick(View v) {
    					if(mAddDeviceMode  == 2){
    						Intent intent = new Intent(ConfigWiFiAndAddDeviceActivity.this, SmartLinkAndVoiceWiFiConfigActivity.class);
        	                intent.putExtra("add_device_action", R.string.config_wifi_and_add_device);
        	                intent.putExtra("wifi_ssid", wifi_ssid);
        	                intent.putExtra("wifi_pwd", wifi_psw);
        	                startActivityForResult(intent, 201);
    					}else{
    						showAPConfigDialog();
    					}
    					lDialog.dismiss();
    				}
    			});
    			lDialog.show();
            } else {
            	if(mAddDeviceMode  == 2){
            		Intent intent = new Intent(this, SmartLinkAndVoiceWiFiConfigActivity.class);
	                intent.putExtra("add_device_action", R.string.config_wifi_and_add_device);
	                intent.putExtra("wifi_ssid", wifi_ssid);
	                intent.putExtra("wifi_pwd", wifi_psw);
	                startActivityForResult(intent, 201);
            	}else{
            		showAPConfigDialog();
            	}
            	
			}
			break;
		}
		case R.id.wifi_pwd_show_chb:
			CheckBox box = (CheckBox) v;
			if (box.isChecked()) {
				// Shows the password in plain text and moves the cursor to the end, since changing
				// the input type would otherwise reset it.
				wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				wifi_pwd_et.setSelection(wifi_pwd_et.getText().toString()
						.length());                       // 设置光标位置为最后
			} else {
				wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			break;
		}
		
	}

	private void showAPConfigDialog() {
		// Mobile data is switched off on both branches, before the Wi-Fi check.
		setMobileNetWorkDisable();
		if (!mWifiManager.isWifiEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ConfigWiFiAndAddDeviceActivity.this);
			builder.setTitle(R.string.str_notice_enable_wifi)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(false)
					.setPositiveButton(R.string.str_ok,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// ENABLE_WIFI lets the connectivity receiver refill the SSID
									// and enable the button once Wi-Fi connects.
									mOperation = CONFIG_OPERATE_ENABLE_WIFI;
									startActivity(new Intent(
											Settings.ACTION_WIFI_SETTINGS));
									dialog.cancel();
								}
							}).setNegativeButton(null, null);
			 builder.show();	
		}else{
			wifi_psw = wifi_pwd_et.getText().toString();
            wifi_ssid = wifi_ssid_et.getText().toString();
            Log.i("start_config", wifi_ssid+"++++psw:+++"+wifi_psw);
			// Mode 3 makes onResume start the LAN setup when the user returns from settings.
			mAddDeviceMode = 3;
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
	}
	
	//开始局域网内配置
	private void startConfigInLan(){
		if(wifi_ssid.equals("")){
		}else{
				// a receiver that has ended (its port was taken) cannot start again: a new one replaces it
				if(mBroadCastUdp==null || mBroadCastUdp.getState() == Thread.State.TERMINATED)
					mBroadCastUdp = new BroadCastUdp();
				// mStarting is set before start() so a second call before run() begins does not
				// start the same Thread twice, which would throw IllegalThreadStateException.
				if(mBroadCastUdp.mStarting==false){
					mBroadCastUdp.mStarting = true;
					mBroadCastUdp.start();
				}
		           mTryTimes = 0;
		           mOperation = CONFIG_OPERATE_NONE;
		           // The first broadcast goes out after 1 ms, with the bar's counter set to 5.
		           timeoutHandler.sendEmptyMessageDelayed(CONFIG_SEND_SSID_PWD_IN_AP, 1);
		           mProgress = 5;
           		ShowProgressDialog();
        	}
	}
	
	private void ShowProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// The later setCancelable(false) wins, so back does not close the dialog; only its Cancel
		// button does.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getText(R.string.configuring));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        
		progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int which) {
							// Cancel stops every chain, resets the state and closes the socket;
							// the dropped thread's loop then ends, and the next start makes a new
							// receiver.
							timeoutHandler.removeMessages(0);
							timeoutHandler.removeMessages(CONFIG_SEND_SSID_PWD_IN_AP);
							timeoutHandler.removeMessages(CONFIG_SEARCH_DEV);							
							timeoutHandler.removeMessages(CONFIG_DEV_CONNECTED_TO_WIFI);
							timeoutHandler.removeMessages(4);
							timeoutHandler.removeMessages(5);

	           				mOperation = CONFIG_OPERATE_NONE;
                            dialog.dismiss();
                            if (mBroadCastUdp!=null) {
                            	mBroadCastUdp.closesocket();
                            	mBroadCastUdp = null;
                            }
                        }
                    });
		progressDialog.show();
	}
    
    private boolean isIPCopened(){
		boolean mIPCopened = false;
		// The results are read right after asking for a scan, so they are from the last finished
		// scan. The first SSID with the prefix returns true.
		mWifiManager.startScan();
		List<ScanResult> wifiList = mWifiManager.getScanResults();
		for (int i = 0; i < wifiList.size(); i++) {
			if (wifiList.get(i).SSID.startsWith(mConfigWiFiPrefix)||wifiList.get(i).SSID.startsWith("\""+mConfigWiFiPrefix)){
				mIPCopened = true;
			   return mIPCopened;
			}
		}
		return mIPCopened;
	}

	public static boolean isWifi5G(Context context) // 判断当前热点是否是5G频段
	{
		int freq = 0;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		//SDK 21及以下，从扫描结果中获取频率
	    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
			String wifiid = info.getSSID();
			int NetworkId = info.getNetworkId();
			List<WifiConfiguration> wifiConfigurationList = wifiManager
					.getConfiguredNetworks();
			if (wifiConfigurationList == null) // Wi-Fi is off: no network, so none on 5 GHz
				return false;
			for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
				if (wifiConfiguration.networkId == NetworkId) {
					wifiid = wifiConfiguration.SSID;
					break;
				}
			}

			// Assumes the saved name is quoted and drops its first and last characters; a name of
			// 2 or fewer characters counts as not 5 GHz.
			if (wifiid == null || wifiid.length() <= 2)
				return false;
			else
				wifiid = wifiid.substring(1, wifiid.length() - 1);

			List<ScanResult> wifiScanList = wifiManager.getScanResults();
			for (ScanResult wifi : wifiScanList) {
				if (wifi.SSID.equals(wifiid)) {
					freq = wifi.frequency;
					break;
				}
			}
		}else{
			freq = info.getFrequency();
		}
		// freq stays 0 when no scan result matches, which gives false. The range is exclusive:
		// 2437 gives false, 5180 gives true.
		return freq > 4900 && freq < 5900;
	}
	
	private void timeoutNotice()
	{
		if(progressDialog!=null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			}
		if(mRecvUUID != null)
		{
			// Removes the camera added during CONFIG_SEARCH_DEV, so a timed-out attempt leaves no
			// camera behind.
			mBridgeService.deleteCamera(mRecvUUID);
		}
		final Dialog lDialog = new Dialog(ConfigWiFiAndAddDeviceActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);
		((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
		((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.smartlink_config_timeout);
		((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
		((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelAllDelayMessage();
				finish();
	    		lDialog.dismiss();
			}
		});
		lDialog.show();
	}
	
	private void configDevWifiSuccess(String cameraId)
	{
		// Pending chains are cleared before finish so no message runs against the finishing
		// screen.
		cancelAllDelayMessage();
		Intent intent = new Intent();
		intent.putExtra("cameraid", cameraId);
		// The caller reads code 201 and the "cameraid" extra.
		setResult(201, intent);
		finish();
	}

	@Override
	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showToast(int msgId) {
		// The resource version shows for longer than the text version.
		Toast.makeText(this, this.getResources().getString(msgId), Toast.LENGTH_LONG).show();

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The added camera goes on to AddDeviceSelectionActivity, as this screen's own result does.
		setResult(resultCode, intent);
		// Any result, including a cancel, finishes this screen with the same code and data.
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Being hidden, for example while in Wi-Fi settings, stops every pending chain; the
		// receiver threads keep running, and a later startConfigInLan starts a new chain.
		timeoutHandler.removeMessages(0);
		timeoutHandler.removeMessages(CONFIG_SEND_SSID_PWD_IN_AP);
		timeoutHandler.removeMessages(CONFIG_SEARCH_DEV);
		timeoutHandler.removeMessages(CONFIG_DEV_CONNECTED_TO_WIFI);
		timeoutHandler.removeMessages(4);
		timeoutHandler.removeMessages(5);
		timeoutHandler.removeMessages(6);
	}

	@Override
	protected void onDestroy() 
	{
		if(progressDialog!=null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			}
		// The receiver is stopped before the service hookup is removed. Its loop exit posts a UI
		// runnable that uses progressDialog.
		mOperation = CONFIG_OPERATE_NONE;
		if(mBroadCastUdp!=null){
			mBroadCastUdp.mStarting = false;
			mBroadCastUdp.closesocket();
			mBroadCastUdp = null;
		}
		unregisterReceiver(mMyReceiver);
		mBridgeService.unbindSetNull(mServiceStub);
		super.onDestroy();
	} 
	
		private void cancelAllDelayMessage() {
		// The same codes onStop removes, so no chain survives the finish that follows each call.
		timeoutHandler.removeMessages(0);
		timeoutHandler.removeMessages(CONFIG_SEND_SSID_PWD_IN_AP);
		timeoutHandler.removeMessages(CONFIG_SEARCH_DEV);
		timeoutHandler.removeMessages(CONFIG_DEV_CONNECTED_TO_WIFI);
		timeoutHandler.removeMessages(4);
		timeoutHandler.removeMessages(5);
		timeoutHandler.removeMessages(6);
	}

	/**
	 * Moves BridgeService callbacks onto the main thread with the JSON in the bundle under "json";
	 * the uuid is not passed on.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String uuid, int what, String json) {
			Bundle bundle = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = what;
			bundle.putString("json", json);
			msg.setData(bundle);
			P2PMsgHandler.sendMessage(msg);
		}
	};
	private Handler P2PMsgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Parses the message's JSON and then returns, whether or not the parse worked.
			Bundle bundle = msg.getData();
			int what = msg.what;
			String json = bundle.getString("json");
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(jsonObject == null) return;
		}
	};

	private Handler P2PDataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Reads the message's "data" byte array and takes no further step.
			Bundle bundle = msg.getData();
			int what = msg.what;
			byte[] data = bundle.getByteArray("data");
		}
	};
	
}
