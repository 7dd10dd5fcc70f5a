/*
 * Checks where BridgeService keeps cameras and where it sends command replies. CloudServer is
 * started once for the class, and every test uses the instance in BridgeService.mSelf. The first
 * test shows cameras kept on the account while logged in, surviving logout and login, and on the
 * phone while logged out, surviving a restart. The second checks that replies reach a registered
 * ServiceStub and not one passed to unbindSetNull.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cloudstub.CloudServer;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

/** BridgeService with the cloud server stand-in (stubs/cloudstub) and the camera stand-in (stubs/cameras.json). */
@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
	private static final String DEMO = "demo@p2pclient.example";
	private static final String FRONT = "DEMO-000001-ABCDE";
	private static final String GARDEN = "DEMO-000002-FGHIJ";
	private static final String PORCH = "DEMO-000003-KLMNO";

	private Application app;
	/**
	 * restart reads mSelf again after onCreate, so this field always refers to the current
	 * instance.
	 */
	private BridgeService bridge;

	@BeforeClass
	public static void startCloud() throws IOException {
		CloudServer.start();
	}

	@AfterClass
	public static void stopCloud() {
		CloudServer.stop();
	}

	/** The BridgeService DemoApplication.onCreate set up. */
	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		bridge = BridgeService.mSelf;
	}

	@Test
	public void camerasAreAddedAndDeletedOnTheAccountWhenLoggedInAndOnThePhoneOtherwise() {
		bridge.loginServer(DEMO, "demo1234");
		assertEquals(200, bridge.addCamera("Porch", PORCH, "admin", "secret9"));
		bridge.logout();
		// A fresh login shows the camera was kept on the account.
		bridge.loginServer(DEMO, "demo1234");
		// dids keeps list order, so the order of the cameras is asserted as well.
		assertEquals(Arrays.asList(FRONT, GARDEN, PORCH), dids(bridge.getCameraList()));
		assertEquals(200, bridge.deleteCamera(PORCH));
		bridge.logout();
		bridge.loginServer(DEMO, "demo1234");
		assertEquals(Arrays.asList(FRONT, GARDEN), dids(bridge.getCameraList()));

		// Logged out, the add is kept on the phone: after a restart only PORCH is listed, not the
		// account's cameras.
		bridge.logout();
		assertEquals(200, bridge.addCamera("Porch", PORCH, "admin", "secret9"));
		restart();
		assertEquals(Collections.singletonList(PORCH), dids(bridge.getCameraList()));
		assertEquals(200, bridge.deleteCamera(PORCH));
		restart();
		assertTrue(bridge.getCameraList().isEmpty());
	}

	@Test
	public void repliesReachRegisteredStubsButNotAnUnboundOne() {
		bridge.addCamera("Front door", FRONT, "admin", "admin");
		Wait.until(() -> bridge.getCamera(FRONT).getStatus() == 2);
		final List<String> screen = Collections.synchronizedList(new ArrayList<String>());
		final List<String> closed = Collections.synchronizedList(new ArrayList<String>());
		ServiceStub screenStub = new ServiceStub() {
			@Override
			public void onMessageRecieve(String did, int type, String json) {
				screen.add(did + " " + type + " " + json);
			}
		};
		ServiceStub closedStub = new ServiceStub() {
			@Override
			public void onMessageRecieve(String did, int type, String json) {
				closed.add(json);
			}
		};
		bridge.setServiceStub(screenStub);
		bridge.setServiceStub(closedStub);
		bridge.unbindSetNull(closedStub);

		// The replies to these two commands arrive with types 1061 and 1059.
		Cmds.getAudioCfg(screenStub, FRONT);
		Wait.until(() -> screen.size() == 1);
		assertTrue(screen.get(0), screen.get(0).startsWith(FRONT + " 1061 {\"Audio\":"));
		Cmds.setAudioCfg(screenStub, FRONT, "{\"Audio\":{\"AecEnable\":false}}");
		Wait.until(() -> screen.size() == 2);
		assertEquals(FRONT + " 1059 {\"ret\":0}", screen.get(1));
		// The unbound stub received nothing.
		assertTrue(closed.isEmpty());
	}

	/** The app starts again in this process. */
	private void restart() {
		// onCreate is called again on the same Application object, within one process.
		app.onCreate();
		bridge = BridgeService.mSelf;
	}

	/**
	 * Keeps the input order, so callers can compare against an ordered list.
	 */
	private static List<String> dids(List<CameraParamsBean> cameras) {
		List<String> dids = new ArrayList<String>();
		for (CameraParamsBean cpb : cameras) {
			dids.add(cpb.did);
		}
		return dids;
	}
}
