/*
 * Keeps the live state of a camera's attached components, parsed from JSON replies, and drives the
 * Android views that show each one. addOrUpdateDevComponentState takes a reply: if it holds a
 * "list" array it sends one follow-up request per class name; otherwise each prototype in
 * mDevComponentBaseList reads the array under its class_name, parses each entry, and either
 * refreshes the matching live component through isDevComponentExisted or adds a clone of itself to
 * mDevComponentList. Refreshes are posted to the UI thread through mActivity, and the list is
 * locked on both add and iteration. Control methods send JSON commands through
 * NativeCaller.sendJsonCmd to the did held by the CameraParamsBean.
 */
package object.p2pipcam.bean;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevComponentStateContainer {
	/**
	 * Supplies the did for every outgoing command; only the constructor sets it, and a null bean
	 * throws on the first send.
	 */
	private CameraParamsBean mCameraParamsBean;
	/**
	 * Button whose background IndicaEnable(boolean) switches; while null, that method only sends
	 * the command.
	 */
	public Button lightbtn;
	/**
	 * Needed for runOnUiThread; while null, replies still update component fields but no view
	 * refresh is posted.
	 */
	public Activity mActivity;
	public void setContext(Activity act){
		mActivity = act;
	}
	private static final String TAG = "DevCompo";
	/**
	 * Starts true and is rewritten once per component-data reply: set from the reply's
	 * IndicaEnable key, or reset to true when that key is absent.
	 */
	public boolean IndicaEnable = true;
	/**
	 * Live components, at most one per distinct name found so far; each is a clone, so later
	 * parses into the prototypes leave it untouched.
	 */
	public List<DevComponentBase> mDevComponentList = new ArrayList<DevComponentBase>();
	DevComponentStateContainer(CameraParamsBean parambean){
		mCameraParamsBean = parambean;
	}
	/**
	 * One prototype per component class, each constructor fixing the JSON key in class_name; they
	 * serve as scratch parsers for every entry, and their order sets the order classes are read
	 * from a reply and added to the list.
	 */
	public DevComponentBase[] mDevComponentBaseList = new DevComponentBase[]{
		new TempInfo(),
		new VideoSource(),
		new BatteryInfo(),
		new GpsInfo(),
		new DevCompWiFiInfo(),
		new ChargeInfo(),
		new DevComponDiskInfo(),
		new KeyInfo(),
		new LightInfo(),
		new IndicatorInfo(),
		new Magnetic(),
		new MUXInfo(),
		new TmpHumInfo()
	};
	/**
	 * Matches by name alone, not class_name, and takes the first hit; on a hit with a non-null
	 * object it re-parses that live component and posts a refresh. Returns true on any hit, even
	 * with a null object, and false when no name matches.
	 */
	public boolean isDevComponentExisted(String szname, JSONObject repjsonobj){
		for(DevComponentBase dcb:mDevComponentList){
			if(dcb.name.contentEquals(szname)){
				if(repjsonobj != null){
					dcb.parseJson(repjsonobj);
					if(mActivity != null){
						// The parse runs on the caller's thread, while view changes must run on
						// the UI thread.
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Refreshes every live component, not only the one just parsed.
								updateUI();
							}
							
						});
					}
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * did is used only for the follow-up list requests; data that is not a JSON object prints a
	 * stack trace and returns with nothing changed.
	 */
	public void addOrUpdateDevComponentState(String did, String data){
		JSONObject cjson = null;
		try {
			cjson = new JSONObject(data);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			// a "list" reply names the component classes; request each one's details
			JSONArray getarray = cjson.getJSONArray("list");
			// Example: {"list":["Battery","WiFi"]} sends {"op":"list","Battery":[]} and then
			// {"op":"list","WiFi":[]}; the name goes into the command text as it arrived.
			for(int i = 0;i < getarray.length();i++){
				NativeCaller.sendJsonCmd(did, 1547, "{\"op\":\"list\",\""+getarray.getString(i)+"\":[]}");
			}
			// A list reply ends here; only when "list" is missing does getJSONArray throw, and
			// that exception is the signal to fall through to component parsing.
			return;
		} catch (JSONException e) {
			;
		}
		// A class absent from the reply throws at getJSONArray and is skipped by the empty catch;
		// an entry that is not an object ends the remaining entries of that class.
		for(DevComponentBase class_dev_comp:mDevComponentBaseList){
			try {
				JSONArray subarray = cjson.getJSONArray(class_dev_comp.class_name);
				for(int i = 0;i < subarray.length();i++){
					JSONObject jtemp = subarray.getJSONObject(i);
					// The prototype is parsed first so its name is known for the lookup; the
					// result is not checked, so an entry whose parse stops early is matched with
					// whatever name the prototype holds at that point.
					class_dev_comp.parseJson(jtemp);
					Log.e(TAG, "dc name:"+class_dev_comp.name+" class:"+class_dev_comp.class_name);
					// Example: a first reply carrying Battery "bat0" adds a clone; a second reply
					// with "bat0" re-parses that clone in place instead of adding another.
					if(!isDevComponentExisted(class_dev_comp.name, jtemp)){
						DevComponentBase dc = (DevComponentBase) class_dev_comp.Clone();
						synchronized(mDevComponentList){
							mDevComponentList.add(dc);
						}
					}
				}				
			} catch (JSONException e) {
			}
			// Only one prototype has this class_name, so the flag is read once per component-data
			// reply, whether or not an Indicator array was present.
			if(class_dev_comp.class_name.contentEquals("Indicator")){
				try {
					IndicaEnable = cjson.getBoolean("IndicaEnable");
					Log.e(TAG, "IndicaEnable:"+IndicaEnable);
				} catch (JSONException e) {
					IndicaEnable = true;
				}
			}
		}
		
	}
	/**
	 * Sets the flag and the button before the device answers; enable=false sends
	 * {"op":"set","IndicaEnable":false}, and a later reply can overwrite the local flag.
	 */
	public void IndicaEnable(boolean enable){
		IndicaEnable = enable;
		if(lightbtn != null){
		    lightbtn.setBackgroundResource(IndicaEnable?R.drawable.indicator_off:R.drawable.indicator_on);
		}
		NativeCaller.sendJsonCmd(mCameraParamsBean.did, 1547, "{\"op\":\"set\",\"IndicaEnable\":"+(enable?"true":"false")+"}");
	}
	/**
	 * Touches views, so it must run on the UI thread.
	 */
	public void updateUI(){
		// a reply may add a component on the callback thread meanwhile
		synchronized(mDevComponentList){
			for(DevComponentBase dcb:mDevComponentList){
				dcb.updateUI();
			}
		}
	}
	/**
	 * Battery entries need capacity, remain and name, in that order; the first one missing returns
	 * false and keeps the fields read before it. volt and charging are optional, and charging is
	 * true only for exactly 1.
	 */
	public class BatteryInfo extends DevComponentBase{
		private boolean charging;
		@Override
		public Object Clone() {
			BatteryInfo bi = new BatteryInfo();
			bi.capacity = capacity;
			bi.remain = remain;
			bi.name = name;
			bi.volt = volt;
			return bi;
		}

		BatteryInfo(){
			class_name = "Battery";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				capacity = obj.getInt("capacity");
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				try {
				remain = obj.getInt("remain");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				volt = obj.getInt("volt");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				charging = obj.getInt("charging") == 1;
			} catch (JSONException e) {
				e.printStackTrace();
				charging = false;
			}
			return true;
		}
		public int capacity;
		public int remain;
		public int volt;
		private TextView tv;
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			txt.setTextSize(12);
			txt.setTextColor(Color.WHITE);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				// Example: remain 80, volt 3700, charging true gives "电量:80% 电压:3700mV 正在充电".
				tv.setText("电量:"+remain + "% 电压:"+volt+"mV "+(charging?"正在充电":""));
			}
		}
	}
	/**
	 * Wi-Fi entries need mode, name and ssid in that order; signal is optional and keeps its
	 * previous value when absent.
	 */
	public class DevCompWiFiInfo extends DevComponentBase{
		public String mode;
		public int signal;
		public String ssid;
		@Override
		public Object Clone() {
			DevCompWiFiInfo wi = new DevCompWiFiInfo();
			wi.mode = mode;
			wi.name = name;
			wi.ssid = ssid;
			wi.signal = signal;
			return wi;
		}

		DevCompWiFiInfo(){
			class_name = "WiFi";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				mode = obj.getString("mode");
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				try {
					name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				ssid = obj.getString("ssid");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				signal = obj.getInt("signal");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		private TextView tv;
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			txt.setTextSize(12);
			txt.setTextColor(Color.WHITE);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				// Example: mode "STA", signal 70 shows "ssid(STA) 70%"; any other mode shows no
				// signal.
				tv.setText(ssid+"("+mode+") "+(mode.contentEquals("STA")?signal+"%":""));
			}
		}
	}
	/**
	 * Only temp is required; name, hum and status keep their previous values when absent, and
	 * status starts as "off". Both readings are parsed as double and narrowed to float.
	 */
	public class TmpHumInfo extends DevComponentBase{
		public String status = "off";
		public float temp;
		public float hum;
		@Override
		public Object Clone() {
			TmpHumInfo hi = new TmpHumInfo();
			hi.name = name;
			hi.temp = temp;
			hi.hum = hum;
			return hi;
		}
		TmpHumInfo(){
			class_name = "TmpHum";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				hum = (float) obj.getDouble("hum");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				status = obj.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				temp = (float) obj.getDouble("temp");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		public TextView tv;
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			txt.setTextSize(12);
			txt.setTextColor(Color.WHITE);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				tv.setText(name+":"+status+"　温度:"+temp+"℃  湿度:"+hum+"%RH");
			}
		}
	}
	/**
	 * index is the current selection and state_num the count of selectable states; parseJson
	 * returns true even if every key is missing.
	 */
	public class MUXInfo extends DevComponentBase{
		public int index;
		public int state_num;
		@Override
		public Object Clone() {
			MUXInfo muxi = new MUXInfo();
			muxi.name = name;
			muxi.index = index;
			muxi.state_num = state_num;
			return muxi;
		}
		MUXInfo(){
			class_name = "MUX";
			index = 0;
			state_num = 0;
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				index = obj.getInt("index");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				state_num = obj.getInt("state_num");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		/**
		 * Builds no view; display goes through the views handed over by setCtrlUI.
		 */
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			return null;
		}
		private TextView muxStateTv;
		private Button muxbtn;
		@Override
		public void updateUI() {
			Log.d(TAG, class_name+" "+name+"updateUI");
			if(muxStateTv != null){
				if(mActivity != null){
					// index is shown one-based: index 0 shows the channel label followed by 1, or
					// "ch1" when no Activity is set.
					muxStateTv.setText(mActivity.getResources().getString(R.string.setting_channel)+(index+1));
				}else{
					muxStateTv.setText("ch"+(index+1));
				}
			}
		}
		public void setCtrlUI(Button muxbtn2, TextView muxstate_tv) {
			muxStateTv = muxstate_tv;
			muxbtn = muxbtn2;
		}
		/**
		 * Example: with state_num 4, st 4 is logged and dropped, while st 2 sends
		 * {"op":"set","MUX":[{"name":<name>,"index":2}]}; index itself changes only when a later
		 * reply is parsed.
		 */
		public void operate(int st) {
			if(st >= state_num){
				Log.e(TAG, "param invalid! idx("+st+")>= state_num("+state_num+")");
				return;
			}
			NativeCaller.sendJsonCmd(mCameraParamsBean.did, 1547, "{\"op\":\"set\",\""+class_name+"\":" +
					"[{\"name\":\""+name+"\",\"index\":"+st+"}]}");
		}
	}
	/**
	 * name is required and state is optional; state 0 shows "released" and any other value
	 * "pressed".
	 */
	public class KeyInfo extends DevComponentBase{
		@Override
		public Object Clone() {
			KeyInfo ki = new KeyInfo();
			ki.name = name;
			ki.state = state;
			return ki;
		}
		KeyInfo(){
			class_name = "Key";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				state = obj.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		public int state;
		private TextView tv;
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			txt.setTextSize(12);
			txt.setTextColor(Color.WHITE);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				tv.setText(name+":"+(state==0?"released":"pressed"));
			}
		}
	}
	/**
	 * Both keys are optional and parseJson always returns true; the display shows the raw adc
	 * integer.
	 */
	public class Magnetic extends DevComponentBase{
		@Override
		public Object Clone() {
			Magnetic mi = new Magnetic();
			mi.name = name;
			mi.adc = adc;
			return mi;
		}
		Magnetic(){
			class_name = "Magnetic";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				adc = obj.getInt("adc");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		public int adc;
		public TextView tv;
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			txt.setTextSize(12);
			txt.setTextColor(Color.WHITE);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				tv.setText("磁场强度:"+adc);
			}
		}
	}
	/**
	 * A missing name falls back to "gps"; the other four fields are optional and keep their
	 * previous values.
	 */
	public class GpsInfo extends DevComponentBase{

		@Override
		public Object Clone() {
			GpsInfo gi = new GpsInfo();
			gi.name = name;
			gi.Latitude = Latitude;
			gi.Longitude = Longitude;
			gi.ts = ts;
			gi.status = status;
			return gi;
		}

		GpsInfo(){
			class_name = "GPS";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				name = "gps";
			}
			try {
				ts = obj.getString("ts");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				Latitude = obj.getString("Latitude");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				Longitude = obj.getString("Longitude");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				status = obj.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		public String Latitude;
		public String Longitude;
		/**
		 * Latitude, Longitude and status start null, so the text shows "null" for them until a
		 * reply sets them, while ts starts empty.
		 */
		public String status;
		public String ts = "";
		public TextView tv;
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			txt.setTextSize(12);
			// No gravity call here, so the three-line text keeps the TextView's default alignment.
			txt.setTextColor(Color.WHITE);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				tv.setText("模块名:"+(name+" 状态:"+status+"\nGPS时间:"+ts+"\n"+Latitude+"-"+Longitude));
			}
		}
	}
	/**
	 * onoff is read from the "state" key and is required; name is optional.
	 */
	public class LightInfo extends DevComponentBase{
		public int onoff;
		public Button lightbtn;
		public TextView tv;
		@Override
		public Object Clone() {
			LightInfo li = new LightInfo();
			li.name = name;
			li.onoff = onoff;
			return li;
		}
		LightInfo(){
			class_name = "Light";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				onoff = obj.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		/**
		 * Builds no view; the state is shown through the button passed to setLightbtn.
		 */
		@Override
		public View initUI(Context c) {
			return null;
		}
		// toggles the current state; the argument is not used here
		public void operate(boolean st) {
			// Example: onoff 0 sends "state":1, and any non-zero onoff sends "state":0; onoff
			// itself changes only when a later reply is parsed.
			NativeCaller.sendJsonCmd(mCameraParamsBean.did, 1547, "{\"op\":\"set\",\""+class_name+"\":" +
					"[{\"name\":\""+name+"\",\"state\":"+(onoff==0?1:0)+"}]}");
		}
		/**
		 * This button belongs to the component and is separate from the container's lightbtn
		 * field.
		 */
		public void setLightbtn(Button lightbtn2) {
			lightbtn = lightbtn2;
		}
		@Override
		public void updateUI() {
			Log.d(TAG, class_name+" "+name+"updateUI");
			if(tv != null){
				tv.setText(name+":"+(onoff==0?"灭":"亮"));
			}
			if(lightbtn != null){
			    lightbtn.setBackgroundResource(onoff==0?R.drawable.light_off:R.drawable.light_on);
			}
		}
	}
	/**
	 * Reuses the Light parsing and display, but with its own key, command and drawables.
	 */
	public class IndicatorInfo extends LightInfo{
		@Override
		public Object Clone() {
			IndicatorInfo ii = new IndicatorInfo();
			ii.name = name;
			ii.onoff = onoff;
			return ii;
		}
		IndicatorInfo(){
			super();
			class_name = "Indicator";
		}
		@Override
		public void operate(boolean st) {
			NativeCaller.sendJsonCmd(mCameraParamsBean.did, 1547, 
					"{\"op\":\"set\",\"IndicaEnable\":"+(st?"true":"false")+",\""+class_name+"\":[{\"name\":\""+name+"\",\"state\":"+(onoff==0?1:0)+"}]}");
		}
		@Override
		public void updateUI() {
			Log.d(TAG, class_name+" "+name+"updateUI");
			if(tv != null){
				tv.setText(name+":"+(onoff==0?"灭":"亮"));
			}
			if(lightbtn != null){
			    lightbtn.setBackgroundResource(onoff==0?R.drawable.indicator_off:R.drawable.indicator_on);
			}
		}
	}
	/**
	 * All five keys are read in one try block; the first missing key returns false, keeping the
	 * fields read before it and leaving later ones unchanged.
	 */
	public class VideoSource extends DevComponentBase{
		public String inputFormat;
		public int width;
		public int height;
		public int fps;
		@Override
		public Object Clone() {
			VideoSource vs = new VideoSource();
			vs.name = name;
			vs.width = width;
			vs.height = height;
			vs.fps = fps;
			vs.inputFormat = inputFormat;
			return vs;
		}
		VideoSource(){
			class_name = "VideoSource";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				name = obj.getString("name");
				inputFormat = obj.getString("fmt"); 
				width = obj.getInt("width");
				height = obj.getInt("height");
				fps = obj.getInt("fps");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		private TextView tv;
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			// Uses 18sp where the other components use 12sp.
			txt.setTextSize(18);
			txt.setTextColor(Color.WHITE);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				String szres = "";
				// Width 1280 maps to "1", 1920 to "2", any other to "0"; fps 25 maps to "P" and
				// any other to "N". Example: fmt "x", 1920 wide at 25 fps shows "x - 2P".
				if(width == 1280){
					szres = "1";
				}else if(width == 1920){
					szres = "2";
				}else{
					szres = "0";
				}
				String szfps = "";
				if(fps == 25){
					szfps = "P";
				}else{
					szfps = "N";
				}
				tv.setText(inputFormat+" - "+szres+szfps);
			}
		}
	}
	/**
	 * state and name are required; volt is optional and keeps its previous value.
	 */
	public class ChargeInfo extends DevComponentBase{
		public int state;
		@Override
		public Object Clone() {
			ChargeInfo ci = new ChargeInfo();
			ci.state = state;
			ci.volt = volt;
			ci.name = name;
			return ci;
		}
		ChargeInfo(){
			class_name = "Charge";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				state = obj.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				volt = obj.getInt("volt");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		public int volt;
		private TextView tv;
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			txt.setTextSize(12);
			txt.setTextColor(Color.WHITE);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				// States 0, 1 and 2 each have a label followed by the voltage; any other state
				// shows an error text without voltage.
				if(state == 0){
					tv.setText("未充电 电压:"+volt+"mV");
				}else if(state == 1){
					tv.setText("正在充电 电压:"+volt+"mV");
				}else if(state == 2){
					tv.setText("电量已满 电压:"+volt+"mV");
				}else{
					tv.setText("充电未知错误");
				}
			}
		}
	}
	/**
	 * state and name are required; capacity, type and remain are optional, and capacity and remain
	 * are read as int and widened to long.
	 */
	public class DevComponDiskInfo extends DevComponentBase{
		public int state;
		public long capacity;
		@Override
		public Object Clone() {
			DevComponDiskInfo di = new DevComponDiskInfo();
			di.state = state;
			di.capacity = capacity;
			di.remain = remain;
			di.type = type;
			di.name = name;
			return di;
		}
		public long remain;
		private String type;
		DevComponDiskInfo(){
			class_name = "Disk";
		}
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				state = obj.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				capacity = obj.getInt("capacity");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				type = obj.getString("type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				remain = obj.getInt("remain");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		private TextView tv;
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);

			linear.setOrientation(LinearLayout.HORIZONTAL);
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			txt.setTextSize(12);
			txt.setTextColor(Color.WHITE);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				// State 0 shows a no-storage text, state 1 shows type, capacity and remain, and
				// any other state shows a card-error text.
				if(state == 0){
					tv.setText("无存储器");
				}else if(state == 1){
					tv.setText(type+" 容量"+capacity+" 剩余:"+remain);
				}else{
					tv.setText("存储卡错误");
				}
			}
		}
	}
	public class TempInfo extends DevComponentBase{
		public float targetTemp;
		public float envTemp;
		public TextView tv;
		@Override
		public Object Clone() {
			TempInfo ti = new TempInfo();
			ti.name = name;
			ti.targetTemp = targetTemp;
			ti.envTemp = envTemp;
			return ti;
		}
		TempInfo(){
			class_name = "Temp";
		}
		/**
		 * Only env is required; both values are read as int and kept as float, so env 25 with
		 * target 30 shows "环境温度:25.0℃ 目标温度:30.0℃".
		 */
		@Override
		public boolean parseJson(JSONObject obj) {
			try {
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				targetTemp = obj.getInt("target");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				envTemp = obj.getInt("env");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		public View initUI(Context c) {
			mActivity = (Activity) c;
			LinearLayout linear = new LinearLayout(c);
			
			linear.setOrientation(LinearLayout.HORIZONTAL); 
			linear.setPadding(5, 5, 5, 5);
			linear.setGravity(Gravity.LEFT);
			TextView txt = new TextView(c);
			txt.setTextSize(12);
			txt.setTextColor(Color.WHITE);
			txt.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams wlayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wlayoutParams.setMargins(3*5, 5, 5, 5);
			txt.setLayoutParams(wlayoutParams);
			tv = txt;
			linear.addView(txt);
			updateUI();
			return linear;
		}
		@Override
		public void updateUI() {
			if(tv != null){
				tv.setText("环境温度:"+envTemp+"℃ 目标温度:"+targetTemp+"℃");
			}
		}
		
	}
	/**
	 * Scales by display density and adds 0.5 before truncation to round to the nearest pixel: 7dp
	 * at density 1.5 is 10.5, plus 0.5 is 11.0, giving 11.
	 */
	public int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
