package com.dorsavik.p2pclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A camera in Wi-Fi set-up mode (stubs' camstub.WiFiSetupCamera) on a host of its own: a network
 * namespace joined to this machine by a veth pair, reached at its IPv6 link-local address, which
 * becomes the app's set-up address (system property p2p.setup.address). Needs root and iproute2.
 */
class SetupCameraHost implements AutoCloseable {
	private final String ns = "p2p" + ProcessHandle.current().pid();
	private final String hostIf = ns + "h", camIf = ns + "c";
	private Process camera;
	/** What the camera printed, line by line. */
	final List<String> output = new CopyOnWriteArrayList<String>();

	SetupCameraHost(String cameraId, String ssid, String pwd, long joinMs) throws Exception {
		// a namespace left by an earlier run under the same process id goes first
		new ProcessBuilder("ip", "netns", "del", ns).redirectErrorStream(true).start().waitFor();
		run("ip", "netns", "add", ns);
		try {
			start(cameraId, ssid, pwd, joinMs);
		} catch (Exception | Error e) {
			close();
			throw e;
		}
	}

	private void start(String cameraId, String ssid, String pwd, long joinMs) throws Exception {
		run("ip", "link", "add", hostIf, "type", "veth", "peer", "name", camIf, "netns", ns);
		// no duplicate address detection: the link-local addresses work at once
		run("sysctl", "-qw", "net.ipv6.conf." + hostIf + ".accept_dad=0");
		run("ip", "netns", "exec", ns, "sysctl", "-qw", "net.ipv6.conf." + camIf + ".accept_dad=0");
		run("ip", "link", "set", hostIf, "up");
		run("ip", "-n", ns, "link", "set", camIf, "up");
		long end = System.nanoTime() + 30_000_000_000L;
		String address = null;
		while (address == null && System.nanoTime() < end) {
			String line = run("ip", "-n", ns, "-6", "-o", "addr", "show", "dev", camIf, "scope", "link");
			if (line.contains("inet6 ")) {
				address = line.substring(line.indexOf("inet6 ") + 6, line.indexOf('/'));
			} else {
				Thread.sleep(100);
			}
		}
		camera = new ProcessBuilder("ip", "netns", "exec", ns,
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dp2p.cameras=" + new File(System.getProperty("p2p.cameras", "stubs/cameras.json")).getAbsolutePath(),
				"camstub.WiFiSetupCamera", cameraId, ssid, pwd, String.valueOf(joinMs)).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(camera.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					output.add(line);
				}
			} catch (IOException e) {
				// the camera has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		while (output.isEmpty() && System.nanoTime() < end) {
			Thread.sleep(100);
		}
		if (output.isEmpty() || !output.get(0).contains("set-up mode")) {
			throw new IllegalStateException("camera did not start: " + output);
		}
		System.setProperty("p2p.setup.address", address + "%" + hostIf);
	}

	private static String run(String... command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + ": " + out);
		}
		return out;
	}

	@Override
	public void close() throws Exception {
		System.clearProperty("p2p.setup.address");
		if (camera != null) {
			camera.destroy();
			camera.waitFor();
		}
		run("ip", "netns", "del", ns);
	}
}
