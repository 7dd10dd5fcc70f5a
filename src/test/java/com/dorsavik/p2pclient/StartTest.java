/*
 * Drives the app through Robolectric from its launcher intent and checks whole user flows: a first
 * start with local login, then a region choice and a cloud login that merges the phone's cameras;
 * a saved login with a password change and logout; push clicks; a camera alarm; the More tab and
 * the update download. CloudServer is started before each test and stopped after it. Each test
 * launches MainActivity, then uses open to take every screen the app asked to start from
 * Robolectric's started-activity queue and build it. Wait.until pumps the main looper while
 * background threads answer.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import object.p2pipcam.dialog.LuUpdateDialog;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The program from its launcher intent, with the cloud and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The cloud account both logins use; its password is demo1234, and any other password is
	 * refused.
	 */
	private static final String DEMO = "demo@p2pclient.example";
	/**
	 * FRONT is the device the push tests name; GARAGE is added on the phone before launch and is
	 * the one whose alarm is raised.
	 */
	private static final String FRONT = "DEMO-000001-ABCDE";
	private static final String GARAGE = "DEMO-000003-KLMNO";
	private Application app;

	@Before
	public void start() throws Exception {
		CloudServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		CloudServer.stop();
		// Cleared so the update file one test points to does not reach the next test's version
		// check.
		System.clearProperty("cloud.update");
	}

	@Test
	public void firstStartAsksPrivacyThenListsThePhonesCamerasAndALoginTheAccountsWithThePhonesOnes() throws Exception {
		// Garage exists only on the phone, so after the cloud login the sync dialog names it and
		// the account ends up with three cameras.
		BridgeService.mSelf.addCamera("Garage", GARAGE, "admin", "secret9");
		MainActivity main = launch();
		Activity login = open(LoginActivity.class);
		// Confirms the dialog shown on first start; the local login button then closes the login
		// screen without any account.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_button).performClick();
		login.findViewById(R.id.local_login_btn).performClick();
		assertTrue(login.isFinishing());
		Wait.until(() -> Wait.shown(main).containsAll(Arrays.asList("Garage", app.getString(R.string.p2p_status_online))));

		// Tab 3 is the More tab; its account row reopens the login screen.
		tab(main, 3);
		main.findViewById(R.id.account_textview).performClick();
		login = open(LoginActivity.class);
		login.findViewById(R.id.set_country_code_lay).performClick();
		ListView regions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lu_choise_list);
		// Matches the region by its text rather than its index, so a change in the list's order
		// does not break the pick.
		for (int i = 0; i < regions.getCount(); i++) {
			if ("Americas".equals(regions.getItemAtPosition(i))) {
				regions.performItemClick(null, i, i);
			}
		}
		assertEquals("Americas", ((TextView) login.findViewById(R.id.country_name_tv)).getText().toString());
		// Choosing the region switches the server address the service uses.
		assertTrue(BridgeService.mSelf.getServerAddress().contains("cloud-us"));
		AccountScreensTest.type(login, R.id.login_user, DEMO);
		AccountScreensTest.type(login, R.id.login_password, "wrong");
		login.findViewById(R.id.bt_login).performClick();
		// A wrong password keeps the login screen open and shows the invalid-credentials message.
		Wait.until(() -> Wait.message().equals(app.getString(R.string.err_username_or_pwd_invalid)));

		AccountScreensTest.type(login, R.id.login_password, "demo1234");
		login.findViewById(R.id.bt_login).performClick();
		Wait.until(login::isFinishing);
		// After the login a dialog lists the cameras that are only on the phone; its message ends
		// with a newline and then Garage.
		Dialog sync = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) sync.findViewById(R.id.dialog_message)).getText().toString().endsWith("\nGarage"));
		sync.findViewById(R.id.ok).performClick();
		// Once OK is clicked the list holds the account's two cameras and then Garage, in that
		// order.
		Wait.until(() -> rows(main).equals(Arrays.asList("Front door", "Garden", "Garage")));
		// Logging out and logging in again directly confirms that the cloud account now holds all
		// three cameras.
		BridgeService.mSelf.logout();
		assertEquals(200, (int) BridgeService.mSelf.loginServer(DEMO, "demo1234"));
		assertEquals(3, BridgeService.mSelf.getCameraList().size());
	}

	@Test
	public void aSavedLoginLogsInAtStartThenChangesItsPasswordAndLogsOut() throws Exception {
		// Set before launch, so the login screen logs in by itself and finishes without any input.
		savedLogin();
		MainActivity main = launch();
		Activity login = open(LoginActivity.class);
		Wait.until(login::isFinishing);
		Wait.until(() -> Wait.shown(main).containsAll(Arrays.asList("Front door", "Garden")));

		tab(main, 3);
		ListView more = (ListView) main.findViewById(R.id.listview);
		// Row 1 of the More list opens the password change screen.
		more.performItemClick(null, 1, 1);
		Activity pwd = open(LuModifyLoginPwdActivity.class);
		AccountScreensTest.type(pwd, R.id.old_pwd_et, "wrong");
		AccountScreensTest.type(pwd, R.id.new_pwd_et, "newpass99");
		AccountScreensTest.type(pwd, R.id.new_pwd_confirm_et, "newpass99");
		pwd.findViewById(R.id.bt_modify_ok).performClick();
		// A wrong old password fails with user_set_failed; only the old password is then retyped,
		// and the new ones are kept.
		Wait.until(() -> Wait.message().equals(app.getString(R.string.user_set_failed)));
		AccountScreensTest.type(pwd, R.id.old_pwd_et, "demo1234");
		pwd.findViewById(R.id.bt_modify_ok).performClick();
		Wait.until(pwd::isFinishing);
		// The saved user list now holds the new password, so the next start can log in with it.
		assertTrue(PrefUtils.getString(app, "UserList", "").contains("newpass99"));

		// Row 8 is logout; after its confirm, the login screen is started and the device list
		// shows its empty notice.
		more.performItemClick(null, 8, 8);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		open(LoginActivity.class);
		Wait.until(() -> Wait.shown(main).contains(app.getString(R.string.no_device_notice)));
		assertEquals(200, (int) BridgeService.mSelf.loginServer(DEMO, "newpass99"));
	}

	@Test
	public void aPushClickWaitsForTheLoginThenOpensTheCamerasViewer() throws Exception {
		savedLogin();
		// Clearing the registration id and rerunning onCreate makes the app register for push
		// again; the id is checked as non-null once the login has finished.
		BridgeService.mXiaoMiPushRegId = null;
		app.onCreate();
		UMessage msg = new UMessage();
		// deviceReport is a JSON string nested inside the extra JSON, which is why it is escaped
		// twice; it carries the did.
		msg.extra = Collections.singletonMap("extra", "{\"deviceReport\":\"{\\\"did\\\":\\\"" + FRONT + "\\\"}\"}");
		PushAgent.getInstance(app).deliverNotificationClick(msg);
		// A click that arrives before launch only stores the did; the viewer for it opens after
		// the saved login finishes.
		Wait.until(() -> FRONT.equals(DemoApplication.g_pushEventDid));
		launch();
		Wait.until(open(LoginActivity.class)::isFinishing);
		assertTrue(BridgeService.mXiaoMiPushRegId != null);
		Wait.until(() -> viewerOf(FRONT, shadowOf(app).getNextStartedActivity()));

		// While logged in, a second click opens the viewer directly, and so does a PushActivity
		// started with the same extra as its body.
		PushAgent.getInstance(app).deliverNotificationClick(msg);
		Wait.until(() -> viewerOf(FRONT, shadowOf(app).getNextStartedActivity()));
		Robolectric.buildActivity(PushActivity.class, new Intent().putExtra("body",
				"{\"extra\":" + new org.json.JSONObject(msg.extra) + "}")).setup();
		assertTrue(viewerOf(FRONT, shadowOf(app).getNextStartedActivity()));
	}

	@Test
	public void aCameraAlarmRingsOpensTheViewerAndIsInTheAlarmRecords() throws Exception {
		BridgeService.mSelf.addCamera("Garage", GARAGE, "admin", "secret9");
		MainActivity main = launch();
		Wait.until(() -> BridgeService.mSelf.getCamera(GARAGE).getStatus() == 2);
		// A motion-detection alarm payload; the app turns it into a report_alarm broadcast whose
		// content is Motion alarm.
		byte[] alarm = "{\"Alarm\":{\"Type\":\"md\"}}".getBytes(StandardCharsets.UTF_8);
		// Calendar months count from 0, so the 11 here shows as 12 in the alarm log text the last
		// step waits for; dividing by 1000 gives the seconds the callback takes.
		long second = new GregorianCalendar(2026, 11, 17, 14, 30, 9).getTimeInMillis() / 1000;
		((DemoApplication) app).JavaCallBackProcessCommand(GARAGE, 0, alarm, alarm.length, second);

		// The alarm makes the app start the call notice screen, which shows the device id and the
		// camera name.
		Activity call = open(CallNoticeActivity.class);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(report -> "report_alarm".equals(report.getAction())
				&& "Motion alarm".equals(report.getStringExtra("content"))));
		assertTrue(Wait.shown(call).containsAll(Arrays.asList(GARAGE, "Garage")));
		// the camera's 320x180 picture replaces the placeholder
		Wait.until(() -> ((ImageView) call.findViewById(R.id.alarm_image_iv)).getDrawable().getIntrinsicWidth() == 320);
		Wait.until(() -> ((ImageView) ((ViewGroup) main.findViewById(R.id.listviewCamera)).getChildAt(1)
				.findViewById(R.id.img_snapshot)).getBackground().getIntrinsicWidth() == 320); // the list's thumbnail too
		// The alarm is logged in the database with a snapshot path that ends in the device id and
		// .jpg.
		DatabaseUtil db = new DatabaseUtil(app);
		db.open();
		Cursor record = db.queryAllAlarmLog(GARAGE);
		assertTrue(record.moveToFirst() && record.getString(record.getColumnIndex("filepath")).endsWith(GARAGE + ".jpg"));
		db.close();
		// Accepting the call opens the viewer for GARAGE alone.
		call.findViewById(R.id.call_accept_btn).performClick();
		assertTrue(viewerOf(GARAGE, shadowOf(app).getNextStartedActivity()));

		// Tab 2 holds the alarm list; its first row opens the log, which shows the alarm's time.
		tab(main, 2);
		((ListView) main.findViewById(R.id.piclistview)).performItemClick(null, 0, 0);
		Activity log = open(AlarmLogActivity.class);
		Wait.until(() -> Wait.shown(log).contains("2026-12-17 14:30:09"));
	}

	@Test
	public void theMoreTabOpensItsRowsAndTheVersionCheckDownloadsANewerAppForTheInstaller() throws Exception {
		MainActivity main = launch();
		open(LoginActivity.class).findViewById(R.id.local_login_btn).performClick();
		// Menu item 0 is About, and selecting it switches to tab 3.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0)); // About
		assertEquals(3, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		tab(main, 3);
		ListView more = (ListView) main.findViewById(R.id.listview);
		// More rows used here: 0 opens general settings, 4 opens privacy with type 1, and 5 runs
		// the version check.
		more.performItemClick(null, 0, 0);
		open(AppGeneralSettingActivity.class);
		more.performItemClick(null, 4, 4);
		assertEquals(1, open(PrivacyActivity.class).getIntent().getIntExtra("type", 0));
		more.performItemClick(null, 5, 5);
		// With no newer version offered, the alert says the app is up to date.
		Wait.until(() -> app.getString(R.string.updateversion).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		// The installed version is 1.9 and the offered one is 1.10; the update dialog that follows
		// shows the app treats 1.10 as newer, although "1.10" sorts before "1.9" as text.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		File newer = File.createTempFile("update", ".json");
		Files.write(newer.toPath(), "{\"ver\":\"1.10\",\"downloadurl\":\"http://update-server.example/download/new.apk\",\"desc_en\":\"Faster\",\"desc_cn\":\"Faster\"}".getBytes(StandardCharsets.UTF_8));
		// Points the cloud.update property at the temporary file; stop clears the property again.
		System.setProperty("cloud.update", newer.getPath());
		more.performItemClick(null, 5, 5);
		Wait.until(() -> ShadowDialog.getLatestDialog() instanceof LuUpdateDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("Faster", ((TextView) update.findViewById(R.id.detail_textview)).getText().toString());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Button button = update.findViewById(R.id.confirm_button);
		button.performClick();
		// When the download completes, the button text changes to install now and the progress bar
		// reaches 100.
		Wait.until(() -> app.getString(R.string.global_install_now).equals(button.getText().toString()));
		assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressbar)).getProgress());
		button.performClick();
		// The second click starts the package installer; the file it opens must match
		// stubs/update.apk byte for byte.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/update.apk").toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		newer.delete();
	}

	/** A login remembered from an earlier run, privacy accepted then. */
	private void savedLogin() {
		// Marks privacy as already accepted and stores the user name together with a JSON array of
		// usr/pwd entries.
		LuDefaultSetting.setNeedShowPrivacy(app, false);
		PrefUtils.setString(app, "UserName", DEMO);
		PrefUtils.setString(app, "UserList", "[{\"usr\":\"" + DEMO + "\",\"pwd\":\"demo1234\"}]");
	}

	private MainActivity launch() throws Exception {
		// Uses the package's own launcher intent; the cast fails if the launcher activity is not
		// MainActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return (MainActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}

	/** The screen the program started last, started as the program asked. */
	static <T extends Activity> T open(Class<T> screen) throws InterruptedException {
		// getNextStartedActivity removes each intent it returns, so every call takes the oldest
		// start that no earlier call has used.
		final Intent[] next = new Intent[1];
		Wait.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		// The screen is built with the very intent the app sent, so its extras reach it.
		return Robolectric.buildActivity(screen, next[0]).setup().get();
	}

	static void tab(MainActivity main, int index) throws InterruptedException {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		// A condition that is already true still runs the looper once, so work posted by the tab
		// change gets done.
		Wait.until(() -> true);
	}

	/** The camera names of the device list's rows. */
	static java.util.List<String> rows(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.listviewCamera);
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Starts after the header views, because getItemAtPosition counts them as positions.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			names.add(((object.p2pipcam.adapter.DeviceListAdapter.CameraListItem) list.getItemAtPosition(i)).cpb.name);
		}
		return names;
	}

	private static boolean viewerOf(String did, Intent intent) {
		// False for a null intent; true only for CameraViewerActivity with a didlist holding
		// exactly this one did.
		return intent != null && CameraViewerActivity.class.getName().equals(intent.getComponent().getClassName())
				&& Collections.singletonList(did).equals(intent.getStringArrayListExtra("didlist"));
	}
}
