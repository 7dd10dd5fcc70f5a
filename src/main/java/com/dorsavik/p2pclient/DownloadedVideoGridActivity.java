/*
 * The grid lists the paths handed in, and a tap or the play button goes through play. play swaps
 * in a new VideoRecordPlayer for that one path and wires its screen callbacks to the picture, time
 * labels, seek bar and play button above the grid. mPlayer is the one live player: frame callbacks
 * check against it, and stopPlayer detaches and stops the old one before each play and when the
 * screen closes. mCurPath remembers the last tapped path so the play button can restart it; until
 * a video is tapped the button does nothing.
 */
package com.dorsavik.p2pclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import fenzhi.nativecaller.NativeCaller;

import object.p2pipcam.adapter.HorizontalListViewAdapter;
import object.p2pipcam.utils.VideoRecordPlayer;

/**
 * A grid of one day's videos (extra "list": their paths, "date": the day, "did": the camera);
 * VideoRecordPlayer plays the one tapped above the grid, with its time and progress, and the play
 * button plays it again.
 */
public class DownloadedVideoGridActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageButton back;
	private GridView video_grid;
	private ImageView video_record_img;
	private ImageView video_record_play_btn;
	private TextView video_record_cur_time;
	private TextView video_record_end_time;
	private SeekBar playback_seekbar;
	private ArrayList<String> paths;
	private String strDID;
	private String mCurPath;
	private VideoRecordPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloaded_video_grid);
		strDID = getIntent().getStringExtra("did");
		// The same list the grid adapter counts and indexes, so the caller must supply it.
		paths = (ArrayList<String>) getIntent().getSerializableExtra("list");
		((TextView) findViewById(R.id.video_grid_title_tv)).setText(getIntent().getStringExtra("date"));
		back = (ImageButton) findViewById(R.id.back);
		video_grid = (GridView) findViewById(R.id.video_grid);
		video_record_img = (ImageView) findViewById(R.id.video_record_img);
		video_record_play_btn = (ImageView) findViewById(R.id.video_record_play_btn);
		video_record_cur_time = (TextView) findViewById(R.id.video_record_cur_time);
		video_record_end_time = (TextView) findViewById(R.id.video_record_end_time);
		playback_seekbar = (SeekBar) findViewById(R.id.playback_seekbar);
		video_grid.setAdapter(new VideoAdapter(this));
		video_grid.setOnItemClickListener(this);
		back.setOnClickListener(this);
		video_record_play_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.video_record_play_btn) {
			if (mCurPath != null) {
				play(mCurPath);
			}
		} else {
			// Besides the play button only the back button has this listener, so every other click
			// closes the screen.
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		play(paths.get(position));
	}

	/**
	 * A player for the one video: VideoRecordPlayer takes the first of its list (initVideoSnapshot,
	 * which shows that video's first picture through setBitmapDirect), then firstPicture reads its
	 * length and starts playing. A player left behind is muted and stopped.
	 */
	private void play(String path) {
		stopPlayer();
		mCurPath = path;
		final VideoRecordPlayer player = new VideoRecordPlayer(this);
		VideoRecordPlayer.VideoRecordPlayerInterface screen = player.new VideoRecordPlayerInterface() {
			// Makes firstPicture run once per player, on the first picture shown, even if
			// setBitmapDirect is called again.
			boolean started = false;

			@Override
			public void setBitmapDirect(Bitmap bmp) {
				if (bmp != null) {
					video_record_img.setImageBitmap(bmp);
				}
				if (!started) {
					started = true;
					player.firstPicture();
				}
			}

			/** VideoRecordPlayer hands a decoded YUV420 frame over as (buf, width, height, buffer size, 2). */
			@Override
			public void setVideoData(String uuid, byte[] buf, int width, int height, int size, int type) {
				// RGB_565 takes two bytes per pixel, so a 640x480 frame needs 614400 bytes, the
				// amount copyPixelsFromBuffer then fills the bitmap from.
				byte[] rgb565 = new byte[width * height * 2];
				NativeCaller.YUV4202RGB565(buf, rgb565, width, height);
				final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgb565));
				// The image view is touched only on the UI thread, and only while this player is
				// still mPlayer, so frames from a replaced player that land late are dropped.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mPlayer == player) {
							video_record_img.setImageBitmap(bmp);
						}
					}
				});
			}
		};
		screen.mUUID = strDID;
		screen.mVideoOrSnapshotHoriListViewAdapter = new HorizontalListViewAdapter(this);
		screen.video_record_cur_time = video_record_cur_time;
		screen.video_record_end_time = video_record_end_time;
		screen.playback_seekbar = playback_seekbar;
		screen.video_record_play_btn = video_record_play_btn;
		player.setVideoRecordPlayerInterface(screen);
		VideoRecordPlayer.VRSSBean bean = player.new VRSSBean();
		bean.title = new File(path).getName();
		bean.data = path;
		// The player's list holds just this one entry, so initVideoSnapshot and playback work on
		// it alone.
		player.mVRSSBeanList.add(bean);
		// Set before initVideoSnapshot so the first frames already pass the mPlayer check.
		mPlayer = player;
		video_record_play_btn.setBackgroundResource(R.drawable.video_play_play_normal);
		player.initVideoSnapshot();
	}

	private void stopPlayer() {
		if (mPlayer != null) {
			// The screen is detached first and mPlayer cleared, so any frame posted afterwards
			// fails the mPlayer check.
			mPlayer.setVideoRecordPlayerInterface(null);
			mPlayer.stopPlayBackVideoRecord();
			mPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopPlayer();
		super.onDestroy();
	}

	/** A cell per video: the play mark and the file's name (its start time). */
	private class VideoAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		VideoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_grid_item, parent, false);
			}
			// The extension is cut only when the last dot is past the first character: "a.b.mp4"
			// shows as "a.b", while "clip" or ".mp4" show whole.
			String name = new File(paths.get(position)).getName();
			((TextView) convertView.findViewById(R.id.video_item_name)).setText(
					name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
			return convertView;
		}
	}
}
