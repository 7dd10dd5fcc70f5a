package com.dorsavik.p2pclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Set-up as DemoApplication does it (BridgeService on the app), with a camera of stubs/cameras.json online. */
final class StandInCamera {
	private StandInCamera() {
	}

	static String online(String did) {
		BridgeService.mSelf = null;
		BridgeService.getInstance().initBridgeService(RuntimeEnvironment.getApplication());
		BridgeService.mSelf.addCamera("cam", did, "admin", "admin");
		waitUntil(() -> BridgeService.getCameraBean(did).getStatus() == 2);
		return did;
	}

	/** What the camera answers now to the get whose reply is reply. */
	static JSONObject get(String did, int reply) throws Exception {
		String[] got = new String[1];
		ServiceStub stub = new ServiceStub() {
			@Override
			public void onMessageRecieve(String d, int type, String json) {
				if (type == reply) got[0] = json;
			}
		};
		BridgeService.mSelf.setServiceStub(stub);
		NativeCaller.sendJsonCmd(did, reply - 1, "{}");
		waitUntil(() -> got[0] != null);
		BridgeService.mSelf.removeServiceStub(stub);
		return new JSONObject(got[0]);
	}

	/** Runs the main looper until done holds (5 s at most). */
	static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
