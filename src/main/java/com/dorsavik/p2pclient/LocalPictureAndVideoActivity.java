/*
 * Rows are rebuilt from the database on every onResume, so files added or removed elsewhere show
 * up when the screen returns. initData groups the camera's records by kind and day into MyItem
 * entries, each holding all its file paths, and onItemClick hands those paths to the picture or
 * video grid according to the entry's kind. items and mAdapter are replaced together on each
 * rebuild, so a tapped position indexes the list the adapter shows.
 */
package com.dorsavik.p2pclient;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import object.p2pipcam.adapter.LocalPictureAndVideoAdapter;
import object.p2pipcam.adapter.LocalPictureAndVideoAdapter.MyItem;
import object.p2pipcam.utils.DatabaseUtil;

/**
 * The pictures and videos the app saved on the phone of one camera (the viewer's snapshots and
 * recordings, as BridgeService.createVideoOrPic stored them), one row per day and kind, newest day
 * first; a row opens the same grids as DownloadedLocalPicAndVideoActivity.
 */
public class LocalPictureAndVideoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageButton back;
	private ListView mListView;
	private TextView localpic_tv_nopic;
	private String strDID = "";
	private String cameraName;
	private int wh;
	private LocalPictureAndVideoAdapter mAdapter;
	private ArrayList<MyItem> items = new ArrayList<MyItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_picture);
		strDID = getIntent().getStringExtra("cameraid");
		cameraName = getIntent().getStringExtra("camera_name");
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// The shorter screen side, a fifth of which becomes the thumbnail size passed to the
		// adapter, so it is the same in either orientation.
		wh = Math.min(width, height);
		((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.local_pictures_and_videos);
		((TextView) findViewById(R.id.tv_title)).setText(cameraName);
		mListView = (ListView) findViewById(R.id.localpic_listview);
		localpic_tv_nopic = (TextView) findViewById(R.id.localpic_tv_nopic);
		localpic_tv_nopic.setText(R.string.no_local_media);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initData also builds a new mAdapter over the returned list, so it must run before the
		// adapter is set.
		items = initData();
		mListView.setAdapter(mAdapter);
		boolean hasFile = items.size() > 0;
		mListView.setVisibility(hasFile ? View.VISIBLE : View.GONE);
		localpic_tv_nopic.setVisibility(hasFile ? View.GONE : View.VISIBLE);
	}

	/** The camera's saved files by day ("yyyy/MM/dd", from the stamp they were stored with) and kind. */
	private ArrayList<MyItem> initData() {
		ArrayList<MyItem> list = new ArrayList<MyItem>();
		mAdapter = new LocalPictureAndVideoAdapter(this, list, wh / 5);
		Map<String, MyItem> rows = new LinkedHashMap<String, MyItem>();
		DatabaseUtil db = new DatabaseUtil(this);
		db.open();
		Cursor cursor = db.queryAllVideoOrPicture(strDID);
		while (cursor.moveToNext()) {
			// The first ten characters of the stored stamp, with dashes turned to slashes
			// ("yyyy-MM-dd HH:mm:ss" gives "yyyy/MM/dd"); this string both labels and sorts the
			// row.
			String date = cursor.getString(cursor.getColumnIndex("createdate")).substring(0, 10).replace('-', '/');
			// Any type other than "picture" counts as video (2).
			int type = "picture".equals(cursor.getString(cursor.getColumnIndex("type"))) ? 1 : 2;
			// The key joins kind and day, so a day gives at most one picture row and one video
			// row: "1" plus the day for pictures, "2" plus the day for videos.
			MyItem item = rows.get(type + date);
			if (item == null) {
				item = mAdapter.new MyItem();
				item.data = date;
				item.type = type;
				item.paths = new ArrayList<String>();
				rows.put(type + date, item);
				list.add(item);
			}
			item.paths.add(cursor.getString(cursor.getColumnIndex("filepath")));
		}
		cursor.close();
		db.close();
		// Newest day first by comparing the "yyyy/MM/dd" strings, which sort like the dates they
		// hold; the sort is stable, so a day's two rows keep the order in which their first files
		// were read.
		Collections.sort(list, new Comparator<MyItem>() {
			@Override
			public int compare(MyItem lhs, MyItem rhs) {
				return rhs.data.compareTo(lhs.data);
			}
		});
		return list;
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyItem item = items.get(position);
		Intent intent = new Intent(this, item.type == 1 ? ShowLocalPicGridActivity.class : DownloadedVideoGridActivity.class);
		intent.putExtra("did", strDID);
		intent.putExtra("list", (Serializable) item.paths);
		intent.putExtra("date", item.data);
		intent.putExtra("camera_name", cameraName);
		startActivity(intent);
	}
}
