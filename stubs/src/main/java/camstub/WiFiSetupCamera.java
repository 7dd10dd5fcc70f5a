package camstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for a camera in Wi-Fi set-up mode (a device): the camera side of the UDP exchange that
 * ConfigWiFiAndAddDeviceActivity and SmartLinkAndVoiceWiFiConfigActivity speak. It binds port 8600
 * as the app does, so it runs on a host of its own (the tests start it in a network namespace):
 *
 *   java camstub.WiFiSetupCamera CAMERA_ID SSID PASSWORD JOIN_MS
 *
 * CAMERA_ID is a camera of the data file (system property p2p.cameras, default stubs/cameras.json);
 * SSID and PASSWORD name the Wi-Fi network within its reach, which it joins JOIN_MS after being
 * given it (a wrong name or password is never joined; the same network given again changes
 * nothing). A packet is 'D','H', a 16-bit little-endian command, then its data:
 * - 0x0111, SSID (64 bytes), password (64): keeps them and starts joining; answers 0x0811
 *   {"uuid":id,"pwd":password};
 * - 0x0112, camera id (32 bytes): answers 0x0812 {"uuid":id,"type":type,"wifiStatus":s}, s = 10 while
 *   still in AP mode, 1 once on the network.
 * An answer goes back to the sender: 'D','H', the answer's command, the JSON's length (32 bits), the
 * JSON. Once on the network it reports {"SmLinkReport":{"Status":"IpOk","IP":its address,"DID":id}}
 * to port 8601 of the host that gave the network. It prints what happens on its console.
 */
public class WiFiSetupCamera {
	private static final int PORT = 8600, REPORT_PORT = 8601;
	private static final int SET_WIFI = 0x0111, GET_INFO = 0x0112, ANSWER = 0x0700;

	private static volatile boolean joined = false;
	private static ScheduledFuture<?> joining;
	private static String given = null;

	public static void main(String[] args) throws Exception {
		final String id = args[0], ssid = args[1], pwd = args[2];
		long joinMs = Long.parseLong(args[3]);
		int type = camera(id).getInt("type");
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
		DatagramSocket socket = new DatagramSocket(PORT);
		System.out.println("camera " + id + " in set-up mode on port " + PORT);
		byte[] buf = new byte[1024];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			socket.receive(p);
			if (p.getLength() < 4 || buf[0] != 'D' || buf[1] != 'H') continue;
			int cmd = buf[2] & 0xff | (buf[3] & 0xff) << 8;
			if (cmd == SET_WIFI && p.getLength() >= 132) {
				String gotSsid = text(buf, 4, 64), gotPwd = text(buf, 68, 64);
				System.out.println("given network " + gotSsid);
				if (!(gotSsid + "\n" + gotPwd).equals(given)) {
					// another network: it starts again, joining only the one within its reach
					given = gotSsid + "\n" + gotPwd;
					if (joining != null) joining.cancel(false);
					joined = false;
					final InetAddress app = p.getAddress();
					if (gotSsid.equals(ssid) && gotPwd.equals(pwd)) {
						joining = timer.schedule(() -> join(id, app), joinMs, TimeUnit.MILLISECONDS);
					}
				}
				answer(socket, p, cmd, new JSONObject().put("uuid", id).put("pwd", gotPwd));
			} else if (cmd == GET_INFO && p.getLength() >= 36 && text(buf, 4, 32).equals(id)) {
				answer(socket, p, cmd, new JSONObject().put("uuid", id).put("type", type).put("wifiStatus", joined ? 1 : 10));
			}
		}
	}

	/** On the network: tells the app's host where it is. */
	private static void join(String id, InetAddress app) {
		joined = true;
		try (DatagramSocket out = new DatagramSocket()) {
			out.connect(app, REPORT_PORT);
			JSONObject report = new JSONObject().put("SmLinkReport", new JSONObject().put("Status", "IpOk")
					.put("IP", out.getLocalAddress().getHostAddress()).put("DID", id));
			byte[] b = report.toString().getBytes(StandardCharsets.UTF_8);
			out.send(new DatagramPacket(b, b.length));
			System.out.println("joined, reported " + report);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void answer(DatagramSocket socket, DatagramPacket to, int cmd, JSONObject json) throws Exception {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[8 + body.length];
		int reply = cmd + ANSWER;
		b[0] = 'D';
		b[1] = 'H';
		b[2] = (byte) reply;
		b[3] = (byte) (reply >> 8);
		for (int i = 0; i < 4; i++) b[4 + i] = (byte) (body.length >> (8 * i));
		System.arraycopy(body, 0, b, 8, body.length);
		socket.send(new DatagramPacket(b, b.length, to.getAddress(), to.getPort()));
		System.out.println("answered " + json);
	}

	/** The zero-padded text field at off. */
	private static String text(byte[] buf, int off, int len) {
		int end = off;
		while (end < off + len && buf[end] != 0) end++;
		return new String(buf, off, end - off, StandardCharsets.UTF_8);
	}

	private static JSONObject camera(String id) throws Exception {
		String path = System.getProperty("p2p.cameras", "stubs/cameras.json");
		JSONArray list = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)).getJSONArray("cameras");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
		}
		throw new IllegalArgumentException("no camera " + id + " in " + path);
	}
}
