package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import cloudstub.CloudServer;

import object.p2pipcam.bean.AlarmLogBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A camera's alarm records: the reports from the cloud stand-in, the picture from the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmLogTest {
	private static final String FRONT = "DEMO-000001-ABCDE";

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
		Wait.until(() -> BridgeService.mSelf.getCamera(FRONT).getStatus() == 2);
		AlarmLogActivity log = Robolectric.buildActivity(AlarmLogActivity.class, new Intent()
				.putExtra("cameraid", FRONT).putExtra("camera_name", "Front door")).setup().get();
		ListView list = (ListView) log.findViewById(R.id.listView1);
		Wait.until(() -> list.getAdapter().getCount() == 2);

		AlarmLogBean bean = (AlarmLogBean) ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("alarmLogBean");
		assertEquals("not_download", bean.getFilepath());
		list.performItemClick(null, 0, 0);
		Wait.until(() -> bean.getFilepath().endsWith(bean.getCreatetime() + "_" + FRONT + ".jpg"));
		assertTrue(new java.io.File(bean.getFilepath()).isFile());

		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(log).getNextStartedActivity();
		assertEquals(FRONT, details.getStringExtra("did"));
		AlarmLogDetailsActivity shown = Robolectric.buildActivity(AlarmLogDetailsActivity.class, details).setup().get();
		assertEquals("2/1", ((Button) shown.findViewById(R.id.sum)).getText().toString());
	}
}
