package object.p2pipcam.utils;

import org.json.JSONObject;

import fenzhi.nativecaller.NativeCaller;

/**
 * The requests to a camera. Each sends its JSON with NativeCaller.sendJsonCmd(did, request, json);
 * the answer comes back through BridgeService to the registered ServiceStubs (the stub argument
 * is the sending screen's, registered there beforehand) as (did, reply, json).
 *
 * RULE: request number = reply number - 1. The screens show only the reply numbers they wait
 * for, so the constants below are reply numbers and each request goes out as its reply - 1;
 * a camera answers request n with reply n + 1. A get answers its struct's JSON (see
 * JSONStructProtocal for the keys), a set stores what it carries and answers {"ret":0}.
 *
 * setAvRecorderConf and setCloudStorageConf both wait for 1071, so both go out as request 1070;
 * a camera tells them apart by the JSON's top-level key ("RecCfg" or "CloudStorage") and keeps
 * it for the matching get (reply 1073 or 1552).
 * Replies whose request no code sends: 1041 (SettingTimerActivity), 1079 ("rfop"), 1477
 * ("PrePointList").
 */
public class Cmds {
	//                                                        request  JSON sent -> reply JSON
	public static final int SET_USER_INFO_REPLY = 1023;       // 1022 {"User":{..}} -> {"ret":0}
	public static final int GET_WIFI_AP_CFG_REPLY = 1027;     // 1026 {} -> {"WiFi.AP":{..}}
	public static final int SET_WIFI_AP_CFG_REPLY = 1029;     // 1028 {"WiFi.AP":{..}} -> {"ret":0}
	public static final int REBOOT_REPLY = 1031;              // 1030 {} -> {"ret":0}
	public static final int RESTORE_FACTORY_REPLY = 1033;     // 1032 {} -> {"ret":0}
	public static final int SET_MOBILE_NETWORK_REPLY = 1035;  // 1034 {"Net.Mobile":{enable,type,ip}} -> {"ret":0}
	public static final int GET_SNAPSHOT_REPLY = 1037;        // 1036 {"SnapShoot":{"ViCh":0}} -> {"ret":0}
	public static final int SET_AUDIO_CFG_REPLY = 1059;       // 1058 {"Audio":{..}} -> {"ret":0}
	public static final int GET_AUDIO_CFG_REPLY = 1061;       // 1060 {} -> {"Audio":{..}}
	public static final int SET_MOVE_ALARM_REPLY = 1067;      // 1066 {"Md":{..}} -> {"ret":0}
	public static final int GET_MOVE_ALARM_REPLY = 1069;      // 1068 {} -> {"Md":{..}}
	public static final int SET_RECORDER_REPLY = 1071;        // 1070 {"RecCfg":{..}} or {"CloudStorage":{..}} -> {"ret":0}
	public static final int GET_RECORDER_REPLY = 1073;        // 1072 {"RecCfg.Get":{"Vi","Path"}} -> {"RecCfg":{..}}
	public static final int GET_RECORD_INFO_REPLY = 1075;     // 1074 {"vi","date"} -> {"RecInfo":{vi,date,period:[{start,end,type}]}}
	public static final int REMOTE_FILE_OP_REPLY = 1077;      // 1076 {"vi","path","op"} -> {"ret":0}
	public static final int REMOTE_MEDIA_OP_REPLY = 1081;     // 1080 {"vi","path","op","speed"} -> {"ret":0}
	public static final int REMOTE_FILE_SEEK_REPLY = 1083;    // 1082 {"vi","path","pos"} -> {"ret":0}
	public static final int DEV_REC_OP_REPLY = 1085;          // 1084 {"vi","date","time","flag"} -> {"ret":0}
	public static final int GET_DEV_INFO_REPLY = 1095;        // 1094 {} -> {"Dev.Info":{..}}
	public static final int FORMAT_SDCARD_REPLY = 1508;       // 1507 {} -> {"ret":0}
	public static final int DEV_COMPONENT_REPLY = 1548;       // 1547 DevComponentStateContainer's {"op":..} -> component list/state
	public static final int GET_CLOUD_STORAGE_REPLY = 1552;   // 1551 {} -> {"CloudStorage":{..}}
	// network, date, firmware
	public static final int GET_WIFI_STA_CFG_REPLY = 1101;    // 1100 {} -> {"WiFi.STA":{..}}
	public static final int SET_WIFI_STA_CFG_REPLY = 1103;    // 1102 {"WiFi.STA":{..}} -> {"ret":0}
	public static final int GET_WIFI_SCAN_REPLY = 1105;       // 1104 {} -> {"WiFi.Scan":{"ScanList":[{Ssid,Security,Dbm0}..]}}
	public static final int GET_ETH_CFG_REPLY = 1107;         // 1106 {} -> {"Net.Eth":{..}}
	public static final int SET_ETH_CFG_REPLY = 1109;         // 1108 {"Net.Eth":{..}} -> {"ret":0}
	public static final int GET_MOBILE_NETWORK_REPLY = 1111;  // 1110 {} -> {"Net.Mobile":{enable,type,ip}} (set: 1035)
	public static final int GET_NET_STRATEGY_REPLY = 1113;    // 1112 {} -> {"Net.Strategy":{"Prefer"}}
	public static final int SET_NET_STRATEGY_REPLY = 1115;    // 1114 {"Net.Strategy":{..}} -> {"ret":0}
	public static final int SET_DEV_TIME_REPLY = 1117;        // 1116 {"Dev.Info":{Date,Time,TimeZone}} -> {"ret":0} (get: 1095)
	// remote files
	public static final int GET_REMOTE_FILE_LIST_REPLY = 1301; // 1300 {"path"} -> {"RecFiles":{path,files:[{name,start,end,type}]}}
	// OSD, encoding, user
	public static final int SET_OSD_CFG_REPLY = 1201;         // 1200 {"OSD":{"Osd":[..]}} -> {"ret":0}
	public static final int GET_OSD_CFG_REPLY = 1203;         // 1202 {} -> {"OSD":{"Osd":[..]}}
	public static final int SET_VIDEO_ENCODE_REPLY = 1205;    // 1204 {"VideoEnc":{..}} -> {"ret":0}
	public static final int GET_VIDEO_ENCODE_REPLY = 1207;    // 1206 {} -> {"VideoEnc":{..}}

	/** Sends json as the request whose answer is reply (request = reply - 1). */
	private static void send(String did, int reply, String json) {
		NativeCaller.sendJsonCmd(did, reply - 1, json);
	}

	public static void getAudioCfg(ServiceStub stub, String did) {
		send(did, GET_AUDIO_CFG_REPLY, "{}");
	}

	public static void setAudioCfg(ServiceStub stub, String did, String json) {
		send(did, SET_AUDIO_CFG_REPLY, json);
	}

	public static void getDevInfo(ServiceStub stub, String did) {
		send(did, GET_DEV_INFO_REPLY, "{}");
	}

	public static void rebootDevice(ServiceStub stub, String did) {
		send(did, REBOOT_REPLY, "{}");
	}

	public static void restoreDeviceFactorySetting(ServiceStub stub, String did) {
		send(did, RESTORE_FACTORY_REPLY, "{}");
	}

	public static void setSetUserInfo(ServiceStub stub, String did, String json) {
		send(did, SET_USER_INFO_REPLY, json);
	}

	public static void setEnableMobileNetwork(ServiceStub stub, String did, String json) {
		send(did, SET_MOBILE_NETWORK_REPLY, json);
	}

	public static void getWiFiAPCfg(ServiceStub stub, String did) {
		send(did, GET_WIFI_AP_CFG_REPLY, "{}");
	}

	public static void setWiFiAPCfg(ServiceStub stub, String did, String json) {
		send(did, SET_WIFI_AP_CFG_REPLY, json);
	}

	public static void getMoveAlarmSetting(ServiceStub stub, String did) {
		send(did, GET_MOVE_ALARM_REPLY, "{}");
	}

	public static void setMoveAlarmSetting(ServiceStub stub, String did, String json) {
		send(did, SET_MOVE_ALARM_REPLY, json);
	}

	/**
	 * Old- and new-protocol cameras take the same request; oldProtocal only tells which struct the
	 * caller reads the "RecCfg" answer into, so it is not sent.
	 */
	public static void getAvRecorderConf(ServiceStub stub, boolean oldProtocal, String did, String json) {
		send(did, GET_RECORDER_REPLY, json);
	}

	public static void setAvRecorderConf(ServiceStub stub, String did, String json) {
		send(did, SET_RECORDER_REPLY, json);
	}

	public static void formatDeviceSDCard(ServiceStub stub, String did) {
		send(did, FORMAT_SDCARD_REPLY, "{}");
	}

	public static void getCloudStorageConf(ServiceStub stub, String did, String json) {
		send(did, GET_CLOUD_STORAGE_REPLY, json);
	}

	/** Shares request 1070 with setAvRecorderConf (see above). */
	public static void setCloudStorageConf(ServiceStub stub, String did, String json) {
		send(did, SET_RECORDER_REPLY, json);
	}

	public static void getSnapshot(ServiceStub stub, String did, String json) {
		send(did, GET_SNAPSHOT_REPLY, json);
	}

	/** Starts the component exchange: the camera answers with the list of its component classes. */
	public static void getDevComponent(ServiceStub stub, String did) {
		send(did, DEV_COMPONENT_REPLY, "{\"op\":\"list\"}");
	}

	/** date is yyyymmdd; the periods come back as one or more 1075 replies. */
	public static void GetRemoteRecordInfo(ServiceStub stub, String did, int vi, int date) {
		send(did, GET_RECORD_INFO_REPLY, "{\"vi\":" + vi + ",\"date\":" + date + "}");
	}

	/** op 6 stops the playback, 20 pauses or resumes it. */
	public static void RemoteFileOp(ServiceStub stub, String did, int vi, String path, int op) {
		send(did, REMOTE_FILE_OP_REPLY, "{\"vi\":" + vi + ",\"path\":" + JSONObject.quote(path) + ",\"op\":" + op + "}");
	}

	/** op 4 fast-forward, 2 fast-backward, speed 0..4. */
	public static void RemoteMediaOp(ServiceStub stub, String did, int vi, String path, int op, int speed) {
		send(did, REMOTE_MEDIA_OP_REPLY, "{\"vi\":" + vi + ",\"path\":" + JSONObject.quote(path) + ",\"op\":" + op
				+ ",\"speed\":" + speed + "}");
	}

	public static void RemoteFileSeek(ServiceStub stub, String did, int vi, String path, int pos) {
		send(did, REMOTE_FILE_SEEK_REPLY, "{\"vi\":" + vi + ",\"path\":" + JSONObject.quote(path) + ",\"pos\":" + pos + "}");
	}

	/** Plays the recording from date yyyymmdd, time hhmmss. */
	public static void DevRecOp(ServiceStub stub, String did, int vi, int date, int time, int flag) {
		send(did, DEV_REC_OP_REPLY, "{\"vi\":" + vi + ",\"date\":" + date + ",\"time\":" + time + ",\"flag\":" + flag + "}");
	}

	// network, date, firmware
	public static void getWifiStaCfg(ServiceStub stub, String did) {
		send(did, GET_WIFI_STA_CFG_REPLY, "{}");
	}

	public static void setWifiStaCfg(ServiceStub stub, String did, String json) {
		send(did, SET_WIFI_STA_CFG_REPLY, json);
	}

	public static void getWifiScanList(ServiceStub stub, String did) {
		send(did, GET_WIFI_SCAN_REPLY, "{}");
	}

	public static void getEthCfg(ServiceStub stub, String did) {
		send(did, GET_ETH_CFG_REPLY, "{}");
	}

	public static void setEthCfg(ServiceStub stub, String did, String json) {
		send(did, SET_ETH_CFG_REPLY, json);
	}

	public static void getMobileNetwork(ServiceStub stub, String did) {
		send(did, GET_MOBILE_NETWORK_REPLY, "{}");
	}

	public static void getNetworkStrategy(ServiceStub stub, String did) {
		send(did, GET_NET_STRATEGY_REPLY, "{}");
	}

	public static void setNetworkStrategy(ServiceStub stub, String did, String json) {
		send(did, SET_NET_STRATEGY_REPLY, json);
	}

	/** Sets the camera's clock and zone; getDevInfo reads them back. */
	public static void setDevTime(ServiceStub stub, String did, String json) {
		send(did, SET_DEV_TIME_REPLY, json);
	}

	// remote files
	/** The recordings in one day folder of the camera's card: path = DiskInfo.Path + "/yyyyMM/dd". */
	public static void getRemoteFileList(ServiceStub stub, String did, String path) {
		send(did, GET_REMOTE_FILE_LIST_REPLY, "{\"path\":" + JSONObject.quote(path) + "}");
	}

	// OSD, encoding, user
	public static void getOsdCfg(ServiceStub stub, String did) {
		send(did, GET_OSD_CFG_REPLY, "{}");
	}

	public static void setOsdCfg(ServiceStub stub, String did, String json) {
		send(did, SET_OSD_CFG_REPLY, json);
	}

	public static void getVideoEncodeCfg(ServiceStub stub, String did) {
		send(did, GET_VIDEO_ENCODE_REPLY, "{}");
	}

	public static void setVideoEncodeCfg(ServiceStub stub, String did, String json) {
		send(did, SET_VIDEO_ENCODE_REPLY, json);
	}
}
