/*
 * Runs the app's side menu, which shows the stored user name and online status, signs the user in
 * automatically and flags a newer app version. On first inflation, MyTask downloads an XML update
 * description off the UI thread, compares its version with the installed one and, if the remote
 * one is newer, puts a badge on the about icon. loginToServer posts a delayed message to
 * autoLoginHandler, which calls LoginToServer; that runs NewsAsyncTask, whose JSON result can mark
 * the user online both here and in BridgeService. onResume re-syncs the name and status each time
 * the fragment returns, and UpdateReciever hides the badge when an update broadcast arrives.
 */
package com.dorsavik.p2pclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jauker.widget.BadgeView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.String_StreamTools;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MenuLeftFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = "MenuLeftFragment";
	private View mView;
	private TextView user_name, user_status, auto_login_tv,
			refresh_mode_tv,recieve_message_in_background, hwsw_decode_selection, unsubscribe_user_account;
	private CheckBox auto_login_cb, refresh_mode_tv_cb, recieve_message_in_background_cb ;
	
	private MainActivity mMainActivity = null;
	private ProgressBar unsubscribe_pb_progress;
	/**
	 * Captures whatever BridgeService.mSelf holds at the moment the fragment is constructed, not
	 * when it is later used.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;

	private boolean mAutoLogin = false;
	/**
	 * Runs on the thread that created the fragment; message 0 is queued by loginToServer 1500 ms
	 * earlier and re-checks mAutoLogin when it is delivered.
	 */
	Handler autoLoginHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					if (mAutoLogin){
						LoginToServer();
					}
						
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	private BadgeView badge;
	private String ver = null;
	private String downloadurl = null;
	private String updatedescript = null;
	private String updateengdescript = null;
	/**
	 * Static, so it is shared across fragment instances; it is set true by MyTask when a newer
	 * version is found and is not reset in this class.
	 */
	public static boolean isNeedupdate;
	private UpdateReciever updatereciver;
	private final static String uriUpdate= "http://update.example:9090/android/app/professional/update.xml";

	public MenuLeftFragment() {
	}

	/**
	 * The stored activity is the context for the update BadgeView, so this must be called before
	 * MyTask's onPostExecute reports an update.
	 */
	public void setViewPager(MainActivity mainactivity) {
		mMainActivity = mainactivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.intent.updated");
		updatereciver = new UpdateReciever();
		// Registered against the host activity and removed in onDestroy, so the two calls must
		// stay paired.
		getActivity().registerReceiver(updatereciver, intentFilter);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mView is kept across onCreateView calls, so inflation and the update check happen once
		// per fragment instance while loginToServer runs on every call.
		if (mView == null) {
			initView(inflater, container);
			initListener();
			initViewData();
		}
		Log.d(TAG, "onCreateView");
		loginToServer();
		return mView;
	}

	private void initView(LayoutInflater inflater, ViewGroup container) {
		mView = inflater.inflate(R.layout.layout_menu, container, false);
		// The update check starts once per inflation; its result arrives later in
		// MyTask.onPostExecute, which needs mView and mMainActivity to be set.
		MyTask mTask = new MyTask();
		 mTask.execute("");
		user_name = (TextView) mView.findViewById(R.id.user_name_tv);
		user_status = (TextView) mView.findViewById(R.id.user_status);
	}

	/**
	 * statusid is a string resource id, such as R.string.p2p_status_online.
	 */
	public void setUserStatus(int statusid) {
		user_status.setText(statusid);
	}

	private void initListener() {
	}

	private void initViewData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.unsubscribe_user_account_layout:
			// The preference reset runs on a worker thread: auto-login and remember-password are
			// turned off and the saved password is blanked, then the login screen is started and
			// MainActivity.exitApp is called.
			unsubscribe_pb_progress.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					PrefUtils.setBoolean(getActivity(), "AutoLogin", false);
					PrefUtils.setString(getActivity(), "UserPwd", "");
					PrefUtils.setBoolean(getActivity(), "RmbPwd", false);
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					((MainActivity) getActivity()).exitApp(null);
				}
			}).start();
			break;
		case R.id.hwsw_decode_selection_layout:
			// Flips BridgeService's decode mode and shows the label and notice for the new mode;
			// true is shown as the hw mode and false as the sw mode.
			if (mBridgeService.getDecodeMode()) {
				mBridgeService.setDecodeMode(false);
				hwsw_decode_selection.setText(R.string.decode_mode_sw);
				MessageDialog.showCustomMessageOKNoTitle(getActivity(), R.string.decode_mode_sw_notice);
				
			} else {
				mBridgeService.setDecodeMode(true);
				hwsw_decode_selection.setText(R.string.decode_mode_hw);
				MessageDialog.showCustomMessageOKNoTitle(getActivity(), R.string.decode_mode_hw_notice);
			}
			break;
		default:
			break;
		}
	}

	public void loginToServer() {
		// Auto-login is opt-in; a missing preference reads as false, and nothing is queued without
		// a network connection.
		mAutoLogin = PrefUtils.getBoolean(getActivity(),
				"AutoLogin", false);
		Log.d(TAG, "mAutoLogin:" + mAutoLogin);
		if (mAutoLogin && BridgeService.isNetworkConnected(getActivity()))
			autoLoginHandler.sendEmptyMessageDelayed(0, 1500);
	}

	private void LoginToServer() {
		String name = PrefUtils.getString(getActivity(),
				"UserName", "null").trim();
		String pwd = PrefUtils.getString(getActivity(),
				"UserPwd", "null").trim();
		// "null" is the default used for a missing preference, so an absent name or password skips
		// the login; a stored literal "null" does the same.
		if (name.contentEquals("null") || pwd.contentEquals("null")) {
			return;
		}
		// Uri.encode escapes reserved characters, so a name "a b" is sent as "a%20b"; the result
		// is a relative path that is handed to String_StreamTools.getJosnData.
		String loginuri = "/passport/login?username=" + Uri.encode(name) + "&password="
				+ Uri.encode(pwd);
		NewsAsyncTask task = new NewsAsyncTask(loginuri);
		task.execute(loginuri);
	}

	private class NewsAsyncTask extends AsyncTask<String, Void, String> {

		private String mUrl;

		public NewsAsyncTask(String url) {
			mUrl = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// Uses params[0], the same string passed to the constructor and kept in mUrl.
			return String_StreamTools.getJosnData(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty reply leaves the displayed status unchanged.
			if (result == null || result.equals(""))
				return;
			try {
				JSONObject jo = new JSONObject(result);
				int code = jo.getInt("resultcode");

				// Only resultcode 5 marks the user online; any other code changes nothing, and a
				// reply without resultcode raises the JSONException that is printed below.
				if (code == 5) {
					setUserStatus(R.string.p2p_status_online);
					mBridgeService.setUserStatus(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		String name = PrefUtils.getString(getActivity(),
				"UserName", "");
		// A changed stored name resets the status to offline and logs in again whether or not
		// AutoLogin is set; otherwise the status mirrors BridgeService's flag.
		if (!user_name.getText().toString().contentEquals(name)) {
			user_name.setText(name);
			setUserStatus(R.string.p2p_status_offline);
			if (BridgeService.isNetworkConnected(getActivity()))
				LoginToServer();
		} else {
			Log.d(TAG, "-----");
			if (BridgeService.mSelf.getUserStatus())
				setUserStatus(R.string.p2p_status_online);
			else
				setUserStatus(R.string.p2p_status_offline);
		}
	}

	/**
	 * Returns "true" only when the remote version compares higher than the installed versionName;
	 * any HTTP, parse or lookup failure leaves the result null.
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			Log.i(TAG, "doInBackground(Params... params) called");

			try {

				Log.i("info", "getUpdate()");
				URL url = new URL(uriUpdate);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				// Connecting is limited to 6000 ms.
				conn.setConnectTimeout(6 * 1000);
				int code = conn.getResponseCode();

				// Any status other than 200 leaves result null, so no badge is shown.
				if (code == 200) {
					InputStream inStream = conn.getInputStream();
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// Refuse DOCTYPE declarations where the parser supports it
					try {
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						factory.setExpandEntityReferences(false);
					}
					// 通过DocumentBuilderFactory得到DocumentBuilder
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();// 取得解析器

						Document document;
						try {
							document = builder.parse(inStream);
							// Reads the text of the first ver, downloadurl, desc and desceng tags
							// under the first UPDATE element; a missing tag or empty element ends
							// in the NullPointerException caught below.
							Element root = (Element) document
									.getElementsByTagName("UPDATE").item(0);
							Element elem_ver = (Element) root.getElementsByTagName("ver").item(0);

							Node ver_node = elem_ver.getFirstChild();
							ver = ver_node.getNodeValue();

							Element ele_url = (Element) root.getElementsByTagName("downloadurl").item(0);
							Node url_node = ele_url.getFirstChild();
							downloadurl = url_node.getNodeValue();

							Element elem_desc = (Element) root.getElementsByTagName("desc").item(0);
							Node desc_node = elem_desc.getFirstChild();
							updatedescript = desc_node.getNodeValue();
							Log.d(TAG, "desc:" + updatedescript);
							Element elem_descenglish = (Element) root
									.getElementsByTagName("desceng").item(0);
							Node descenglish_node = elem_descenglish.getFirstChild();
							updateengdescript = descenglish_node.getNodeValue();
							Log.d(TAG, "desc:" + updateengdescript);

							// the view's context stays when the fragment leaves its activity
							PackageManager pManager = mView.getContext()
									.getPackageManager();
							// Stays null if the package lookup fails.
							String verName = null;
							try {
								verName = pManager.getPackageInfo(
										mView.getContext().getPackageName(), 0).versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

							// A positive compareVersions result means the downloaded version is
							// newer.
							if (LuUtil.compareVersions(ver, verName) > 0) {
								result = "true";
							} else {
								result = "fasle";
							}
						} catch (SAXException e1) {
							e1.printStackTrace();
						}

					} catch (ParserConfigurationException e1) {
						e1.printStackTrace();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace(); // a tag or the installed version is missing: no update known
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "onPostExecute(Result result) called");

			// Runs on the UI thread; any result other than "true", including null, leaves the menu
			// unchanged.
			if (result != null) {
				if (result.equals("true")) {
					// The badge shows a count of 1 on the about icon and is kept in a field so
					// UpdateReciever can hide it.
					badge = new BadgeView(mMainActivity);
					badge.setBadgeCount(1);
					ImageView aboutbtn = (ImageView) mView
							.findViewById(R.id.about_iv);
					badge.setTargetView(aboutbtn);
					isNeedupdate = true;
					return;
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(updatereciver);
	}

	public class UpdateReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// badge is null when no update was found, so the broadcast then has nothing to hide.
			if (intent.getAction().equals("com.intent.updated")) {
				if (badge != null)
					badge.setVisibility(View.GONE);
			}
		}
	}
}
