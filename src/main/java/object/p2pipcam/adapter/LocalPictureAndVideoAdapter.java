/*
 * Uses the caller's list of day items without copying it. getView fills each row from one item and
 * sizes the preview square in pixels. For picture days it decodes the first path in two passes, so
 * the bitmap comes out close to the preview size.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

import java.util.ArrayList;

/**
 * One row per day of downloaded files: the date, the number of files and a square preview of
 * the given size (the first picture of a picture day, a video mark for a video day).
 */
public class LocalPictureAndVideoAdapter extends BaseAdapter {

	/**
	 * Inner, not static, class; data holds the date text shown in the row.
	 */
	public class MyItem {
		public String data;
		public ArrayList<String> paths;
		/** 1: pictures, 2: videos. */
		public int type;
	}

	private final Context mContext;
	private final ArrayList<MyItem> mItems;
	private final int mSize;

	public LocalPictureAndVideoAdapter(Context context, ArrayList<MyItem> items, int size) {
		mContext = context;
		mItems = items;
		mSize = size;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.local_picture_video_item, parent, false);
		}
		MyItem item = mItems.get(position);
		((TextView) convertView.findViewById(R.id.local_media_date)).setText(item.data);
		((TextView) convertView.findViewById(R.id.local_media_count)).setText(
				mContext.getString(R.string.local_media_count, item.paths.size()));
		ImageView preview = (ImageView) convertView.findViewById(R.id.local_media_preview);
		// Applied on every bind, so a recycled row also gets a square preview mSize pixels on each
		// side.
		preview.getLayoutParams().width = mSize;
		preview.getLayoutParams().height = mSize;
		if (item.type == 1 && item.paths.size() > 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the picture's size, not its pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(item.paths.get(0), opts);
			// The scale is the shorter side over the preview size: a 1920x1080 picture with size
			// 200 gives 1080/200 = 5, which the decoder rounds down to 4, giving 480x270. A size
			// of 0 is treated as 1, and an unreadable file, whose sizes come back as -1, gets 1.
			opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / Math.max(1, mSize));
			opts.inJustDecodeBounds = false;
			preview.setImageBitmap(BitmapFactory.decodeFile(item.paths.get(0), opts));
		} else {
			// Video days, and picture days with no paths, show the video mark.
			preview.setImageResource(R.drawable.local_media_video);
		}
		return convertView;
	}
}
