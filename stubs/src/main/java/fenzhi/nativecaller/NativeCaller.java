package fenzhi.nativecaller;

/**
 * STAND-IN for the camera maker's native P2P and codec library, with the cameras behind it
 * (a device: not rebuilt, simulated). See README "Stand-ins".
 *
 * Events reach the app through the callback object given to {@link #Init(Object)} (the app's
 * DemoApplication), by the method names and parameter lists it declares:
 * StatusMsgNotify(did, 0, status) with status 0 connecting, 2 online, 9 wrong password, 6 failed;
 * JavaCallBackProcessCommand(did, reply, jsonUtf8Bytes, length, utcSeconds) for each request,
 * where reply = request + 1 (the rule object.p2pipcam.utils.Cmds states);
 * SearchResult(type, did, name, ip, mac, port, 0) per camera found;
 * VideoData(did, frame, 1, len, width, height, timestamp, frameType, fps, count, vi) for live video;
 * CallBack_PlaybackVideoData(did, frame, frameType, width, height, interval, sec, usec, seq, vi) for playback;
 * AudioData(pcm, size); CallBack_Snapshot(did, vi, jpeg, size, utc);
 * TransferFileProgressCallback(did, type, totalSize, localPath, progress0to100, transferred).
 */
public class NativeCaller {

	/** Sets the object that receives the callbacks above. */
	public static void Init(Object callback) {
	}

	public static void P2PInitial(String initString) {
	}

	public static void P2PInitialOther(String key) {
	}

	public static int StartSearch() {
		return 0;
	}

	public static void StopSearch() {
	}

	/** Connects to a camera; the outcome arrives through StatusMsgNotify. */
	public static int StartPPPP(String did, String user, String pwd) {
		return 0;
	}

	public static int StopPPPP(String did) {
		return 0;
	}

	public static int StartPPPPLivestream(String did, int vi, int substream) {
		return 0;
	}

	public static int StopPPPPLivestream(String did) {
		return 0;
	}

	public static int CaptureSnapshot(String did, int vi) {
		return 0;
	}

	public static int sendJsonCmd(String did, int cmd, String json) {
		return 0;
	}

	public static void P2PStartAudio(String did) {
	}

	public static void P2PStopAudio(String did) {
	}

	public static void SetAudioVolAndMode(int vol, int mode) {
	}

	/** flag 0 = hardware decode, 1 = software. */
	public static void SetSoftDecode(String did, int flag) {
	}

	public static int StartPlayBack(String did, String path, int param) {
		return 0;
	}

	public static int StopPlayBack(String did) {
		return 0;
	}

	public static int StartDownloadFile(String did, String remotePath, String localPath) {
		return 0;
	}

	/** Decodes one frame into YUV420 in out; wh receives width and height. Returns > 0 on success. */
	public static int DecodeH264Frame(byte[] in, int flag, byte[] out, int inLen, int[] wh) {
		return 0;
	}

	public static int DecodeH265Frame(byte[] in, int flag, byte[] out, int inLen, int[] wh) {
		return 0;
	}

	public static int YUV4202RGB565(byte[] yuv, byte[] rgb565, int width, int height) {
		return 0;
	}
}
