/*
 * Opens CameraViewerActivity in the ways the app does: from an alarm call, for a single camera,
 * and for two cameras. Each test then checks what reaches the phone: frames drawn into the
 * video_soft image, audio data, snapshots and recordings under the app's external files, component
 * controls, and the result the device list reads back. Expected pixels are computed, not
 * hard-coded: frameColours builds the headers the camera may send and runs them through
 * NativeCaller's decode and RGB 565 conversion, and a shown pixel must fall in that set. Every
 * test leaves through close.
 */
package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.adapter.LocalPictureAndVideoAdapter;
import object.p2pipcam.bean.DevComponentBase;
import object.p2pipcam.bean.DevComponentStateContainer;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DragImageView;
import object.p2pipcam.utils.HorizontalListView;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.VideoRecordPlayer;

/** The live view opened as DeviceFragmentPage opens it, with BridgeService and the camera stand-in (stubs/cameras.json). */
@RunWith(RobolectricTestRunner.class)
public class CameraViewerActivityTest {
	private static final String FRONT = "DEMO-000001-ABCDE";
	private static final String GARDEN = "DEMO-000002-FGHIJ";
	private static final String PORCH = "DEMO-000003-KLMNO";

	private Application app;
	private BridgeService bridge;

	/** The cameras of the device list, in the BridgeService DemoApplication set up. */
	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		bridge = BridgeService.mSelf;
		// FRONT is given "admin" and PORCH a different password; both must reach their statuses, 2
		// and 9, before any test runs.
		bridge.addCamera("Front door", FRONT, "admin", "admin");
		bridge.addCamera("Porch", PORCH, "admin", "not-its-password");
		Wait.until(() -> bridge.getCamera(FRONT).getStatus() == 2 && bridge.getCamera(PORCH).getStatus() == 9);
	}

	@Test
	public void anAlarmCallOpensItAndTheCamerasFramesAndSoundPlay() {
		Intent alarm = new Intent(app, CallNoticeActivity.class).putExtra("cameraid", FRONT);
		CallNoticeActivity call = Robolectric.buildActivity(CallNoticeActivity.class, alarm).setup().get();
		call.findViewById(R.id.call_accept_btn).performClick();
		// CallNoticeActivity sends no vilist
		ActivityController<CameraViewerActivity> viewer = Robolectric.buildActivity(CameraViewerActivity.class,
				shadowOf(call).getNextStartedActivity()).setup();
		DragImageView picture = viewer.get().findViewById(R.id.screen0).findViewById(R.id.video_soft);
		// The frame reaches the image after the screen is set up, so the test waits until it holds
		// a bitmap.
		Wait.until(() -> picture.getDrawable() instanceof BitmapDrawable);

		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		assertEquals(320, shown.getWidth());
		// (160, 90) is the centre of the 320 × 180 frame.
		assertTrue(frameColours(FRONT).contains(shown.getPixel(160, 90)));
		assertEquals(View.GONE, viewer.get().findViewById(R.id.screen0).findViewById(R.id.screen_prompt).getVisibility());

		AtomicInteger played = new AtomicInteger();
		// The listener adds up the PCM byte counts handed to every AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
		viewer.get().findViewById(R.id.listen_btn).performClick();
		// At least 1600 bytes must be played after listen is tapped.
		Wait.until(() -> played.get() >= 1600);
		close(viewer);
	}

	@Test
	public void leavingReturnsTheDidAndTheLastKeyFrameThatTheDeviceListDecodes() {
		// Set before the viewer opens, so the viewer runs in this mode from the start.
		bridge.setDecodeMode(true);
		ActivityController<CameraViewerActivity> viewer = open(FRONT, false);
		View prompt = viewer.get().findViewById(R.id.screen0).findViewById(R.id.screen_prompt);
		Wait.until(() -> prompt.getVisibility() == View.GONE);

		viewer.get().findViewById(R.id.back_btn).performClick();
		assertTrue(viewer.get().isFinishing());
		// Back finishes the viewer with result code 2 and the did extra.
		assertEquals(2, shadowOf(viewer.get()).getResultCode());
		assertEquals(FRONT, shadowOf(viewer.get()).getResultIntent().getStringExtra("did"));
		close(viewer);

		// as DeviceFragmentPage.onActivityResult turns it into the row's picture
		BridgeService.ReturnBackShotcut rbs = bridge.getReturnBackShotcut();
		// The shortcut holds a raw frame (type 1), so the test decodes it itself: YUV goes into a
		// buffer of width × height × 2 bytes, and size receives the decoded width and height.
		assertEquals(1, rbs.type);
		byte[] b = (byte[]) rbs.picture;
		int[] size = {0, 0};
		byte[] yuv = new byte[rbs.width * rbs.height * 2];
		NativeCaller.DecodeH264Frame(b, 1, yuv, b.length, size);
		assertEquals(320, size[0]);
		// Once converted, the decoded frame shows one of FRONT's colours.
		assertTrue(frameColours(FRONT).contains(rgb565(yuv, size[0], size[1]).getPixel(0, 0)));
	}

	@Test
	public void snapshotsAndRecordingsLandInThePhonesLists() throws IOException {
		ActivityController<CameraViewerActivity> viewer = open(FRONT, false);
		DragImageView picture = viewer.get().findViewById(R.id.screen0).findViewById(R.id.video_soft);
		Wait.until(() -> picture.getDrawable() instanceof BitmapDrawable);

		// The snapshot is written during the click: exactly one file exists straight after it.
		viewer.get().findViewById(R.id.snapshot_btn).performClick();
		File[] pics = app.getExternalFilesDir("ipcam/takepic").listFiles();
		assertEquals(1, pics.length);
		// The file name ends in "_1" followed by the did.
		assertTrue(pics[0].getName().endsWith("_1" + FRONT + ".jpg"));
		byte[] jpeg = Files.readAllBytes(pics[0].toPath());
		assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		View record = viewer.get().findViewById(R.id.record_btn);
		record.performClick();
		// Waits until the single recording is over 2000 bytes, so frames have been written before
		// recording stops.
		Wait.until(() -> new File(app.getExternalFilesDir("ipcam/takevideo"), "").list().length == 1
				&& new File(app.getExternalFilesDir("ipcam/takevideo"), "").listFiles()[0].length() > 2000);
		record.performClick();
		File video = app.getExternalFilesDir("ipcam/takevideo").listFiles()[0];
		byte[] head = new byte[8];
		try (FileInputStream in = new FileInputStream(video)) {
			// byteToInt reads the first four bytes; the next four, copied out, must give a
			// positive value.
			in.read(head);
		}
		// VideoRecordPlayer's type 2: JPEG pictures, each after its length and time
		assertEquals(2, VideoRecordPlayer.byteToInt(head));
		assertTrue(VideoRecordPlayer.byteToInt(Arrays.copyOfRange(head, 4, 8)) > 0);
		close(viewer);

		// the phone's list of the camera (VideoFragmentPage's "phone" tab opens it so)
		Intent it = new Intent(app, LocalPictureAndVideoActivity.class).putExtra("cameraid", FRONT).putExtra("camera_name", "Front door");
		LocalPictureAndVideoActivity local = Robolectric.buildActivity(LocalPictureAndVideoActivity.class, it).setup().get();
		ListView list = local.findViewById(R.id.localpic_listview);
		Set<String> listed = new HashSet<String>();
		// picRow ends as the last row of type 1, or -1 if there is none.
		int picRow = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			LocalPictureAndVideoAdapter.MyItem item = (LocalPictureAndVideoAdapter.MyItem) list.getAdapter().getItem(i);
			// Each row becomes "type paths", so the comparison ignores row order.
			listed.add(item.type + " " + item.paths);
			picRow = item.type == 1 ? i : picRow;
		}
		// Exactly one picture row and one video row, each listing only the file just made.
		assertEquals(new HashSet<String>(Arrays.asList("1 [" + pics[0] + "]", "2 [" + video + "]")), listed);

		// the day's pictures in a grid; a tap shows one large
		list.performItemClick(null, picRow, picRow);
		Intent grid = shadowOf(local).getNextStartedActivity();
		assertEquals(ShowLocalPicGridActivity.class.getName(), grid.getComponent().getClassName());
		ShowLocalPicGridActivity pictures = Robolectric.buildActivity(ShowLocalPicGridActivity.class, grid).setup().get();
		AdapterView<?> cells = pictures.findViewById(R.id.local_pic_grid);
		assertEquals(1, cells.getAdapter().getCount());
		cells.performItemClick(null, 0, 0);
		ImageView large = pictures.findViewById(R.id.local_pic_large);
		assertEquals(View.VISIBLE, large.getVisibility());
		assertEquals(320, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void theCamerasComponentsBecomeControlsThatSetIt() {
		ActivityController<CameraViewerActivity> viewer = open(FRONT, false);
		ViewGroup lights = viewer.get().findViewById(R.id.light_list);
		// Waits for the light list to show with a single light.
		Wait.until(() -> lights.getVisibility() == View.VISIBLE && lights.getChildCount() == 1);
		ViewGroup status = viewer.get().findViewById(R.id.component_lay);
		assertEquals(2, status.getChildCount());
		assertEquals("led", ((TextView) viewer.get().findViewById(R.id.indicator_btn)).getText().toString());
		assertEquals("floodlight", ((TextView) lights.getChildAt(0).findViewById(R.id.text_list_item0)).getText().toString());

		lights.getChildAt(0).findViewById(R.id.img_list_item0).performClick();
		DevComponentStateContainer.LightInfo light = null;
		// The last component whose class_name is "Light" is the one taken.
		for (DevComponentBase dcb : bridge.getCamera(FRONT).mDevComponentStateContainer.mDevComponentList) {
			if (dcb.class_name.equals("Light")) {
				light = (DevComponentStateContainer.LightInfo) dcb;
			}
		}
		// A final copy, because light is reassigned in the loop and the lambda needs an
		// effectively final variable.
		DevComponentStateContainer.LightInfo floodlight = light;
		Wait.until(() -> floodlight.onoff == 1);

		// nine more lights make a second page; a row of the first page, used again for it, keeps no button in its empty slots
		StringBuilder more = new StringBuilder("{\"Light\":[");
		for (int i = 1; i <= 9; i++) {
			// Builds {"Light":[{"name":"lamp1","state":0}, … ,{"name":"lamp9","state":0}]}; each
			// entry but the first is preceded by a comma.
			more.append(i > 1 ? "," : "").append("{\"name\":\"lamp").append(i).append("\",\"state\":0}");
		}
		byte[] reply = more.append("]}").toString().getBytes();
		((DemoApplication) app).JavaCallBackProcessCommand(FRONT, Cmds.DEV_COMPONENT_REPLY, reply, reply.length, 0);
		Wait.until(() -> lights.getChildCount() == 2);
		// The second page is requested with the first page's view as convertView, so reuse is
		// exercised.
		View page = ((HorizontalListView) lights).getAdapter().getView(1, lights.getChildAt(0), lights);
		assertEquals("lamp9", ((TextView) page.findViewById(R.id.text_list_item1)).getText().toString());
		// The slot after lamp9 must be empty, not hold a text left over from the first page.
		assertEquals("", ((TextView) page.findViewById(R.id.text_list_item2)).getText().toString());
		close(viewer);
	}

	@Test
	public void aFrameThePictureCannotTakeIsSkippedAndALargeKeyFrameMakesASnapshot() {
		ActivityController<CameraViewerActivity> viewer = open(FRONT, false);
		LiveStreamVideoView video = viewer.get().findViewById(R.id.screen0).findViewById(R.id.video);
		DragImageView picture = viewer.get().findViewById(R.id.screen0).findViewById(R.id.video_soft);
		Wait.until(() -> picture.getDrawable() instanceof BitmapDrawable);
		// frames of one more stream: a 320 x 180 one shorter than its pixels, then a 2 x 2 one
		video.setUUID("other");
		// This frame has 16 bytes for 320 × 180 pixels and must be skipped; the 2 × 2 frame after
		// it is shown, so the test waits for a width of 2.
		video.setVideoData("other", new byte[16], 1, 16, 320, 180, 1);
		video.setVideoData("other", new byte[8], 1, 8, 2, 2, 1);
		Wait.until(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 2);

		// decoded in hardware, a snapshot decodes the last key frame: here one of 2688 x 1520
		pickInMore(viewer, 0, 0);
		byte[] key = {'S', 'I', 'M', 'V', 0x0a, (byte) 0x80, 0x05, (byte) 0xf0, 100, 100, 100, 0};
		// Sent after pickInMore(0, 0), the choice that turns hardware decoding on in the
		// multi-screen test.
		video.setVideoData("other", key, 1, key.length, 2688, 1520, 82);
		viewer.get().findViewById(R.id.snapshot_btn).performClick();
		File[] pics = app.getExternalFilesDir("ipcam/takepic").listFiles();
		// The saved picture's width matches the key frame, not the 2-wide frame on screen.
		assertEquals(2688, BitmapFactory.decodeFile(pics[0].getPath()).getWidth());
		close(viewer);
	}

	@Test
	public void multiScreenShowsEachCameraAndItsMoreListPicksCameraAndDecoding() {
		bridge.addCamera("Garden", GARDEN, "admin", "admin");
		Wait.until(() -> bridge.getCamera(GARDEN).getStatus() == 2);
		Intent it = new Intent(app, CameraViewerActivity.class);
		// Two dids with their names and playmode 4; no vilist is passed.
		it.putStringArrayListExtra("didlist", new ArrayList<String>(Arrays.asList(FRONT, GARDEN)));
		it.putStringArrayListExtra("namelist", new ArrayList<String>(Arrays.asList("Front door", "Garden")));
		it.putExtra("playmode", 4);
		ActivityController<CameraViewerActivity> viewer = Robolectric.buildActivity(CameraViewerActivity.class, it).setup();
		DragImageView front = viewer.get().findViewById(R.id.screen0).findViewById(R.id.video_soft);
		DragImageView garden = viewer.get().findViewById(R.id.screen1).findViewById(R.id.video_soft);
		Wait.until(() -> front.getDrawable() instanceof BitmapDrawable && garden.getDrawable() instanceof BitmapDrawable);
		// Each screen's pixel must come from its own camera's colour set, so the two streams are
		// not swapped.
		assertTrue(frameColours(FRONT).contains(((BitmapDrawable) front.getDrawable()).getBitmap().getPixel(0, 0)));
		assertTrue(frameColours(GARDEN).contains(((BitmapDrawable) garden.getDrawable()).getBitmap().getPixel(0, 0)));

		// Item 1, choice 1 switches the title to the second camera.
		pickInMore(viewer, 1, 1);
		assertEquals("Garden", ((TextView) viewer.get().findViewById(R.id.title)).getText().toString());
		pickInMore(viewer, 0, 0);
		assertTrue(bridge.getDecodeMode());
		// With hardware decoding, screen1's image view is hidden and its video view is shown.
		assertEquals(View.GONE, garden.getVisibility());
		assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.screen1).findViewById(R.id.video).getVisibility());
		close(viewer);
	}

	@Test
	public void anUnknownCameraClosesAtOnceAndAWrongPasswordIsShown() {
		ActivityController<CameraViewerActivity> unknown = Robolectric.buildActivity(CameraViewerActivity.class,
				intent("DEMO-999999-NONE", false)).create();
		// create() alone is enough: for an unknown did the viewer is already finishing with
		// RESULT_CANCELED.
		assertTrue(unknown.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown.get()).getResultCode());
		unknown.destroy();

		// opened from an alarm push it connects the camera itself, and shows what the device list shows
		ActivityController<CameraViewerActivity> viewer = open(PORCH, true);
		TextView prompt = viewer.get().findViewById(R.id.screen0).findViewById(R.id.screen_prompt);
		Wait.until(() -> "Wrong password".contentEquals(prompt.getText()));
		assertEquals(View.VISIBLE, prompt.getVisibility());
		close(viewer);
	}

	private static Intent intent(String did, boolean isAlarmPush) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), CameraViewerActivity.class);
		it.putStringArrayListExtra("didlist", new ArrayList<String>(Arrays.asList(did)));
		// A vilist of [0] with playmode 1 opens a single-camera view.
		it.putIntegerArrayListExtra("vilist", new ArrayList<Integer>(Arrays.asList(0)));
		it.putExtra("playmode", 1);
		it.putExtra("isAlarmPush", isAlarmPush);
		return it;
	}

	private static ActivityController<CameraViewerActivity> open(String did, boolean isAlarmPush) {
		return Robolectric.buildActivity(CameraViewerActivity.class, intent(did, isAlarmPush)).setup();
	}

	/** Taps "more", then row item of its list, then row choice of the list that opens. */
	private static void pickInMore(ActivityController<CameraViewerActivity> viewer, int item, int choice) {
		// The popup lookup is repeated because the first item click opens a new popup, which
		// becomes the latest one.
		viewer.get().findViewById(R.id.more_btn).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, item, 0);
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, choice, 0);
	}

	private static void close(ActivityController<CameraViewerActivity> viewer) {
		viewer.pause().stop().destroy();
		// Idling runs anything posted to the main looper during teardown before the next test
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colours the camera's frames can have: its frames' header over a second's 16 brightness steps. */
	private static Set<Integer> frameColours(String did) {
		int h = did.hashCode();
		Set<Integer> colours = new HashSet<Integer>();
		for (int k = 0; k < 16; k++) {
			// For k from 0 to 15, the ninth byte runs 40, 50, … 190; the next two bytes come from
			// the did's hash, first its low seven bits and then bits 7 to 13 (the shift binds
			// tighter than &), each plus 64, so both lie in 64..191.
			byte[] f = {'S', 'I', 'M', 'V', 1, 64, 0, (byte) 180, (byte) (40 + k * 10), (byte) (64 + (h & 0x7f)), (byte) (64 + (h >> 7 & 0x7f)), 0};
			byte[] yuv = new byte[320 * 180 * 2];
			// The size array is thrown away; 320 × 180 is used as given.
			NativeCaller.DecodeH264Frame(f, 1, yuv, f.length, new int[2]);
			// Only pixel (0, 0) is collected, while the tests also compare pixel (160, 90).
			colours.add(rgb565(yuv, 320, 180).getPixel(0, 0));
		}
		return colours;
	}

	private static Bitmap rgb565(byte[] yuv, int w, int h) {
		// RGB 565 takes two bytes per pixel: 320 × 180 gives 115200 bytes.
		byte[] buf = new byte[w * h * 2];
		NativeCaller.YUV4202RGB565(yuv, buf, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
		return bmp;
	}
}
