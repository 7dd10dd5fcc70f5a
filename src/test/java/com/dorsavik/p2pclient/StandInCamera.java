package com.dorsavik.p2pclient;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONObject;

/** A camera of stubs/cameras.json online in the BridgeService DemoApplication set up. */
final class StandInCamera {
	private StandInCamera() {
	}

	static String online(String did) {
		BridgeService.mSelf.addCamera("cam", did, "admin", "admin");
		Wait.until(() -> BridgeService.getCameraBean(did).getStatus() == 2);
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
		Wait.until(() -> got[0] != null);
		BridgeService.mSelf.removeServiceStub(stub);
		return new JSONObject(got[0]);
	}
}
