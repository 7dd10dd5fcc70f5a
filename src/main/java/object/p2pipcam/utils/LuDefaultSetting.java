/*
 * Static helpers that keep app settings in one private SharedPreferences file. Flags for first
 * launch, auto-login and the privacy prompt each read as true until set. The push token reads as
 * null when absent. Wi-Fi passwords are stored as a single JSON object string keyed by SSID. Every
 * setter writes with commit, so the write finishes before the method returns.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LuDefaultSetting {

	private static final String TAG = "LuDefaultSetting";
	private static final String preferenceName = "APPPreference";
	/**
	 * The value is one JSON object mapping each SSID to its password.
	 */
	private static final String g_configedWifiInfoKey = "g_configedWifiInfoKey";
	
	private static final String g_isFirstLaunchKey = "g_isFirstLaunchKey";  // firstLaunch
	private static final String g_autoLoginKey = "g_autoLoginKey";
	private static final String g_FCMTokenKey = "g_FCMTokenKey";
	// 用户政策showprivacy
	private static final String g_needShowPrivacyKey = "g_needShowPrivacyKey_0310";
	public static boolean isFirstLaunch(Context context){
		SharedPreferences share = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// Returns true until setIsFirstLaunch stores false.
		return share.getBoolean(g_isFirstLaunchKey, true);
	}
	
	public static void setIsFirstLaunch(Context context,boolean value){
		SharedPreferences.Editor mEditor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
		mEditor.putBoolean(g_isFirstLaunchKey, value);
		// commit writes synchronously, and its success result is not checked.
		mEditor.commit();
	}
	
	
	/**
	 * Returns an empty string for a null SSID, an SSID that is not stored, or a stored value that
	 * is missing or cannot be parsed.
	 */
	public static String getPasswordBySSID(Context context,String ssid)
	{
		if(ssid == null){
			return "";
		}
		SharedPreferences share = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		
		String passwordJSON = share.getString(g_configedWifiInfoKey, null);
		JSONObject wifiInfo = null;
		String password = "";
		if( passwordJSON != null)
		{
			try {
				wifiInfo = new JSONObject(passwordJSON);
			if(wifiInfo.has(ssid))
			{
				password = wifiInfo.getString(ssid);
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		Log.d(TAG,"ssid = "+ssid);
		return password ;
	}
	
	
	/**
	 * Reads the whole JSON object, adds or replaces the entry for this SSID, and writes the whole
	 * string back. A repeated SSID overwrites its old password, and null arguments change nothing.
	 */
	public static void setPasswordToSSID(Context context,String ssid,String password)
	{
		if(ssid == null || password == null)return;
		SharedPreferences share = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		
		String passwordJSON = share.getString(g_configedWifiInfoKey, null);
		JSONObject wifiInfo = null;
		if( passwordJSON != null)
		{
			try {
				wifiInfo = new JSONObject(passwordJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else {
			wifiInfo = new JSONObject();
		}
		try {
			wifiInfo.put(ssid, password);
			SharedPreferences.Editor mEditor = share.edit();
			mEditor.putString(g_configedWifiInfoKey, wifiInfo.toString());
			mEditor.commit();
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public static boolean getLoginState(Context mContext)
	{
		SharedPreferences share = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// Auto-login reads as true until it is set otherwise.
		return share.getBoolean(g_autoLoginKey, true);
	}
	
	public static void setLoginState(Context mContext,boolean state)
	{
		SharedPreferences.Editor mEditor = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
		mEditor.putBoolean(g_autoLoginKey,state);
		mEditor.commit();
	}

	
	public static String FCMToken(Context mContext)
	{
		SharedPreferences share = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// Returns null when no token has been stored or after it was removed.
		return share.getString(g_FCMTokenKey, null);
	}
	
	public static void setFCMToken(Context mContext,String FCMToken)
	{

		SharedPreferences.Editor mEditor = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
		// Passing null removes the key, so FCMToken returns null again.
		if( FCMToken == null){
			mEditor.remove(g_FCMTokenKey);  // clear FCM token
		}else{
			mEditor.putString(g_FCMTokenKey, FCMToken);
		}
		
		mEditor.commit();
	}
	
	/**
	 * 查詢是否要顯示隱私政策
	 */
	public static boolean isNeedShowPrivacy(Context mContext)
	{
		SharedPreferences share = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// Reads as true until setNeedShowPrivacy stores false.
		return share.getBoolean(g_needShowPrivacyKey, true);
	}
	
	/**
	 * 儲存是否要顯示隱私政策
	 */
	public static void setNeedShowPrivacy(Context mContext,boolean state)
	{
		SharedPreferences.Editor mEditor = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
		mEditor.putBoolean(g_needShowPrivacyKey,state);
		mEditor.commit();
	}
}
