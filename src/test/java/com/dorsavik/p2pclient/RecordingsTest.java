/*
 * Exercises recordings end to end. It lists a day's remote files, downloads one, finds it in the
 * downloaded list and plays it, draws the day's periods on the time axis and drives the older
 * playback screen. Setup registers Front door and waits for status 2, and Garden is added only in
 * the test that needs it. The private mDatePeriodBean is read with ReflectionHelpers, and helpers
 * turn periods and the shown play time into values that can be compared.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import object.p2pipcam.adapter.LocalPictureAndVideoAdapter.MyItem;
import object.p2pipcam.bean.DatePeriodBean;
import object.p2pipcam.utils.TimeAxisView;

/** A camera's recordings on the time axis, fetched to the phone and played. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	private static final String FRONT = "DEMO-000001-ABCDE";
	private static final String GARDEN = "DEMO-000002-FGHIJ";
	private Application app;
	private BridgeService bridge;

	/** The camera in the list and online. */
	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		bridge = BridgeService.mSelf;
		bridge.addCamera("Front door", FRONT, "admin", "admin");
		// Every test needs Front door at status 2 first, so setup waits for it.
		Wait.until(() -> bridge.getCamera(FRONT).getStatus() == 2);
	}

	@Test
	public void aRemoteRecordingIsListedDownloadedAndPlayed() throws Exception {
		// as the device list opens it (today, on the card the recorder settings name), then as playback does
		RemoteVideoListActivity today = Robolectric.buildActivity(RemoteVideoListActivity.class,
				new Intent().putExtra("cameraid", FRONT).putExtra("camera_name", "Front door")).setup().get();
		// The list opened without a path must also reach three files before the dated path is
		// tried.
		Wait.until(() -> ((ListView) today.findViewById(R.id.remote_video_listview)).getCount() == 3);
		Date now = new Date();
		// The path is /mnt/s0/ followed by today's year and month together, a slash and the day.
		String day = new SimpleDateFormat("yyyyMM/dd", Locale.US).format(now);
		RemoteVideoListActivity remote = Robolectric.buildActivity(RemoteVideoListActivity.class,
				new Intent().putExtra("cameraid", FRONT).putExtra("path", "/mnt/s0/" + day)).setup().get();
		ListView files = (ListView) remote.findViewById(R.id.remote_video_listview);
		Wait.until(() -> files.getCount() == 3);
		// Rows come from the adapter instead of the list's children, so they exist without a
		// layout pass.
		View row = files.getAdapter().getView(0, null, files);
		assertEquals("01:00:00 - 01:30:00", text(row, R.id.remote_video_time));
		assertEquals(app.getString(R.string.remote_video_normal), text(row, R.id.remote_video_type));
		// Tapping the row starts its download. The row's state text then turns to downloaded, and
		// the toast says the same.
		files.performItemClick(null, 0, 0);
		Wait.until(() -> text(files.getAdapter().getView(0, null, files), R.id.remote_video_state)
				.equals(app.getString(R.string.remote_video_downloaded)));
		assertEquals(app.getString(R.string.remote_video_downloaded), ShadowToast.getTextOfLatestToast());

		// the downloaded list has the day, not one whose only file is still coming (.dln); its grid plays the video
		File coming = new File(app.getExternalFilesDir("ipcam/download/"), FRONT + "/video/202001/01/2020-01-01_00_00_00.dln");
		coming.getParentFile().mkdirs();
		coming.createNewFile();
		DownloadedLocalPicAndVideoActivity downloaded = Robolectric.buildActivity(DownloadedLocalPicAndVideoActivity.class,
				new Intent().putExtra("cameraid", FRONT).putExtra("camera_name", "Front door")).setup().get();
		ListView days = (ListView) downloaded.findViewById(R.id.localpic_listview);
		// Two day folders now exist on disk, yet the adapter holds one entry, and its data is
		// today's date.
		assertEquals(1, days.getAdapter().getCount());
		assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now), ((MyItem) days.getAdapter().getItem(0)).data);
		days.performItemClick(null, 0, 0);
		// Robolectric only records the started activity, so the grid screen is built from that
		// intent and kept as a controller so it can be destroyed at the end.
		Intent grid = shadowOf(downloaded).getNextStartedActivity();
		assertEquals(DownloadedVideoGridActivity.class.getName(), grid.getComponent().getClassName());
		ActivityController<DownloadedVideoGridActivity> playerScreen = Robolectric.buildActivity(DownloadedVideoGridActivity.class, grid).setup();
		DownloadedVideoGridActivity player = playerScreen.get();
		AdapterView<?> videos = (AdapterView<?>) player.findViewById(R.id.video_grid);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + "_01_00_00",
				text(videos.getAdapter().getView(0, null, videos), R.id.video_item_name));
		videos.performItemClick(null, 0, 0);
		SeekBar progress = (SeekBar) player.findViewById(R.id.playback_seekbar);
		// A max of 30 × 60 × 1000 = 1,800,000 ms matches the 01:00:00 to 01:30:00 recording.
		// Progress of 1000 means at least a second has played.
		Wait.until(() -> progress.getMax() == 30 * 60 * 1000 && progress.getProgress() >= 1000);
		Bitmap frame = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.video_record_img)).getDrawable()).getBitmap();
		assertEquals(Arrays.asList(320, 180), Arrays.asList(frame.getWidth(), frame.getHeight()));
		assertTrue(text(player, R.id.video_record_end_time).startsWith(
				new SimpleDateFormat("yyyy-MM-dd 01:00:0", Locale.US).format(now)));
		playerScreen.destroy();
	}

	@Test
	public void theDaysRecordingsAreDrawnOnTheTimeAxisAndPlay() {
		// as the recordings tab opens it for an online camera
		Intent it = new Intent(app, PlayBackOnTimeAxisActivity.class).putExtra("camera_name", "Front door")
				.putExtra("cameraid", FRONT).putExtra("camera_pwd", "admin").putExtra("camera_user", "admin");
		ActivityController<PlayBackOnTimeAxisActivity> screen = Robolectric.buildActivity(PlayBackOnTimeAxisActivity.class, it).setup();
		// getField returns the view's own bean, so the waits below watch the object the axis draws
		// from as it fills.
		DatePeriodBean day = ReflectionHelpers.getField(screen.get().findViewById(R.id.time_axis_view_id), "mDatePeriodBean");
		// the camera's 01:00:00-01:30:00, 12:00:00-12:30:00 and the motion alarm's 08:30:00-08:45:00 (asked for once, on create)
		Wait.until(() -> times(day.mCommonTimePeriodList).size() == 2 && !day.mMoveAlarmTimePeriodList.isEmpty());
		// times gives a sorted set, so the order the periods arrive in does not matter.
		assertEquals(new TreeSet<String>(Arrays.asList("01:00-01:30", "12:00-12:30")), times(day.mCommonTimePeriodList));
		assertEquals(Collections.singleton("08:30-08:45"), times(day.mMoveAlarmTimePeriodList));

		// the newest recording plays from its start
		Wait.until(() -> text(screen.get(), R.id.currenttime).startsWith("12:00:0"));
		// The raw list must still hold two periods once playback has started, because times would
		// have hidden a duplicate by collapsing it.
		assertEquals(2, day.mCommonTimePeriodList.size());
		assertEquals(View.GONE, screen.get().findViewById(R.id.layout_connect_prompt).getVisibility());

		// made twice as wide after it was drawn, as on turning the phone: its centre marker is drawn at the new centre
		TimeAxisView axis = screen.get().findViewById(R.id.time_axis_view_id);
		int w = axis.getWidth(), h = axis.getHeight();
		// Draws at the original width before relayout. With w of 400 px the wide bitmap is 800 px,
		// and the pixel checked sits at x 400, the middle of the new width, at half height.
		axis.onDraw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
		axis.layout(0, 0, 2 * w, h);
		Bitmap wide = Bitmap.createBitmap(2 * w, h, Bitmap.Config.ARGB_8888);
		axis.onDraw(new Canvas(wide));
		assertTrue(Color.alpha(wide.getPixel(w, h / 2)) > 0);
		// Pausing, stopping and destroying in that order runs the screen's lifecycle callbacks as
		// leaving it would.
		screen.pause().stop().destroy();
	}

	@Test
	public void anOldProtocolCamerasCardOpensTheOldPlaybackWhichPlaysSpeedsUpRewindsAndGoesBackADay() throws Exception {
		bridge.addCamera("Garden", GARDEN, "admin", "admin");
		Wait.until(() -> bridge.getCamera(GARDEN).getStatus() == 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		StartTest.tab(main, 1);
		((AdapterView<?>) main.findViewById(R.id.piclistview)).performItemClick(null, 1, 1);
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayBackOnTimeAxisActivityOld.class.getName(), it.getComponent().getClassName());
		ActivityController<PlayBackOnTimeAxisActivityOld> screen = Robolectric.buildActivity(PlayBackOnTimeAxisActivityOld.class, it).setup();
		PlayBackOnTimeAxisActivityOld playback = screen.get();
		View axis = playback.findViewById(R.id.time_axis_view_id);
		DatePeriodBean today = ReflectionHelpers.getField(axis, "mDatePeriodBean");
		Wait.until(() -> !today.mMoveAlarmTimePeriodList.isEmpty());
		assertEquals(Collections.singleton("06:00-07:00"), times(today.mMoveAlarmTimePeriodList));
		// 6 × 3600 = 21600 s, so the shown time must pass 06:00:00, where the alarm period starts.
		Wait.until(() -> position(playback) > 6 * 3600);
		assertEquals(Arrays.asList(320, 180), Arrays.asList(frame(playback).getWidth(), frame(playback).getHeight()));
		// a picture that fails to decode, then the camera's frames again
		playback.callBackH264Data(GARDEN, new byte[12], 2, 12, 320, 180, position(playback));
		// broken is the position right after the bad frame. Moving more than a second past it
		// shows playback carried on.
		int broken = position(playback);
		Wait.until(() -> position(playback) > broken + 1);

		OnlineCameraTest.click(playback, R.id.btn_play);
		// The play button pauses here, so the position must stay put across a second of sleep.
		int paused = position(playback);
		Thread.sleep(1000);
		Wait.until(() -> true);
		assertEquals(paused, position(playback));
		OnlineCameraTest.click(playback, R.id.btn_play);
		// three taps: 8 times the speed, so 20 s of recording pass in well under 20 s
		for (int i = 0; i < 3; i++) {
			OnlineCameraTest.click(playback, R.id.btn_left);
		}
		long start = System.nanoTime();
		Wait.until(() -> position(playback) > paused + 20);
		// 20 s of recording in under 10 s of wall time (10,000,000,000 ns) means faster than twice
		// normal speed.
		assertTrue(System.nanoTime() - start < 10_000_000_000L);
		int forward = position(playback);
		OnlineCameraTest.click(playback, R.id.btn_right);
		// After btn_right the position must fall more than 5 s below where it was, so playback
		// runs backwards.
		Wait.until(() -> position(playback) < forward - 5);

		OnlineCameraTest.click(playback, R.id.prev_day_lay);
		DatePeriodBean yesterday = ReflectionHelpers.getField(axis, "mDatePeriodBean");
		// Going back a day replaces the view's period bean, which the identity check confirms,
		// instead of reusing today's.
		assertTrue(yesterday != today);
		Wait.until(() -> !yesterday.mCommonTimePeriodList.isEmpty());
		assertEquals(Collections.singleton("20:00-20:30"), times(yesterday.mCommonTimePeriodList));
		screen.pause().stop().destroy();
	}

	/** The play position shown, in seconds since midnight (h:mm:ss). */
	private static int position(PlayBackOnTimeAxisActivityOld playback) {
		String[] hms = text(playback, R.id.cur_time_tv).split(":");
		// For "6:01:30" this gives 6 × 3600 + 1 × 60 + 30 = 21690. Text without three numeric
		// colon-separated parts throws.
		return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
	}

	private static Bitmap frame(PlayBackOnTimeAxisActivityOld playback) {
		return ((BitmapDrawable) ((ImageView) playback.findViewById(R.id.showimageview1)).getDrawable()).getBitmap();
	}

	private static Set<String> times(List<DatePeriodBean.TimePeriod> periods) {
		// A TreeSet keeps the strings sorted and drops duplicates. A period from 8:30 to 8:45
		// becomes "08:30-08:45".
		Set<String> times = new TreeSet<String>();
		for (DatePeriodBean.TimePeriod p : periods) {
			times.add(String.format(Locale.US, "%02d:%02d-%02d:%02d", p.start.hour, p.start.minute, p.end.hour, p.end.minute));
		}
		return times;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Two overloads: rows built from an adapter are Views, and screens are Activities.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
