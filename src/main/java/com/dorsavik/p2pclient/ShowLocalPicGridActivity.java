/*
 * Builds the grid from the path list passed in and lets the adapter decode a reduced thumbnail for
 * each cell. A tap decodes the chosen file at full size into an overlay image view on the same
 * screen. The paths list is shared by the adapter and the tap handler, so grid positions index it
 * directly. The back button and the overlay share one click handler, which tells them apart by
 * view id.
 */
package com.dorsavik.p2pclient;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A grid of one day's pictures (extra "list": their paths, "date": the day); tapping one shows it
 * whole, tapping that closes it again.
 */
public class ShowLocalPicGridActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageButton back;
	private GridView local_pic_grid;
	private ImageView local_pic_large;
	private ArrayList<String> paths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_local_pic_grid);
		// The extra must be an ArrayList of strings; the grid's size and every position come from
		// it.
		paths = (ArrayList<String>) getIntent().getSerializableExtra("list");
		((TextView) findViewById(R.id.local_grid_title_tv)).setText(getIntent().getStringExtra("date"));
		back = (ImageButton) findViewById(R.id.back);
		local_pic_grid = (GridView) findViewById(R.id.local_pic_grid);
		local_pic_large = (ImageView) findViewById(R.id.local_pic_large);
		// The adapter is an inner class that reads paths, so paths must be set before this line.
		local_pic_grid.setAdapter(new PictureAdapter(this));
		local_pic_grid.setOnItemClickListener(this);
		back.setOnClickListener(this);
		local_pic_large.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the overlay hides itself; any other view registered here, which is just the back
		// button, closes the screen.
		if (v.getId() == R.id.local_pic_large) {
			local_pic_large.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Full-size decode, unlike the grid's reduced thumbnails; the tapped position maps
		// straight into paths.
		local_pic_large.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));
		local_pic_large.setVisibility(View.VISIBLE);
	}

	private class PictureAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		PictureAdapter(Context context) {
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
				// Inflated only when the grid offers no recycled cell; a recycled cell gets its
				// image replaced below.
				convertView = mInflater.inflate(R.layout.local_pic_grid_item, parent, false);
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 4 keeps every fourth pixel each way, so a 1600x1200 picture becomes
			// a 400x300 bitmap.
			opts.inSampleSize = 4;
			((ImageView) convertView.findViewById(R.id.local_pic_item_img)).setImageBitmap(
					BitmapFactory.decodeFile(paths.get(position), opts));
			return convertView;
		}
	}
}
