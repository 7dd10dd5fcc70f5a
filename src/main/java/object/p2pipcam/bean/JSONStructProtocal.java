/*
 * Maps the camera's JSON settings blocks to Java objects and back, using org.json. Each struct
 * extends the inner Struct base, which finds the struct's object under a fixed key. parseJSON
 * passes that object to the struct's read, which overwrites only the fields present, and
 * toJSONString wraps the output of write under the same key. A nested struct is parsed by calling
 * parseJSON on its parent's object, so its key is looked up one level down. The structs are inner
 * classes, so each one needs an enclosing JSONStructProtocal instance; the static helpers convert
 * arrays and week schedules.
 */
package object.p2pipcam.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON bodies of the camera requests and replies (see Cmds). Each struct is one object under
 * its top-level key, e.g. {"Audio":{"AecEnable":true,"AudioInCfg":{...},"AudioOutCfg":{...}}},
 * with one key per field, the field's own name, used both ways. A nested struct is the object
 * under its field name, a week is an array of 8 timer objects (index 0 = every day, 1..7 =
 * Mon..Sun), a period is {"Start":hhmmss,"End":hhmmss}. A field a reply leaves out keeps its value.
 */
public class JSONStructProtocal {

	/** A struct read from and written as the object under its key. */
	public abstract class Struct {
		/**
		 * The key is matched as one literal member name, so a dotted key such as "WiFi.STA" is not
		 * a path.
		 */
		private final String key;

		Struct(String key) {
			this.key = key;
		}

		/**
		 * Implementations pass each field's current value as the opt default, so a reply is merged
		 * into the struct instead of replacing it.
		 */
		abstract void read(JSONObject o);

		/**
		 * Returns only the inner object, without the key; a parent puts it under its own field
		 * name.
		 */
		abstract JSONObject write() throws JSONException;

		/** Reads the object under this struct's key; false when json has none. */
		public boolean parseJSON(JSONObject json) {
			// A null json, a missing key, or a value that is not an object all return false and
			// leave every field untouched.
			JSONObject o = json == null ? null : json.optJSONObject(key);
			if (o == null) return false;
			read(o);
			return true;
		}

		public String toJSONString() {
			try {
				// E.g. an IPCNetSnapShoot_st with ViCh 1 gives {"SnapShoot":{"ViCh":1}}.
				return new JSONObject().put(key, write()).toString();
			} catch (JSONException e) {
				// A failed write yields the empty object text instead of an exception, so the
				// caller still gets valid JSON.
				return "{}";
			}
		}
	}

	/** "Audio": audio input and output settings. */
	public class IPCNetAudioCfg_st extends Struct {
		public boolean AecEnable;
		/**
		 * Nested structs are created once and then refilled in place by read, so any reference
		 * kept to them sees later replies.
		 */
		public IPCNetAudioInCfg_st AudioInCfg = new IPCNetAudioInCfg_st();
		public IPCNetAudioOutCfg_st AudioOutCfg = new IPCNetAudioOutCfg_st();
		public IPCNetAudioCfg_st() { super("Audio"); }

		void read(JSONObject o) {
			AecEnable = o.optBoolean("AecEnable", AecEnable);
			// Gets the Audio object itself, so "AudioInCfg" is looked up inside it; if the
			// sub-object is missing, the earlier values are kept.
			AudioInCfg.parseJSON(o);
			AudioOutCfg.parseJSON(o);
		}

		JSONObject write() throws JSONException {
			// Gives {"AecEnable":..,"AudioInCfg":{..},"AudioOutCfg":{..}}; the nested structs add
			// no keys of their own here.
			return new JSONObject().put("AecEnable", AecEnable).put("AudioInCfg", AudioInCfg.write())
					.put("AudioOutCfg", AudioOutCfg.write());
		}
	}

	/** "AudioInCfg" (inside "Audio"). */
	public class IPCNetAudioInCfg_st extends Struct {
		public int Vol, Bitrate, BitrateMin, BitrateMax, Chnl, ChnlMax, SampleFreq;
		public boolean Mute;
		public String Enc = "";
		/**
		 * The lists start empty rather than null, so the json helpers in write can iterate them
		 * before any reply arrives.
		 */
		public String[] EncList = new String[0];
		public int[] SampleFreqList = new int[0];
		public IPCNetAudioInCfg_st() { super("AudioInCfg"); }

		void read(JSONObject o) {
			Vol = o.optInt("Vol", Vol);
			Bitrate = o.optInt("Bitrate", Bitrate);
			BitrateMin = o.optInt("BitrateMin", BitrateMin);
			BitrateMax = o.optInt("BitrateMax", BitrateMax);
			Chnl = o.optInt("Chnl", Chnl);
			ChnlMax = o.optInt("ChnlMax", ChnlMax);
			SampleFreq = o.optInt("SampleFreq", SampleFreq);
			Mute = o.optBoolean("Mute", Mute);
			Enc = o.optString("Enc", Enc);
			// A missing list keeps the old array; a present list replaces it completely and takes
			// the reply's length.
			EncList = strs(o.optJSONArray("EncList"), EncList);
			SampleFreqList = ints(o.optJSONArray("SampleFreqList"), SampleFreqList);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Vol", Vol).put("Bitrate", Bitrate).put("BitrateMin", BitrateMin)
					.put("BitrateMax", BitrateMax).put("Chnl", Chnl).put("ChnlMax", ChnlMax)
					.put("SampleFreq", SampleFreq).put("Mute", Mute).put("Enc", Enc)
					.put("EncList", json(EncList)).put("SampleFreqList", json(SampleFreqList));
		}
	}

	/** "AudioOutCfg" (inside "Audio"). */
	public class IPCNetAudioOutCfg_st extends Struct {
		public int Vol;
		public boolean Mute;
		public String Dec = "";
		public String[] DecList = new String[0];
		public IPCNetAudioOutCfg_st() { super("AudioOutCfg"); }

		void read(JSONObject o) {
			Vol = o.optInt("Vol", Vol);
			Mute = o.optBoolean("Mute", Mute);
			Dec = o.optString("Dec", Dec);
			DecList = strs(o.optJSONArray("DecList"), DecList);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Vol", Vol).put("Mute", Mute).put("Dec", Dec).put("DecList", json(DecList));
		}
	}

	/** "User": a change of the camera's password (Op "Change"). */
	public class IPCNetUserInfo_st extends Struct {
		public String Op = "";
		public String Passwd = "";
		public IPCNetUserInfo_st() { super("User"); }

		void read(JSONObject o) {
			Op = o.optString("Op", Op);
			Passwd = o.optString("Passwd", Passwd);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Op", Op).put("Passwd", Passwd);
		}
	}

	/** "SnapShoot": which video input to take a snapshot of. */
	public class IPCNetSnapShoot_st extends Struct {
		public int ViCh;
		public IPCNetSnapShoot_st() { super("SnapShoot"); }

		void read(JSONObject o) {
			ViCh = o.optInt("ViCh", ViCh);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("ViCh", ViCh);
		}
	}

	/** "Login": no field is used. */
	public class MSG_LOGIN_t extends Struct {
		public MSG_LOGIN_t() { super("Login"); }

		void read(JSONObject o) {
		}

		/**
		 * Puts nothing, so toJSONString sends {"Login":{}} and this write cannot throw.
		 */
		JSONObject write() {
			return new JSONObject();
		}
	}

	/** "WiFi.AP": the camera's own access point. */
	public class IPCNetWiFiAPInfo_t extends Struct {
		public boolean UseCustom, SufixMode, HideSSID, DHCP;
		public int SufixLen, SufixUuidPos;
		public String Dot = "", Prefix = "", Ssid = "", Pwd = "";
		public IPCNetWiFiAPInfo_t() { super("WiFi.AP"); }

		void read(JSONObject o) {
			UseCustom = o.optBoolean("UseCustom", UseCustom);
			SufixMode = o.optBoolean("SufixMode", SufixMode);
			HideSSID = o.optBoolean("HideSSID", HideSSID);
			DHCP = o.optBoolean("DHCP", DHCP);
			SufixLen = o.optInt("SufixLen", SufixLen);
			SufixUuidPos = o.optInt("SufixUuidPos", SufixUuidPos);
			Dot = o.optString("Dot", Dot);
			Prefix = o.optString("Prefix", Prefix);
			Ssid = o.optString("Ssid", Ssid);
			Pwd = o.optString("Pwd", Pwd);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("UseCustom", UseCustom).put("SufixMode", SufixMode).put("HideSSID", HideSSID)
					.put("DHCP", DHCP).put("SufixLen", SufixLen).put("SufixUuidPos", SufixUuidPos).put("Dot", Dot)
					.put("Prefix", Prefix).put("Ssid", Ssid).put("Pwd", Pwd);
		}
	}

	/** "Md": the motion alarm, its schedule and what it triggers. */
	public class IPCNetMdAlarmCfg_st extends Struct {
		public boolean Enable;
		public String Type = "";
		/**
		 * week() builds eight new timers on each call, so this schedule shares no timer objects
		 * with any other struct.
		 */
		public IPCNetTimerCfg_st[] Week = week();
		public IPCNetMdCfg_st md = new IPCNetMdCfg_st();
		public IPCNetAlarmTriggerOperation_st Operation = new IPCNetAlarmTriggerOperation_st();
		public IPCNetMdAlarmCfg_st() { super("Md"); }

		void read(JSONObject o) {
			Enable = o.optBoolean("Enable", Enable);
			Type = o.optString("Type", Type);
			// Merges the timer objects into Week by array index; readWeek covers arrays that are
			// too short or too long.
			readWeek(o.optJSONArray("Week"), Week);
			md.parseJSON(o);
			Operation.parseJSON(o);
		}

		JSONObject write() throws JSONException {
			// The motion settings are written under lowercase "md", the same key that read looks
			// up.
			return new JSONObject().put("Enable", Enable).put("Type", Type).put("Week", json(Week))
					.put("md", md.write()).put("Operation", Operation.write());
		}
	}

	/** "md" (inside "Md"): sensitivity 1..10, video input and detection area. */
	public class IPCNetMdCfg_st extends Struct {
		public int Sensitive, Vi;
		public IPCNetMdArea_st Area = new IPCNetMdArea_st();
		public IPCNetMdCfg_st() { super("md"); }

		void read(JSONObject o) {
			Sensitive = o.optInt("Sensitive", Sensitive);
			Vi = o.optInt("Vi", Vi);
			Area.parseJSON(o);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Sensitive", Sensitive).put("Vi", Vi).put("Area", Area.write());
		}
	}

	/** "Area" (inside "md"): one bit per grid cell, 32 cells a word; the screens use words 0..5. */
	public class IPCNetMdArea_st extends Struct {
		/**
		 * Defaults to 32 zero words; a reply's BitMask replaces the whole array, so its length
		 * follows the reply.
		 */
		public int[] BitMask = new int[32];
		public IPCNetMdArea_st() { super("Area"); }

		void read(JSONObject o) {
			BitMask = ints(o.optJSONArray("BitMask"), BitMask);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("BitMask", json(BitMask));
		}
	}

	/** "Operation" (inside "Md"): recording and snapshots an alarm triggers. */
	public class IPCNetAlarmTriggerOperation_st extends Struct {
		public IPCNetAlarmRecCfg_st RecCfg = new IPCNetAlarmRecCfg_st();
		public IPCNetAlarmSnapCfg_st SnapCfg = new IPCNetAlarmSnapCfg_st();
		public IPCNetAlarmTriggerOperation_st() { super("Operation"); }

		void read(JSONObject o) {
			RecCfg.parseJSON(o);
			SnapCfg.parseJSON(o);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("RecCfg", RecCfg.write()).put("SnapCfg", SnapCfg.write());
		}
	}

	/** "RecCfg" (inside "Operation"): seconds recorded, of them before the alarm. */
	public class IPCNetAlarmRecCfg_st extends Struct {
		public boolean Enable;
		public int RecTime, PreRecTime;
		public IPCNetUploadCfg_st UploadCfg = new IPCNetUploadCfg_st();
		public IPCNetAlarmRecCfg_st() { super("RecCfg"); }

		void read(JSONObject o) {
			Enable = o.optBoolean("Enable", Enable);
			RecTime = o.optInt("RecTime", RecTime);
			PreRecTime = o.optInt("PreRecTime", PreRecTime);
			UploadCfg.parseJSON(o);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Enable", Enable).put("RecTime", RecTime).put("PreRecTime", PreRecTime)
					.put("UploadCfg", UploadCfg.write());
		}
	}

	/** "SnapCfg" (inside "Operation"): pictures taken and their interval. */
	public class IPCNetAlarmSnapCfg_st extends Struct {
		public boolean Enable;
		public int PicNum, Interval;
		public IPCNetUploadCfg_st UploadCfg = new IPCNetUploadCfg_st();
		public IPCNetAlarmSnapCfg_st() { super("SnapCfg"); }

		void read(JSONObject o) {
			Enable = o.optBoolean("Enable", Enable);
			PicNum = o.optInt("PicNum", PicNum);
			Interval = o.optInt("Interval", Interval);
			UploadCfg.parseJSON(o);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Enable", Enable).put("PicNum", PicNum).put("Interval", Interval)
					.put("UploadCfg", UploadCfg.write());
		}
	}

	/** "UploadCfg": where alarm recordings and pictures go. */
	public class IPCNetUploadCfg_st extends Struct {
		public boolean Local, P2P, FTP, Email, Cloud;
		public IPCNetUploadCfg_st() { super("UploadCfg"); }

		void read(JSONObject o) {
			Local = o.optBoolean("Local", Local);
			P2P = o.optBoolean("P2P", P2P);
			FTP = o.optBoolean("FTP", FTP);
			Email = o.optBoolean("Email", Email);
			Cloud = o.optBoolean("Cloud", Cloud);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Local", Local).put("P2P", P2P).put("FTP", FTP).put("Email", Email)
					.put("Cloud", Cloud);
		}
	}

	/** "PrePointList": the preset point list (reply 1477); no field is read. */
	public class IPCNETPrePointList_st extends Struct {
		public IPCNETPrePointList_st() { super("PrePointList"); }

		void read(JSONObject o) {
		}

		/**
		 * Writes an empty object, so the request carries {"PrePointList":{}}.
		 */
		JSONObject write() {
			return new JSONObject();
		}
	}

	/** "RecCfg.Get": which video input and storage the recorder settings are asked for. */
	public class IPCNetRecordGetCfg_st extends Struct {
		public int Vi;
		public String Path = "";
		public IPCNetRecordGetCfg_st() { super("RecCfg.Get"); }

		void read(JSONObject o) {
			Vi = o.optInt("Vi", Vi);
			Path = o.optString("Path", Path);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Vi", Vi).put("Path", Path);
		}
	}

	/** "RecCfg": the recorder (SD card) settings and disk state. */
	public class IPCNetRecordCfg2_st extends Struct {
		public boolean Enable, AutoDel;
		/** Ch 0 main, 1 sub stream; Mode 0 auto, 1 manual; RecMins is an index into RecMinsOption. */
		public int Vi, Ch, Mode, RecMins, PackageType;
		/**
		 * optLong keeps a ReserveSize larger than the int range.
		 */
		public long ReserveSize;
		public int[] RecMinsOption = new int[0];
		public IPCNetTimerCfg_st[] RecTime = week();
		public IPCNetDiskInfo_st DiskInfo = new IPCNetDiskInfo_st();
		/**
		 * Uses the same "RecCfg" key as IPCNetRecordCfg_st, so either class can parse the same
		 * reply; this one reads every field.
		 */
		public IPCNetRecordCfg2_st() { super("RecCfg"); }

		void read(JSONObject o) {
			Enable = o.optBoolean("Enable", Enable);
			AutoDel = o.optBoolean("AutoDel", AutoDel);
			Vi = o.optInt("Vi", Vi);
			Ch = o.optInt("Ch", Ch);
			Mode = o.optInt("Mode", Mode);
			RecMins = o.optInt("RecMins", RecMins);
			PackageType = o.optInt("PackageType", PackageType);
			ReserveSize = o.optLong("ReserveSize", ReserveSize);
			RecMinsOption = ints(o.optJSONArray("RecMinsOption"), RecMinsOption);
			readWeek(o.optJSONArray("RecTime"), RecTime);
			DiskInfo.parseJSON(o);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Enable", Enable).put("AutoDel", AutoDel).put("Vi", Vi).put("Ch", Ch)
					.put("Mode", Mode).put("RecMins", RecMins).put("PackageType", PackageType)
					.put("ReserveSize", ReserveSize).put("RecMinsOption", json(RecMinsOption))
					.put("RecTime", json(RecTime)).put("DiskInfo", DiskInfo.write());
		}
	}

	/** "RecCfg" as old-protocol cameras answer it: only the disk is read. */
	public class IPCNetRecordCfg_st extends Struct {
		public IPCNetDiskInfo_st DiskInfo = new IPCNetDiskInfo_st();
		public IPCNetRecordCfg_st() { super("RecCfg"); }

		void read(JSONObject o) {
			DiskInfo.parseJSON(o);
		}

		JSONObject write() throws JSONException {
			// Only DiskInfo is written, so a request built from this class carries no recorder
			// settings.
			return new JSONObject().put("DiskInfo", DiskInfo.write());
		}
	}

	/** "DiskInfo" (inside "RecCfg"): the storage card. */
	public class IPCNetDiskInfo_st extends Struct {
		public int Total, Free;
		public String Path = "";
		public boolean isValid;
		public IPCNetDiskInfo_st() { super("DiskInfo"); }

		void read(JSONObject o) {
			Total = o.optInt("Total", Total);
			Free = o.optInt("Free", Free);
			Path = o.optString("Path", Path);
			isValid = o.optBoolean("isValid", isValid);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Total", Total).put("Free", Free).put("Path", Path).put("isValid", isValid);
		}
	}

	/** "CloudStorage": cloud recording, Mode 0 auto, 1 manual, and its schedule. */
	public class IPCNetCloudStorageCFG_st extends Struct {
		public boolean Enable;
		public int Mode;
		public IPCNetTimerCfg_st[] Week = week();
		public IPCNetCloudStorageCFG_st() { super("CloudStorage"); }

		void read(JSONObject o) {
			Enable = o.optBoolean("Enable", Enable);
			Mode = o.optInt("Mode", Mode);
			readWeek(o.optJSONArray("Week"), Week);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Enable", Enable).put("Mode", Mode).put("Week", json(Week));
		}
	}

	/** "Timer": one day of a schedule, Day 0 = every day, 1..7 = Mon..Sun. */
	public class IPCNetTimerCfg_st extends Struct {
		public boolean Enable;
		public int Day, PeriodMaxCnt;
		public List<IPCNetPeriod_st> Period = new ArrayList<IPCNetPeriod_st>();
		public IPCNetTimerCfg_st() { super("Timer"); }

		void read(JSONObject o) {
			Enable = o.optBoolean("Enable", Enable);
			Day = o.optInt("Day", Day);
			PeriodMaxCnt = o.optInt("PeriodMaxCnt", PeriodMaxCnt);
			JSONArray a = o.optJSONArray("Period");
			// A missing Period array keeps the current periods; a present one, even an empty one,
			// replaces all of them.
			if (a == null) return;
			Period.clear();
			for (int i = 0; i < a.length(); i++) {
				JSONObject p = a.optJSONObject(i);
				// Entries that are not objects are skipped, so the list can be shorter than the
				// array.
				if (p == null) continue;
				IPCNetPeriod_st period = new IPCNetPeriod_st();
				// A missing Start or End reads as 0, which is 000000.
				period.Start = p.optInt("Start");
				period.End = p.optInt("End");
				Period.add(period);
			}
		}

		JSONObject write() throws JSONException {
			JSONArray a = new JSONArray();
			// Each period is written as {"Start":hhmmss,"End":hhmmss}, in list order.
			for (IPCNetPeriod_st p : Period) a.put(new JSONObject().put("Start", p.Start).put("End", p.End));
			return new JSONObject().put("Enable", Enable).put("Day", Day).put("PeriodMaxCnt", PeriodMaxCnt).put("Period", a);
		}
	}

	/** A schedule: 8 timers, entry i for Day i. */
	IPCNetTimerCfg_st[] week() {
		// Each entry's Day starts equal to its index; read may later overwrite Day from a reply
		// without moving the timer to another slot.
		IPCNetTimerCfg_st[] w = new IPCNetTimerCfg_st[8];
		for (int i = 0; i < w.length; i++) {
			w[i] = new IPCNetTimerCfg_st();
			w[i].Day = i;
		}
		return w;
	}

	static void readWeek(JSONArray a, IPCNetTimerCfg_st[] w) {
		// Reads the first min(array length, 8) entries. A 3-entry array updates only timers 0..2,
		// entries after the eighth are ignored, and an entry that is not an object leaves its
		// timer unchanged.
		for (int i = 0; a != null && i < a.length() && i < w.length; i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null) w[i].read(o);
		}
	}

	static JSONArray json(IPCNetTimerCfg_st[] w) throws JSONException {
		JSONArray a = new JSONArray();
		// Writes every timer in index order, whether or not it is enabled.
		for (IPCNetTimerCfg_st t : w) a.put(t.write());
		return a;
	}

	static JSONArray json(int[] v) {
		JSONArray a = new JSONArray();
		for (int x : v) a.put(x);
		return a;
	}

	static JSONArray json(String[] v) {
		JSONArray a = new JSONArray();
		for (String x : v) a.put(x);
		return a;
	}

	/**
	 * A missing array keeps the old one. Otherwise the result takes the array's length, and an
	 * entry optInt cannot read becomes 0: [5,"x"] gives {5,0}.
	 */
	static int[] ints(JSONArray a, int[] old) {
		if (a == null) return old;
		int[] v = new int[a.length()];
		for (int i = 0; i < v.length; i++) v[i] = a.optInt(i);
		return v;
	}

	static String[] strs(JSONArray a, String[] old) {
		if (a == null) return old;
		String[] v = new String[a.length()];
		for (int i = 0; i < v.length; i++) v[i] = a.optString(i);
		return v;
	}

	/** "WiFi.STA": the network the camera joins as a Wi-Fi station, and its address there. */
	public class IPCNetWiFiStaCfg_st extends Struct {
		public boolean Enable, DHCP;
		public String Ssid = "", Pwd = "", IP = "", Netmask = "", Gateway = "", DNS1 = "", DNS2 = "";
		public IPCNetWiFiStaCfg_st() { super("WiFi.STA"); }

		void read(JSONObject o) {
			Enable = o.optBoolean("Enable", Enable);
			DHCP = o.optBoolean("DHCP", DHCP);
			Ssid = o.optString("Ssid", Ssid);
			Pwd = o.optString("Pwd", Pwd);
			IP = o.optString("IP", IP);
			Netmask = o.optString("Netmask", Netmask);
			Gateway = o.optString("Gateway", Gateway);
			DNS1 = o.optString("DNS1", DNS1);
			DNS2 = o.optString("DNS2", DNS2);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Enable", Enable).put("DHCP", DHCP).put("Ssid", Ssid).put("Pwd", Pwd)
					.put("IP", IP).put("Netmask", Netmask).put("Gateway", Gateway).put("DNS1", DNS1).put("DNS2", DNS2);
		}
	}

	/** "WiFi.Scan": the networks the camera sees, each {"Ssid","Security","Dbm0"} (Dbm0: signal 0..100). */
	public class IPCNetWiFiScan_st extends Struct {
		public WifiScanBean[] ScanList = new WifiScanBean[0];
		public IPCNetWiFiScan_st() { super("WiFi.Scan"); }

		void read(JSONObject o) {
			JSONArray a = o.optJSONArray("ScanList");
			if (a == null) return;
			// A present list is rebuilt to its exact length. An entry that is not an object still
			// gets an empty WifiScanBean, so no slot is left null.
			ScanList = new WifiScanBean[a.length()];
			for (int i = 0; i < a.length(); i++) {
				JSONObject w = a.optJSONObject(i);
				ScanList[i] = new WifiScanBean();
				if (w == null) continue;
				ScanList[i].setSsid(w.optString("Ssid"));
				ScanList[i].setSecurity(w.optString("Security"));
				ScanList[i].setDbm0(w.optInt("Dbm0"));
			}
		}

		JSONObject write() throws JSONException {
			JSONArray a = new JSONArray();
			for (WifiScanBean w : ScanList) {
				a.put(new JSONObject().put("Ssid", w.getSsid()).put("Security", w.getSecurity()).put("Dbm0", w.getDbm0()));
			}
			return new JSONObject().put("ScanList", a);
		}
	}

	/** "Net.Eth": the wired network's address, from DHCP or static. */
	public class IPCNetEthCfg_st extends Struct {
		public boolean DHCP;
		public String IP = "", Netmask = "", Gateway = "", DNS1 = "", DNS2 = "";
		public IPCNetEthCfg_st() { super("Net.Eth"); }

		void read(JSONObject o) {
			DHCP = o.optBoolean("DHCP", DHCP);
			IP = o.optString("IP", IP);
			Netmask = o.optString("Netmask", Netmask);
			Gateway = o.optString("Gateway", Gateway);
			DNS1 = o.optString("DNS1", DNS1);
			DNS2 = o.optString("DNS2", DNS2);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("DHCP", DHCP).put("IP", IP).put("Netmask", Netmask).put("Gateway", Gateway)
					.put("DNS1", DNS1).put("DNS2", DNS2);
		}
	}

	/** "Net.Mobile": the 3G/4G modem, enable 1 = on (the shape SettingActivity.setNetworkMobileSetting sends). */
	public class IPCNetMobile_st extends Struct {
		/**
		 * Read and written as a number, not a boolean.
		 */
		public int enable;
		public String type = "", ip = "";
		public IPCNetMobile_st() { super("Net.Mobile"); }

		void read(JSONObject o) {
			enable = o.optInt("enable", enable);
			type = o.optString("type", type);
			ip = o.optString("ip", ip);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("enable", enable).put("type", type).put("ip", ip);
		}
	}

	/** "Net.Strategy": the network the camera prefers, Prefer "Eth", "Wifi" or "Mobile" (Dev.Info's names). */
	public class IPCNetStrategy_st extends Struct {
		public String Prefer = "";
		public IPCNetStrategy_st() { super("Net.Strategy"); }

		void read(JSONObject o) {
			Prefer = o.optString("Prefer", Prefer);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Prefer", Prefer);
		}
	}

	/**
	 * The clock part of "Dev.Info": Date {Year, Mon 1..12, Day}, Time {Hour, Min, Sec} as Europe/London
	 * wall-clock time (SettingActivity reads it so) and TimeZone in 12-minute steps east of UTC
	 * (SettingDateActivity.getTimeZoneString).
	 */
	public class IPCNetDevTime_st extends Struct {
		public int Year, Mon, Day, Hour, Min, Sec, TimeZone;
		public IPCNetDevTime_st() { super("Dev.Info"); }

		void read(JSONObject o) {
			// Date and Time are optional independently: a reply with only Time updates the hour,
			// minute and second and keeps the stored date.
			JSONObject d = o.optJSONObject("Date"), t = o.optJSONObject("Time");
			if (d != null) {
				Year = d.optInt("Year", Year);
				Mon = d.optInt("Mon", Mon);
				Day = d.optInt("Day", Day);
			}
			if (t != null) {
				Hour = t.optInt("Hour", Hour);
				Min = t.optInt("Min", Min);
				Sec = t.optInt("Sec", Sec);
			}
			// TimeZone sits directly in the Dev.Info object, beside Date and Time rather than
			// inside either one.
			TimeZone = o.optInt("TimeZone", TimeZone);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Date", new JSONObject().put("Year", Year).put("Mon", Mon).put("Day", Day))
					.put("Time", new JSONObject().put("Hour", Hour).put("Min", Min).put("Sec", Sec)).put("TimeZone", TimeZone);
		}
	}

	/** "OSD": the texts the camera draws on its picture. */
	public class IPCNetOsdCfg_st extends Struct {
		public IPCNetOsdItem_st[] Osd = new IPCNetOsdItem_st[0];
		public IPCNetOsdCfg_st() { super("OSD"); }

		void read(JSONObject o) {
			JSONArray a = o.optJSONArray("Osd");
			if (a == null) return;
			// A present Osd array rebuilds the items to its length; each item is read straight
			// from its array element, so the item's own "Osd" key is not used here.
			Osd = new IPCNetOsdItem_st[a.length()];
			for (int i = 0; i < Osd.length; i++) {
				Osd[i] = new IPCNetOsdItem_st();
				JSONObject item = a.optJSONObject(i);
				// An entry that is not an object leaves its item at the defaults: Show false, Text
				// "" and Pos 0.
				if (item != null) Osd[i].read(item);
			}
		}

		JSONObject write() throws JSONException {
			JSONArray a = new JSONArray();
			// Each item writes only its fields, with no key wrapper, as one array element.
			for (IPCNetOsdItem_st item : Osd) a.put(item.write());
			return new JSONObject().put("Osd", a);
		}
	}

	/** One text of "OSD": shown or not, Pos its corner (0 top left, 1 top right, 2 bottom left, 3 bottom right). */
	public class IPCNetOsdItem_st extends Struct {
		public boolean Show;
		public String Text = "";
		public int Pos;
		public IPCNetOsdItem_st() { super("Osd"); }

		void read(JSONObject o) {
			Show = o.optBoolean("Show", Show);
			Text = o.optString("Text", Text);
			Pos = o.optInt("Pos", Pos);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Show", Show).put("Text", Text).put("Pos", Pos);
		}
	}

	/** "VideoEnc": the main and the sub stream's encoding. */
	public class IPCNetVideoEncodeCfg_st extends Struct {
		/**
		 * One class serves both streams; only the key passed to it differs, so each stream is
		 * found under its own name inside "VideoEnc".
		 */
		public IPCNetVideoStreamCfg_st MainStream = new IPCNetVideoStreamCfg_st("MainStream");
		public IPCNetVideoStreamCfg_st SubStream = new IPCNetVideoStreamCfg_st("SubStream");
		public IPCNetVideoEncodeCfg_st() { super("VideoEnc"); }

		void read(JSONObject o) {
			MainStream.parseJSON(o);
			SubStream.parseJSON(o);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("MainStream", MainStream.write()).put("SubStream", SubStream.write());
		}
	}

	/** One stream of "VideoEnc": codec, resolution ("1280x720"), fps and kbps, each with the camera's options. */
	public class IPCNetVideoStreamCfg_st extends Struct {
		public String Codec = "", Resolution = "";
		public int FrameRate, BitRate;
		public String[] CodecList = new String[0], ResolutionList = new String[0];
		public int[] FrameRateList = new int[0], BitRateList = new int[0];
		/**
		 * The key comes from the caller, so the class itself is tied to no single member name.
		 */
		public IPCNetVideoStreamCfg_st(String key) { super(key); }

		void read(JSONObject o) {
			Codec = o.optString("Codec", Codec);
			Resolution = o.optString("Resolution", Resolution);
			FrameRate = o.optInt("FrameRate", FrameRate);
			BitRate = o.optInt("BitRate", BitRate);
			CodecList = strs(o.optJSONArray("CodecList"), CodecList);
			ResolutionList = strs(o.optJSONArray("ResolutionList"), ResolutionList);
			FrameRateList = ints(o.optJSONArray("FrameRateList"), FrameRateList);
			BitRateList = ints(o.optJSONArray("BitRateList"), BitRateList);
		}

		JSONObject write() throws JSONException {
			return new JSONObject().put("Codec", Codec).put("Resolution", Resolution).put("FrameRate", FrameRate)
					.put("BitRate", BitRate).put("CodecList", json(CodecList)).put("ResolutionList", json(ResolutionList))
					.put("FrameRateList", json(FrameRateList)).put("BitRateList", json(BitRateList));
		}
	}
}
