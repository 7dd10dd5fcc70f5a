/*
 * Lists downloaded recordings for one camera, grouped by date. The camera id and name come from
 * the launching intent. Each onResume rescans the download folder for that camera, which is laid
 * out as video/<year+month>/<day>/<files>. It builds one list entry per date, keyed
 * "year/month/day", and orders the entries with the newest first. Tapping an entry opens a picture
 * or video grid activity with that date's file paths.
 */
package com.dorsavik.p2pclient;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.LocalPictureAndVideoAdapter;
import object.p2pipcam.adapter.LocalPictureAndVideoAdapter.MyItem;
import object.p2pipcam.utils.DatabaseUtil;

public class DownloadedLocalPicAndVideoActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private TextView tvCameraName;
	private ImageButton back;
	private ListView mListView;
	private String strDID = "";
	private String cameraName;
	private DatabaseUtil mDbUtil;
	private TextView localpic_tv_nopic;
	/**
	 * Shorter screen side; the adapter gets a fifth of it, e.g. a 1080x2340 screen gives 1080 and
	 * 216.
	 */
	private int wh;
	private LocalPictureAndVideoAdapter mAdapter;
	private ArrayList<LocalPictureAndVideoAdapter.MyItem> items;
	/**
	 * Holds one date-to-paths map per source; initData adds only the video map.
	 */
	private ArrayList<Map<String, ArrayList<String>>> ListItem;
	private List<String> videotimes;
	private String TAG = "DnlLocalPicAndVid";
	private boolean isFirstStart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the intent before the layout is built, because findView uses cameraName.
		// requestWindowFeature must precede setContentView.
		getDataFromOther();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int contentWidth = getWindowManager().getDefaultDisplay().getWidth();
		int contentHeight = getWindowManager().getDefaultDisplay().getHeight();
		if (contentWidth > contentHeight) {
			wh = contentHeight;
		} else {
			wh = contentWidth;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_picture);
		mDbUtil = new DatabaseUtil(this);
		ListItem = new ArrayList();
		videotimes = new ArrayList<String>();
		findView();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "DownloadedLocalPicAndVideoActivity onResume");

		// Rebuilding on every resume picks up files added or deleted meanwhile. initData also
		// replaces mAdapter, so setAdapter must follow it. sort reorders, in place, the same list
		// the adapter holds.
		items = initData();
		sort(items);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		boolean hasFile = items.size() > 0 ? true : false;
		if (hasFile) {
			mListView.setVisibility(View.VISIBLE);
			localpic_tv_nopic.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			localpic_tv_nopic.setVisibility(View.VISIBLE);
		}

		super.onResume();
	}

	public void sort(ArrayList<MyItem> items) {
		// Bubble sort in descending order: a pair is swapped only when the left key is smaller, so
		// equal keys keep their order. With fixed-width parts, "year/month/day" strings compare
		// chronologically, so the newest date ends up first.
		for(int i=0;i<items.size();i++) {
			for(int j=0;j<items.size()-1;j++) {
				MyItem item1 = items.get(j);
				MyItem item2 = items.get(j+1);
				if(item1.data.compareTo(item2.data) >= 0){

				}else{
					MyItem item = items.get(j);
					items.set(j, items.get(j+1));
					items.set(j+1, item);
				}
			}
		}
	}
	public ArrayList<MyItem> initData(){
		ArrayList<MyItem> items = new ArrayList<MyItem>();
		ListItem.clear();
		ListItem.add(initVideoData());
		mAdapter = new LocalPictureAndVideoAdapter(this, items,wh/5);

		for(int i=0;i<ListItem.size();++i){
			Map<String, ArrayList<String>> maps = ListItem.get(i);
			Iterator<String> it = maps.keySet().iterator();
			while(it.hasNext()){
				// MyItem is an inner class, so it needs an adapter instance to create it.
				MyItem item = mAdapter.new MyItem();
				item.data = it.next();
				ArrayList<String> paths = maps.get(item.data);
				item.paths = paths;
				// 1: image, 2: video
				item.type = (paths.get(0).endsWith("jpg"))?1:2;
				items.add(item);
			}
		}
		return items;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void findView() {
		((TextView) findViewById(R.id.tv_title)).setText(cameraName);
		mListView = (ListView) findViewById(R.id.localpic_listview);
		localpic_tv_nopic = (TextView) findViewById(R.id.localpic_tv_nopic);
		tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
	}


	private Map<String, ArrayList<String>> initVideoData() {
		Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		ArrayList<String> dateList = new ArrayList<String>();
		String defaultPath = this.getExternalFilesDir("ipcam/download/").getAbsolutePath();
		File imagePath = new File(defaultPath, strDID + "/video");
		// Creating the folder lets listFiles return an empty array on first use. files is still
		// checked, because listFiles returns null if the folder cannot be read.
		if (!imagePath.exists()) {
			imagePath.mkdirs();
		}
		File[] files = imagePath.listFiles();
		if (files != null) {
			for (File file : files) {
				Log.e(TAG, "filename:" + file.getName());
				File[] times = file.listFiles();
				// Each month folder name must be at least six characters: four for the year and
				// two for the month. Every entry at each level must be a directory, since
				// listFiles on a plain file returns null.
				String yearstr= file.getName().substring(0,4);
				String monthstr=file.getName().substring(4,6);
				Log.e(TAG, "yearstr:"+yearstr+" monthstr:"+monthstr);
				for (File time : times) {
					String date = yearstr+"/"+monthstr+"/"+time.getName();
					Log.d(TAG, "time:" + time.getName());

					File[] dayFiles = time.listFiles();
					for (File dayFile : dayFiles) {
						Log.d(TAG, "time:" + dayFile.getName());
						// .dln files are left out, and a date key is created only with a path in it.
						if (!dateList.contains(date) && !dayFile.getName().endsWith(".dln")) {
							dateList.add(date);
							ArrayList<String> paths = new ArrayList<String>();
							paths.add(dayFile.getAbsolutePath());
							map.put(date, paths);
						} else {
							// Reached only when the date is already a key, because a non-.dln file
							// under a new date takes the first branch. So map.get(date) is
							// non-null here.
							if (!dayFile.getName().endsWith(".dln"))
								map.get(date).add(dayFile.getAbsolutePath());
						}
					}
				}
			}
		}

		Collections.sort(dateList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {		
				return rhs.compareTo(lhs);
			}
		});
		return map;
	}


	@Override
	public void onClick(View v) {
		// Only the back button registers this listener; it closes the screen with a slide-right
		// animation.
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void getDataFromOther() {
		Intent intent = this.getIntent();
		strDID = intent.getStringExtra("cameraid");
		cameraName = intent.getStringExtra("camera_name");
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = null;
		// position indexes items directly, because the adapter wraps that same list.
		String date = items.get(position).data;
		int type = items.get(position).type;

		if (type == 1) {
			intent = new Intent(this, ShowLocalPicGridActivity.class);
		} else if (type == 2)
		{
			intent = new Intent(this, DownloadedVideoGridActivity.class);
			List<String> tmptimes = new ArrayList<String>();
			if (videotimes.size() > 0)
			{
				for (int i = 0; i < videotimes.size(); i++) {
					// Keeps the times whose first ten characters equal the entry's date; each
					// entry must be at least ten characters long.
					if (videotimes.get(i).substring(0,10).equals(date))
					{
						tmptimes.add(videotimes.get(i));
					}
				}
			}
			intent.putExtra("videotime", (Serializable)tmptimes);
		}

		intent.putExtra("did", strDID);
		intent.putExtra("list", (Serializable) items.get(position).paths);
		intent.putExtra("date", date);
		intent.putExtra("camera_name", cameraName);

		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
