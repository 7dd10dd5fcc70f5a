package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.ServiceStub;

/** BridgeService with the cloud server stand-in (stubs/cloudstub) and the camera stand-in (stubs/cameras.json). */
@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
	private static final String DEMO = "demo@p2pclient.example";
	private static final String FRONT = "DEMO-000001-ABCDE";
	private static final String GARDEN = "DEMO-000002-FGHIJ";
	private static final String PORCH = "DEMO-000003-KLMNO";

	private Application app;
	private BridgeService bridge;

	@BeforeClass
	public static void startCloud() throws IOException {
		CloudServer.start();
	}

	@AfterClass
	public static void stopCloud() {
		CloudServer.stop();
	}

	/** What DemoApplication.onCreate does. */
	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		BridgeService.mSelf = null;
		bridge = BridgeService.getInstance();
		bridge.initBridgeService(app);
	}

	@Test
	public void loginTakesTheAccountsCamerasAndRefusesAWrongPassword() {
		assertEquals(400, (int) bridge.loginServer(DEMO, "wrong"));
		assertFalse(bridge.getUserStatus());

		assertEquals(200, (int) bridge.loginServer(DEMO, "demo1234"));
		assertTrue(bridge.getUserStatus());
		assertEquals(DEMO, bridge.getUsername());
		assertEquals(Arrays.asList(FRONT, GARDEN), dids(bridge.getCameraList()));
	}

	@Test
	public void camerasAreAddedAndDeletedOnTheAccountWhenLoggedInAndOnThePhoneOtherwise() {
		bridge.loginServer(DEMO, "demo1234");
		assertEquals(200, bridge.addCamera("Porch", PORCH, "admin", "secret9"));
		bridge.logout();
		bridge.loginServer(DEMO, "demo1234");
		assertEquals(Arrays.asList(FRONT, GARDEN, PORCH), dids(bridge.getCameraList()));
		assertEquals(200, bridge.deleteCamera(PORCH));
		bridge.logout();
		bridge.loginServer(DEMO, "demo1234");
		assertEquals(Arrays.asList(FRONT, GARDEN), dids(bridge.getCameraList()));

		bridge.logout();
		assertEquals(200, bridge.addCamera("Porch", PORCH, "admin", "secret9"));
		startApp();
		assertEquals(Collections.singletonList(PORCH), dids(bridge.getCameraList()));
		assertEquals(200, bridge.deleteCamera(PORCH));
		startApp();
		assertTrue(bridge.getCameraList().isEmpty());
	}

	@Test
	public void connectingReportsOnlineOrWrongPassword() throws InterruptedException {
		bridge.addCamera("Front door", FRONT, "admin", "admin");
		bridge.addCamera("Porch", PORCH, "admin", "not-its-password");
		await(() -> bridge.getCamera(FRONT).getStatus() == 2 && bridge.getCamera(PORCH).getStatus() == 9);

		assertEquals("Online", LuDeviceStateCenter.getInstance().errorForDevid(FRONT));
		assertEquals("Wrong password", LuDeviceStateCenter.getInstance().errorForDevid(PORCH));
		assertTrue(sent("camera_status_change") != null);
	}

	@Test
	public void repliesReachRegisteredStubsButNotAnUnboundOne() throws InterruptedException {
		bridge.addCamera("Front door", FRONT, "admin", "admin");
		await(() -> bridge.getCamera(FRONT).getStatus() == 2);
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

		Cmds.getAudioCfg(screenStub, FRONT);
		await(() -> screen.size() == 1);
		assertTrue(screen.get(0), screen.get(0).startsWith(FRONT + " 1061 {\"Audio\":"));
		Cmds.setAudioCfg(screenStub, FRONT, "{\"Audio\":{\"AecEnable\":false}}");
		await(() -> screen.size() == 2);
		assertEquals(FRONT + " 1059 {\"ret\":0}", screen.get(1));
		assertTrue(closed.isEmpty());
	}

	@Test
	public void lanSearchReportsEveryCameraInOrder() throws InterruptedException {
		final List<String> found = Collections.synchronizedList(new ArrayList<String>());
		bridge.startSearch(new SearchResultHandler() {
			@Override
			public void setSearchResultData(int count, String name, String ip, String mac, String did, int port, int type) {
				found.add(count + " " + did + " " + name + " " + ip);
			}
		});
		await(() -> found.size() == 3);
		bridge.stopSearch();
		assertEquals("1 " + FRONT + " Front door 192.168.1.101", found.get(0));
		assertTrue(found.get(1).startsWith("2 " + GARDEN));
		assertTrue(found.get(2).startsWith("3 " + PORCH));
	}

	@Test
	public void aCameraAlarmIsRecordedBroadcastAndOpensTheAlarmScreen() {
		app.registerReceiver(new AlarmInfoBroadCastReceiver(), new IntentFilter("com.intent.ALARM"));
		long second = new GregorianCalendar(2026, 11, 17, 14, 30, 9).getTimeInMillis() / 1000;
		byte[] reply = "{\"Alarm\":{\"Type\":\"md\"}}".getBytes(StandardCharsets.UTF_8);

		bridge.JavaCallBackProcessCommand(FRONT, 0, reply, reply.length, second);
		shadowOf(Looper.getMainLooper()).idle();

		Intent report = sent("report_alarm");
		assertEquals(FRONT, report.getStringExtra("cameraid"));
		assertEquals("Motion alarm", report.getStringExtra("content"));
		assertEquals(20261217, report.getIntExtra("date", 0));
		assertEquals(143009000, report.getIntExtra("time", 0));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals("com.dorsavik.p2pclient.CallNoticeActivity", call.getComponent().getClassName());
		assertEquals(FRONT, call.getStringExtra("cameraid"));
		assertEquals("2026-12-17 14:30:09", call.getStringExtra("strDate"));

		DatabaseUtil db = new DatabaseUtil(app);
		db.open();
		Cursor cursor = db.queryAllAlarmLog(FRONT);
		assertTrue(cursor.moveToNext());
		assertEquals("2026-12-17 14:30:09", cursor.getString(cursor.getColumnIndex("createtime")));
		assertEquals("not_download", cursor.getString(cursor.getColumnIndex("filepath")));
		db.close();
	}

	private static List<String> dids(List<CameraParamsBean> cameras) {
		List<String> dids = new ArrayList<String>();
		for (CameraParamsBean cpb : cameras) {
			dids.add(cpb.did);
		}
		return dids;
	}

	private Intent sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/** The camera stand-in answers on its own thread. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
