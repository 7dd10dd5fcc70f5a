package fenzhi.nativecaller;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the camera maker's native P2P and codec library, with the cameras behind it
 * (a device: not rebuilt, simulated). See README "Stand-ins".
 *
 * Events reach the app through the callback object given to {@link #Init(Object)} (the app's
 * DemoApplication), by the method names and parameter lists it declares:
 * StatusMsgNotify(did, 0, status) with status 0 connecting, 2 online, 9 wrong password, 6 failed;
 * StatusMsgNotify(did, 1, old) just before a login succeeds: 1 when the camera's "oldProtocol" is true;
 * JavaCallBackProcessCommand(did, reply, jsonUtf8Bytes, length, utcSeconds) for each request,
 * where reply = request + 1 (the rule object.p2pipcam.utils.Cmds states);
 * SearchResult(type, did, name, ip, mac, port, 0) per camera found;
 * VideoData(did, frame, 1, len, width, height, timestamp, frameType, fps, count, vi) for live video;
 * CallBack_PlaybackVideoData(did, frame, frameType, width, height, interval, sec, usec, seq, vi) for playback;
 * AudioData(pcm, size); CallBack_Snapshot(did, vi, jpeg, size, utc);
 * TransferFileProgressCallback(did, type, totalSize, localPath, progress0to100, transferred).
 *
 * The cameras come from one data file (system property p2p.cameras, default stubs/cameras.json),
 * read again on every Init. All camera state lives on one worker thread, which also makes every
 * callback. A frame is a 12-byte header: "SIMV", width and height (2 bytes each, big-endian),
 * the picture's Y, U, V colour and one spare byte; the decode calls turn it into YUV420.
 */
public class NativeCaller {

	private static final int W = 320, H = 180, FPS = 5;
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "NativeCaller");
		t.setDaemon(true);
		return t;
	});
	private static volatile Object callback;
	private static JSONObject file = new JSONObject();
	private static final Map<String, Cam> cams = new LinkedHashMap<>();
	private static final Map<String, ScheduledFuture<?>> tasks = new HashMap<>();
	private static final Set<String> softDecode = new HashSet<>();
	private static int audioVol = 2, audioMode = 0, searchRun = 0;
	/** Bumped by Init: a request or one-shot task of an earlier Init does nothing. */
	private static volatile int generation;

	/** One simulated camera: its entry in the data file plus what has changed since. */
	private static class Cam {
		JSONObject def, settings, components;
		JSONArray recordings;
		String pwd;
		boolean online;
		int session, liveCount, playSeq, playDate, rate = 1;
		long playMs;
		boolean playing, paused;

		Cam(JSONObject def) throws JSONException {
			this.def = def;
			settings = new JSONObject(def.optString("settings", "{}"));
			components = new JSONObject(def.optString("components", "{}"));
			recordings = new JSONArray(def.optString("recordings", "[]"));
			pwd = def.optString("password");
		}
	}

	/** Sets the object that receives the callbacks above. */
	public static void Init(Object callback) {
		generation++;
		NativeCaller.callback = callback;
		run(() -> {
			for (ScheduledFuture<?> f : tasks.values()) f.cancel(false);
			tasks.clear();
			cams.clear();
			softDecode.clear();
			searchRun++;
			try {
				String path = System.getProperty("p2p.cameras", "stubs/cameras.json");
				file = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
				JSONArray list = file.getJSONArray("cameras");
				for (int i = 0; i < list.length(); i++) {
					cams.put(list.getJSONObject(i).getString("id"), new Cam(list.getJSONObject(i)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	public static void P2PInitial(String initString) {
	}

	public static void P2PInitialOther(String key) {
	}

	public static int StartSearch() {
		run(() -> {
			int mine = ++searchRun;
			long delay = 100;
			for (Cam c : cams.values()) {
				JSONObject d = c.def;
				later(() -> {
					if (searchRun == mine) {
						call("SearchResult", d.optInt("type"), d.optString("id"), d.optString("name"), d.optString("ip"),
								d.optString("mac"), d.optInt("port"), 0);
					}
				}, delay, TimeUnit.MILLISECONDS);
				delay += 100;
			}
		});
		return 0;
	}

	public static void StopSearch() {
		run(() -> searchRun++);
	}

	/** Connects to a camera; the outcome arrives through StatusMsgNotify. */
	public static int StartPPPP(String did, String user, String pwd) {
		run(() -> {
			Cam c = cams.get(did);
			call("StatusMsgNotify", did, 0, 0);
			int status = c == null ? 6 : c.def.optString("user").equals(user) && c.pwd.equals(pwd) ? 2 : 9;
			int session = c == null ? 0 : ++c.session;
			later(() -> {
				if (c != null) {
					if (c.session != session) return;
					c.online = status == 2;
					if (c.online) call("StatusMsgNotify", did, 1, c.def.optBoolean("oldProtocol") ? 1 : 0);
				}
				call("StatusMsgNotify", did, 0, status);
			}, 200, TimeUnit.MILLISECONDS);
		});
		return 0;
	}

	public static int StopPPPP(String did) {
		run(() -> {
			Cam c = cams.get(did);
			if (c != null) {
				c.session++;
				c.online = false;
				c.playing = false;
			}
			stopAll(did);
		});
		return 0;
	}

	public static int StartPPPPLivestream(String did, int vi, int substream) {
		run(() -> {
			Cam c = online(did);
			if (c == null || tasks.containsKey("live" + did)) return;
			tasks.put("live" + did, worker.scheduleAtFixedRate(() -> {
				long now = System.currentTimeMillis();
				boolean rgb = softDecode.contains(did);
				byte[] f = frame(did, now / 1000, rgb);
				call("VideoData", did, f, 1, f.length, W, H, (int) (now / 1000), (short) frameType(rgb), FPS, ++c.liveCount, vi);
			}, 0, 1000 / FPS, TimeUnit.MILLISECONDS));
		});
		return 0;
	}

	public static int StopPPPPLivestream(String did) {
		run(() -> stop("live", did));
		return 0;
	}

	public static int CaptureSnapshot(String did, int vi) {
		run(() -> {
			if (online(did) != null) snapshot(did, vi);
		});
		return 0;
	}

	public static int sendJsonCmd(String did, int cmd, String json) {
		run(() -> {
			Cam c = online(did);
			if (c == null) return;
			JSONObject req;
			try {
				req = new JSONObject(json);
			} catch (JSONException e) {
				req = new JSONObject();
			}
			try {
				byte[] b = answer(c, did, cmd, req).toString().getBytes(StandardCharsets.UTF_8);
				call("JavaCallBackProcessCommand", did, cmd + 1, b, b.length, System.currentTimeMillis() / 1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		return 0;
	}

	public static void P2PStartAudio(String did) {
		run(() -> {
			Cam c = online(did);
			if (c == null || tasks.containsKey("audio" + did)) return;
			int hz = 300 + Math.abs(did.hashCode() % 500);
			long[] n = {0};
			tasks.put("audio" + did, worker.scheduleAtFixedRate(() -> {
				// 100 ms of 8 kHz 16-bit mono PCM, a tone set by the camera, scaled by the volume
				int amp = audioMode == 1 ? 32000 : Math.min(32000, 1000 * Math.max(audioVol, 0));
				byte[] pcm = new byte[1600];
				for (int i = 0; i < 800; i++, n[0]++) {
					int s = (int) (amp * Math.sin(2 * Math.PI * hz * n[0] / 8000.0));
					pcm[2 * i] = (byte) s;
					pcm[2 * i + 1] = (byte) (s >> 8);
				}
				call("AudioData", pcm, pcm.length);
			}, 0, 100, TimeUnit.MILLISECONDS));
		});
	}

	public static void P2PStopAudio(String did) {
		run(() -> stop("audio", did));
	}

	/** mode 1 = auto-to-max, 0 = manual volume vol. */
	public static void SetAudioVolAndMode(int vol, int mode) {
		run(() -> {
			audioVol = vol;
			audioMode = mode;
		});
	}

	/** flag 0 = hardware decode, 1 = software. */
	public static void SetSoftDecode(String did, int flag) {
		run(() -> {
			if (flag == 1) softDecode.add(did);
			else softDecode.remove(did);
		});
	}

	public static int StartPlayBack(String did, String path, int param) {
		run(() -> {
			Cam c = online(did);
			if (c == null || tasks.containsKey("play" + did)) return;
			// until DevRecOp picks a time, the newest recording plays from its start
			JSONObject last = null;
			int lastDate = 0;
			for (int i = 0; i < c.recordings.length(); i++) {
				JSONObject r = c.recordings.optJSONObject(i);
				int d = dateOf(r);
				if (last == null || d > lastDate || d == lastDate && r.optInt("start") > last.optInt("start")) {
					last = r;
					lastDate = d;
				}
			}
			if (last != null) playAt(c, lastDate, last.optInt("start"));
			tasks.put("play" + did, worker.scheduleAtFixedRate(() -> playTick(c, did), 0, 1000 / FPS, TimeUnit.MILLISECONDS));
		});
		return 0;
	}

	public static int StopPlayBack(String did) {
		run(() -> {
			stop("play", did);
			Cam c = cams.get(did);
			if (c != null) c.playing = false;
		});
		return 0;
	}

	/**
	 * Copies a file of the camera's SD card to localPath: a recording that "fileList" names in its day
	 * folder, in the record file format (see recording), else a picture (a frame computed from the
	 * camera and remotePath).
	 */
	public static int StartDownloadFile(String did, String remotePath, String localPath) {
		run(() -> {
			Cam c = online(did);
			if (c == null) return;
			// the camera keeps its pictures as raw H.264 frames: "*" in the name stands for "i264"
			String local = localPath.endsWith(".*") ? localPath.substring(0, localPath.length() - 1) + "i264" : localPath;
			byte[] rec = recordingAt(c, did, remotePath);
			byte[] f = rec != null ? rec : frame(did, Math.abs(remotePath.hashCode()), false);
			int session = c.session;
			for (int p = 25; p <= 100; p += 25) {
				int progress = p;
				later(() -> {
					if (c.session != session || !c.online) return;
					if (progress == 100) {
						try (FileOutputStream out = new FileOutputStream(local)) {
							out.write(f);
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					}
					call("TransferFileProgressCallback", did, 0, f.length, local, progress, f.length * progress / 100);
				}, p * 4, TimeUnit.MILLISECONDS);
			}
		});
		return 0;
	}

	/** Decodes one frame into YUV420 in out; wh receives width and height. Returns > 0 on success. */
	public static int DecodeH264Frame(byte[] in, int flag, byte[] out, int inLen, int[] wh) {
		if (in == null || inLen < 12 || in.length < 12 || in[0] != 'S' || in[1] != 'I' || in[2] != 'M' || in[3] != 'V') {
			return 0;
		}
		int w = (in[4] & 0xff) << 8 | in[5] & 0xff, h = (in[6] & 0xff) << 8 | in[7] & 0xff;
		int size = w * h * 3 / 2;
		if (w <= 0 || h <= 0 || out == null || out.length < size) return 0;
		java.util.Arrays.fill(out, 0, w * h, in[8]);
		java.util.Arrays.fill(out, w * h, w * h * 5 / 4, in[9]);
		java.util.Arrays.fill(out, w * h * 5 / 4, size, in[10]);
		wh[0] = w;
		wh[1] = h;
		return size;
	}

	public static int DecodeH265Frame(byte[] in, int flag, byte[] out, int inLen, int[] wh) {
		return DecodeH264Frame(in, flag, out, inLen, wh);
	}

	/** I420 (Y plane, then U and V at half size) to RGB565, two bytes per pixel, little-endian. */
	public static int YUV4202RGB565(byte[] yuv, byte[] rgb565, int width, int height) {
		int uOff = width * height, vOff = uOff + uOff / 4;
		if (width <= 0 || height <= 0 || yuv.length < vOff + uOff / 4 || rgb565.length < uOff * 2) return 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int ci = (y / 2) * (width / 2) + x / 2;
				int rgb = rgb(yuv[y * width + x] & 0xff, yuv[uOff + ci] & 0xff, yuv[vOff + ci] & 0xff);
				int p = (rgb >> 8 & 0xf800) | (rgb >> 5 & 0x07e0) | (rgb >> 3 & 0x001f);
				int i = (y * width + x) * 2;
				rgb565[i] = (byte) p;
				rgb565[i + 1] = (byte) (p >> 8);
			}
		}
		return uOff * 2;
	}

	// ---- the cameras' side ----

	/** Answers one request: a get, a set (table "sets"), a named op (table "ops"), else {"ret":-1}. */
	private static JSONObject answer(Cam c, String did, int cmd, JSONObject req) throws JSONException {
		String reply = String.valueOf(cmd + 1);
		JSONObject ok = new JSONObject().put("ret", 0);
		if (cmd == 1547) return component(c, req);
		if (c.settings.has(reply)) {
			JSONObject value = new JSONObject(c.settings.getJSONObject(reply).toString());
			walk(value, o -> {
				// the camera's clock, as Europe/London wall-clock time (SettingActivity reads it so)
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
				if (o.has("Year")) o.put("Year", now.get(Calendar.YEAR)).put("Mon", now.get(Calendar.MONTH) + 1).put("Day", now.get(Calendar.DAY_OF_MONTH));
				if (o.has("Hour")) o.put("Hour", now.get(Calendar.HOUR_OF_DAY)).put("Min", now.get(Calendar.MINUTE)).put("Sec", now.get(Calendar.SECOND));
			});
			return value;
		}
		JSONObject sets = file.optJSONObject("sets");
		if (sets != null && sets.has(String.valueOf(cmd))) {
			JSONArray gets = sets.getJSONArray(String.valueOf(cmd));
			// each get keeps the top-level keys it already has (1070 carries "RecCfg" or "CloudStorage")
			for (int i = 0; i < gets.length(); i++) {
				JSONObject cur = c.settings.optJSONObject(gets.getString(i));
				for (Iterator<String> it = req.keys(); cur != null && it.hasNext(); ) {
					String k = it.next();
					if (cur.has(k)) merge(cur, new JSONObject().put(k, req.get(k)));
				}
			}
			return ok;
		}
		JSONObject ops = file.optJSONObject("ops");
		String op = ops == null ? "" : ops.optString(String.valueOf(cmd));
		switch (op) {
			case "user":
				if (find(req, "Passwd") != null) c.pwd = find(req, "Passwd").toString();
				return ok;
			case "reboot":
				later(() -> reboot(c, did), 100, TimeUnit.MILLISECONDS);
				return ok;
			case "factory":
				Cam fresh = new Cam(c.def);
				c.settings = fresh.settings;
				c.components = fresh.components;
				c.recordings = fresh.recordings;
				c.pwd = fresh.pwd;
				later(() -> reboot(c, did), 100, TimeUnit.MILLISECONDS);
				return ok;
			case "format":
				if (!String.valueOf(find(c.settings, "isValid")).equals("true")) return new JSONObject().put("ret", -1);
				c.recordings = new JSONArray();
				c.playing = false;
				walk(c.settings, o -> {
					if (o.has("Total") && o.has("Free")) o.put("Free", o.get("Total"));
				});
				return ok;
			case "recordInfo": {
				int vi = toInt(find(req, "vi")), date = toInt(find(req, "date"));
				JSONArray periods = new JSONArray();
				for (int i = 0; i < c.recordings.length(); i++) {
					JSONObject r = c.recordings.getJSONObject(i);
					if (dateOf(r) == date) {
						periods.put(new JSONObject().put("start", r.getInt("start")).put("end", r.getInt("end")).put("type", r.optInt("type")));
					}
				}
				return new JSONObject().put("RecInfo", new JSONObject().put("vi", vi).put("date", date).put("period", periods));
			}
			case "playAt":
				playAt(c, toInt(find(req, "date")), toInt(find(req, "time")));
				return ok;
			case "fileOp": {
				int fop = toInt(find(req, "op"));
				if (fop == 6) c.playing = false;
				if (fop == 20) c.paused = !c.paused;
				return ok;
			}
			case "mediaOp": {
				int mop = toInt(find(req, "op")), speed = toInt(find(req, "speed"));
				c.rate = speed == 0 ? 1 : mop == 2 ? -(1 << speed) : 1 << speed;
				c.paused = false;
				return ok;
			}
			case "seek":
				c.playMs = (long) toInt(find(req, "pos")) / 1000000 * 1000;
				return ok;
			case "fileList": {
				// the day folder ".../yyyyMM/dd" holds one file per recording of that day
				String path = String.valueOf(find(req, "path"));
				Matcher m = Pattern.compile("(\\d{6})/(\\d{2})/?$").matcher(path);
				int date = m.find() ? Integer.parseInt(m.group(1) + m.group(2)) : 0;
				JSONArray files = new JSONArray();
				for (int i = 0; i < c.recordings.length(); i++) {
					JSONObject r = c.recordings.getJSONObject(i);
					if (dateOf(r) == date) {
						files.put(new JSONObject().put("name", String.format("%06d-%06d.rec", r.getInt("start"), r.getInt("end")))
								.put("start", r.getInt("start")).put("end", r.getInt("end")).put("type", r.optInt("type")));
					}
				}
				return new JSONObject().put("RecFiles", new JSONObject().put("path", path).put("files", files));
			}
			case "snapshot":
				snapshot(did, toInt(find(req, "ViCh")));
				return ok;
			default:
				return new JSONObject().put("ret", -1);
		}
	}

	/** The 1547 component protocol: "list" names the classes or gives one class's state; "set" changes it. */
	private static JSONObject component(Cam c, JSONObject req) throws JSONException {
		JSONObject comp = c.components;
		JSONObject state = new JSONObject();
		boolean set = "set".equals(req.optString("op"));
		for (Iterator<String> it = req.keys(); it.hasNext(); ) {
			String key = it.next();
			if (key.equals("op")) continue;
			JSONArray have = comp.optJSONArray(key);
			if (have == null) {
				if (set && comp.has(key)) comp.put(key, req.get(key));
				continue;
			}
			JSONArray sent = req.optJSONArray(key);
			for (int i = 0; set && sent != null && i < sent.length(); i++) {
				JSONObject s = sent.getJSONObject(i);
				for (int j = 0; j < have.length(); j++) {
					if (have.getJSONObject(j).optString("name").equals(s.optString("name"))) merge(have.getJSONObject(j), s);
				}
			}
			state.put(key, have);
		}
		if (!set && state.length() == 0) {
			JSONArray list = new JSONArray();
			for (Iterator<String> it = comp.keys(); it.hasNext(); ) {
				String key = it.next();
				if (comp.optJSONArray(key) != null) list.put(key);
			}
			return new JSONObject().put("list", list);
		}
		return state.put("IndicaEnable", comp.optBoolean("IndicaEnable", true));
	}

	/** The camera restarts: its session drops and comes back after two seconds. */
	private static void reboot(Cam c, String did) {
		if (!c.online) return;
		c.online = false;
		c.playing = false;
		stopAll(did);
		int session = c.session;
		call("StatusMsgNotify", did, 0, 0);
		later(() -> {
			if (c.session != session) return;
			c.online = true;
			call("StatusMsgNotify", did, 0, 2);
		}, 2, TimeUnit.SECONDS);
	}

	private static void playAt(Cam c, int date, int hhmmss) {
		c.playDate = date;
		c.playMs = (hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100) * 1000L;
		c.playing = true;
		c.paused = false;
		c.rate = 1;
	}

	/** One playback frame at the play position, which moves on only through recorded periods. */
	private static void playTick(Cam c, String did) {
		if (!c.playing || c.paused) return;
		long next = -1;
		for (int i = 0; i < c.recordings.length(); i++) {
			JSONObject r = c.recordings.optJSONObject(i);
			if (dateOf(r) != c.playDate) continue;
			long s = seconds(r.optInt("start")) * 1000L, e = seconds(r.optInt("end")) * 1000L;
			if (c.playMs >= s && c.playMs < e) {
				next = c.playMs;
				break;
			}
			if (c.rate > 0 && s > c.playMs && (next < 0 || s < next)) next = s;
			if (c.rate < 0 && e <= c.playMs && e - 1 > next) next = e - 1;
		}
		if (next < 0) {
			c.playing = false;
			return;
		}
		int sec = (int) (next / 1000);
		// an old-protocol camera's playback comes decoded: its screen has no decoder
		boolean rgb = softDecode.contains(did) || c.def.optBoolean("oldProtocol");
		byte[] f = frame(did, c.playDate * 100000L + sec, rgb);
		call("CallBack_PlaybackVideoData", did, f, frameType(rgb), W, H, 1000 / FPS, sec, (int) (next % 1000) * 1000, ++c.playSeq, 0);
		c.playMs = next + (long) c.rate * 1000 / FPS;
	}

	private static void snapshot(String did, int vi) {
		long now = System.currentTimeMillis();
		byte[] yuv = new byte[W * H * 3 / 2];
		DecodeH264Frame(frame(did, now / 1000, false), 1, yuv, 12, new int[2]);
		int[] px = new int[W * H];
		for (int i = 0; i < px.length; i++) {
			int ci = (i / W / 2) * (W / 2) + i % W / 2;
			px[i] = 0xff000000 | rgb(yuv[i] & 0xff, yuv[W * H + ci] & 0xff, yuv[W * H * 5 / 4 + ci] & 0xff);
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		byte[] b = jpeg.toByteArray();
		call("CallBack_Snapshot", did, vi, b, b.length, now / 1000);
	}

	/** The recording that remotePath ".../yyyyMM/dd/hhmmss-hhmmss.rec" names, or null. */
	private static byte[] recordingAt(Cam c, String did, String remotePath) {
		Matcher m = Pattern.compile("(\\d{6})/(\\d{2})/(\\d{6})-(\\d{6})\\.rec$").matcher(remotePath);
		if (!m.find()) return null;
		int date = Integer.parseInt(m.group(1) + m.group(2)), start = Integer.parseInt(m.group(3));
		for (int i = 0; i < c.recordings.length(); i++) {
			JSONObject r = c.recordings.optJSONObject(i);
			if (dateOf(r) == date && r.optInt("start") == start) return recording(did, date, start, r.optInt("end"));
		}
		return null;
	}

	/**
	 * A recording as the camera keeps it, the record file format the app's VideoRecordPlayer plays
	 * (ints 32-bit little-endian): type 1 (H.264), per second [length][1 = key frame][1000 ms][frame]
	 * showing what playback shows at that moment, then [0][0][total ms].
	 */
	private static byte[] recording(String did, int date, int start, int end) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int s0 = seconds(start), s1 = seconds(end);
		le(out, 1);
		for (int s = s0; s < s1; s++) {
			byte[] f = frame(did, date * 100000L + s, false);
			le(out, f.length);
			le(out, 1);
			le(out, 1000);
			out.write(f, 0, f.length);
		}
		le(out, 0);
		le(out, 0);
		le(out, (s1 - s0) * 1000);
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v) {
		for (int i = 0; i < 4; i++) out.write(v >> (8 * i));
	}

	// ---- helpers ----

	/** A frame of the camera at a moment: encoded (the header) or, under software decoding, RGB565. */
	private static byte[] frame(String did, long t, boolean rgb) {
		int h = did.hashCode();
		byte[] f = {'S', 'I', 'M', 'V', (byte) (W >> 8), (byte) W, (byte) (H >> 8), (byte) H,
				(byte) (40 + (t % 16) * 10), (byte) (64 + (h & 0x7f)), (byte) (64 + (h >> 7 & 0x7f)), 0};
		if (!rgb) return f;
		byte[] yuv = new byte[W * H * 3 / 2], out = new byte[W * H * 2];
		DecodeH264Frame(f, 1, yuv, f.length, new int[2]);
		YUV4202RGB565(yuv, out, W, H);
		return out;
	}

	/** 82 = encoded key frame; 1 = RGB565 pixels (software decoding set for the camera, or an old-protocol playback). */
	private static int frameType(boolean rgb) {
		return rgb ? 1 : 82;
	}

	private static int rgb(int y, int u, int v) {
		int r = clamp(y + (int) (1.402 * (v - 128)));
		int g = clamp(y - (int) (0.344 * (u - 128) + 0.714 * (v - 128)));
		int b = clamp(y + (int) (1.772 * (u - 128)));
		return r << 16 | g << 8 | b;
	}

	private static int clamp(int x) {
		return x < 0 ? 0 : Math.min(x, 255);
	}

	private static int seconds(int hhmmss) {
		return hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100;
	}

	/** A recording's date as yyyymmdd: it gives "daysAgo" (0 = today), so the data file never dates. */
	private static int dateOf(JSONObject r) {
		Calendar d = Calendar.getInstance();
		d.add(Calendar.DAY_OF_MONTH, -r.optInt("daysAgo"));
		return d.get(Calendar.YEAR) * 10000 + (d.get(Calendar.MONTH) + 1) * 100 + d.get(Calendar.DAY_OF_MONTH);
	}

	private static Cam online(String did) {
		Cam c = did == null ? null : cams.get(did);
		return c != null && c.online ? c : null;
	}

	private static void stop(String kind, String did) {
		ScheduledFuture<?> f = tasks.remove(kind + did);
		if (f != null) f.cancel(false);
	}

	private static void stopAll(String did) {
		stop("live", did);
		stop("play", did);
		stop("audio", did);
	}

	/** Runs r after the delay unless Init has been called since. */
	private static void later(Runnable r, long delay, TimeUnit unit) {
		int gen = generation;
		worker.schedule(() -> {
			if (gen == generation) r.run();
		}, delay, unit);
	}

	/** Runs r on the worker unless Init has been called since (the request of an earlier app). */
	private static void run(Runnable r) {
		int gen = generation;
		worker.execute(() -> {
			try {
				if (gen == generation) r.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/** Calls the callback object's method of that name, as the native library's JNI does. */
	private static void call(String name, Object... args) {
		Object cb = callback;
		if (cb == null) return;
		for (Method m : cb.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					m.invoke(cb, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}

	/** Copies sent keys into the stored JSON, object by object (arrays and values are replaced). */
	private static void merge(JSONObject into, JSONObject from) throws JSONException {
		for (Iterator<String> it = from.keys(); it.hasNext(); ) {
			String k = it.next();
			Object v = from.get(k);
			if (v instanceof JSONObject && into.optJSONObject(k) != null) merge(into.getJSONObject(k), (JSONObject) v);
			else into.put(k, v);
		}
	}

	private interface Visit {
		void on(JSONObject o) throws JSONException;
	}

	private static void walk(Object json, Visit v) throws JSONException {
		if (json instanceof JSONObject) {
			JSONObject o = (JSONObject) json;
			v.on(o);
			for (Iterator<String> it = o.keys(); it.hasNext(); ) walk(o.get(it.next()), v);
		} else if (json instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) json).length(); i++) walk(((JSONArray) json).get(i), v);
		}
	}

	/** The first value under key anywhere in the request. */
	private static Object find(JSONObject json, String key) throws JSONException {
		Object[] hit = {null};
		walk(json, o -> {
			if (hit[0] == null && o.has(key)) hit[0] = o.get(key);
		});
		return hit[0];
	}

	private static int toInt(Object v) {
		return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(v.toString());
	}
}
