/*
 * Exercises AlarmLogActivity against CloudServer with the demo account logged in: it lists a
 * camera's alarm reports, a first tap fetches a report's picture into the app's files, and a
 * second tap opens AlarmLogDetailsActivity. A further test leaves the screen while work is still
 * pending. CloudServer is started before and stopped after every test, so each test logs in
 * afresh.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.ListView;

import cloudstub.CloudServer;

import java.io.File;

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.utils.DatabaseUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A camera's alarm records: the reports from the cloud stand-in, the picture from the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmLogTest {
	private static final String FRONT = "DEMO-000001-ABCDE";
	private static final String GARDEN = "DEMO-000002-FGHIJ";

	@Before
	public void start() throws Exception {
		CloudServer.start();
		BridgeService.mSelf.loginServer("demo@p2pclient.example", "demo1234");
	}

	@After
	public void stop() {
		CloudServer.stop();
		// Robolectric's decodeFile leaves an empty file where the details page looks for a picture not fetched
		new java.io.File("not_download").delete();
	}

	@Test
	public void reportsAreListedAndATapFetchesThePictureThenOpensIt() throws Exception {
		// The camera must reach status 2 before the log screen opens.
		Wait.until(() -> BridgeService.mSelf.getCamera(FRONT).getStatus() == 2);
		ActivityController<AlarmLogActivity> screen = Robolectric.buildActivity(AlarmLogActivity.class, new Intent()
				.putExtra("cameraid", FRONT).putExtra("camera_name", "Front door")).setup();
		AlarmLogActivity log = screen.get();
		ListView list = (ListView) log.findViewById(R.id.listView1);
		Wait.until(() -> list.getAdapter().getCount() == 2);

		// Each row is a map; its "alarmLogBean" entry is the bean the screen updates when the
		// picture arrives.
		AlarmLogBean bean = (AlarmLogBean) ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("alarmLogBean");
		// "not_download" marks a picture that has not yet been fetched.
		assertEquals("not_download", bean.getFilepath());
		list.performItemClick(null, 0, 0);
		// The test waits on the same bean object, so it sees the path change to
		// <createtime>_<did>.jpg once the fetch is done.
		Wait.until(() -> bean.getFilepath().endsWith(bean.getCreatetime() + "_" + FRONT + ".jpg"));
		assertTrue(new java.io.File(bean.getFilepath()).isFile());

		// A second tap, now that the picture is present, opens the details page instead of
		// fetching again.
		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(log).getNextStartedActivity();
		assertEquals(FRONT, details.getStringExtra("did"));
		AlarmLogDetailsActivity shown = Robolectric.buildActivity(AlarmLogDetailsActivity.class, details).setup().get();
		// With two reports listed, the details page's sum button reads "2/1".
		assertEquals("2/1", ((Button) shown.findViewById(R.id.sum)).getText().toString());

		// brought back for another camera, it lists that camera's records (none)
		screen.newIntent(new Intent().putExtra("cameraid", GARDEN).putExtra("camera_name", "Garden"));
		// After newIntent, the same list view is read again.
		assertEquals(0, ((ListView) log.findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void leavingWhileAPageLoadsOrAPictureComesInCrashesNothingAndThePictureIsKept() throws Exception {
		Wait.until(() -> BridgeService.mSelf.getCamera(FRONT).getStatus() == 2);
		// a page's answer waits in the main queue when the screen is left
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent it = new Intent().putExtra("cameraid", FRONT).putExtra("camera_name", "Front door");
		Robolectric.buildActivity(AlarmLogActivity.class, it).create().destroy();
		Wait.until(() -> true);

		ActivityController<AlarmLogActivity> screen = Robolectric.buildActivity(AlarmLogActivity.class, it).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.listView1);
		Wait.until(() -> list.getAdapter().getCount() == 2);
		AlarmLogBean bean = (AlarmLogBean) ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("alarmLogBean");
		list.performItemClick(null, 0, 0);
		File jpg = new File(screen.get().getExternalFilesDir("/ipcam/alarmpic"), bean.getCreatetime() + "_" + FRONT + ".jpg");
		// Polls up to 1500 × 20 ms = 30 s for the picture file before leaving the screen.
		for (int i = 0; i < 1500 && !jpg.isFile(); i++) {
			Thread.sleep(20);
		}
		screen.pause().stop().destroy();
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication());
		db.open();
		// The database is queried again until a FRONT row holds the picture's path, so the result
		// saved after the screen was destroyed is checked.
		Wait.until(() -> {
			Cursor c = db.queryAllAlarmLog(FRONT);
			boolean kept = false;
			while (c.moveToNext()) {
				kept |= jpg.getPath().equals(c.getString(c.getColumnIndex("filepath")));
			}
			c.close();
			return kept;
		});
		db.close();
		// Leaves time for late callbacks to reach the destroyed screen, so a crash there would
		// surface in this test.
		Thread.sleep(200);
		Wait.until(() -> true);
	}
}
