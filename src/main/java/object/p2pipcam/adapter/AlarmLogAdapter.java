/*
 * Rows live in mList as two-key maps. Screens fill the list through the add methods, change marks
 * through the check and select methods, and can read it directly through getArrayList. getView
 * reads each row's record and mark and asks thumbnail for the picture. thumbnail queues a decode
 * on the single update thread and posts the bitmap back to the main thread, which fills the cache
 * and redraws. Delete and share act only on marked rows.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavik.p2pclient.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuUtil;

/**
 * The alarm records of one camera, newest first, one map per row: "alarmLogBean" (the record) and
 * "check" (marked for delete or share; edit mode lasts while any row is marked). A row shows the
 * time, the text, the download progress and a thumbnail of the downloaded picture, which the
 * update thread decodes; closeUpdateThread ends it.
 */
public class AlarmLogAdapter extends BaseAdapter {
	private static final String BEAN = "alarmLogBean";
	private static final String CHECK = "check";

	private final Context mContext;
	private final ArrayList<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	/**
	 * Decoded thumbnails by file path; a null value means queued or not decodable. Used only on
	 * the main thread, since decoded results arrive through mHandler.
	 */
	private final HashMap<String, Bitmap> mThumbs = new HashMap<String, Bitmap>();
	/**
	 * A single thread, so decodes run one at a time in the order they were asked for.
	 */
	private final ExecutorService mUpdateThread = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public AlarmLogAdapter(Context context) {
		mContext = context;
	}

	public ArrayList<Map<String, Object>> getArrayList() {
		return mList;
	}

	/**
	 * Linear search by creation time, which serves as the row key; null when no row has that time.
	 */
	public AlarmLogBean getAlarmLogBean(String createtime) {
		for (Map<String, Object> row : mList) {
			AlarmLogBean bean = (AlarmLogBean) row.get(BEAN);
			if (bean.getCreatetime().equals(createtime)) {
				return bean;
			}
		}
		return null;
	}

	public void addAlarmLog(AlarmLogBean bean, int index) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(BEAN, bean);
		row.put(CHECK, false);
		// Index 0 puts a new record on top; addAlarmLogList passes the list size to append
		// instead.
		mList.add(index, row);
	}

	/** Adds the record unless one with the same time is listed. */
	public void checkAndAddAlarmLog(AlarmLogBean bean, int index) {
		if (getAlarmLogBean(bean.getCreatetime()) == null) {
			addAlarmLog(bean, index);
		}
	}

	/** Appends older records (a page from the server), skipping times already listed. */
	public void addAlarmLogList(List<AlarmLogBean> beans) {
		for (AlarmLogBean bean : beans) {
			checkAndAddAlarmLog(bean, mList.size());
		}
	}

	public void clearAllAlarmLog() {
		mList.clear();
	}

	/**
	 * Toggles one mark; marking the first row shows checkboxes on every row, because getView shows
	 * them whenever any row is marked.
	 */
	public void checkAlarmDel(int position) {
		Map<String, Object> row = mList.get(position);
		// Every row gets false when added, so the unboxing here always finds a value.
		row.put(CHECK, !(Boolean) row.get(CHECK));
		notifyDataSetChanged();
	}

	public boolean isEditing() {
		for (Map<String, Object> row : mList) {
			if ((Boolean) row.get(CHECK)) {
				return true;
			}
		}
		return false;
	}

	/** Leaves edit mode: no row stays marked. */
	public void modifyAlarmDel() {
		for (Map<String, Object> row : mList) {
			row.put(CHECK, false);
		}
		notifyDataSetChanged();
	}

	public void selectall() {
		for (Map<String, Object> row : mList) {
			row.put(CHECK, true);
		}
		notifyDataSetChanged();
	}

	public void selectreverse() {
		for (Map<String, Object> row : mList) {
			row.put(CHECK, !(Boolean) row.get(CHECK));
		}
		notifyDataSetChanged();
	}

	/** Deletes the marked records of the camera from the list, the database and the phone. */
	public void delcheck(String did) {
		DatabaseUtil db = new DatabaseUtil(mContext);
		db.open();
		// The iterator's remove lets rows go during the loop without a
		// ConcurrentModificationException.
		Iterator<Map<String, Object>> it = mList.iterator();
		while (it.hasNext()) {
			Map<String, Object> row = it.next();
			if ((Boolean) row.get(CHECK)) {
				AlarmLogBean bean = (AlarmLogBean) row.get(BEAN);
				// Removes the database row keyed by camera id and creation time, then the picture
				// file; the file delete's result is not checked, so a missing file does not stop
				// the rest.
				db.delAlarmLog(did, bean.getCreatetime());
				new File(bean.getFilepath()).delete();
				it.remove();
			}
		}
		db.close();
		notifyDataSetChanged();
	}

	/** Offers the downloaded pictures of the marked rows to a sharing app. */
	public void SharePics(Context context) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (Map<String, Object> row : mList) {
			String path = ((AlarmLogBean) row.get(BEAN)).getFilepath();
			// Marked rows whose picture is not a file on the phone are left out of the share.
			if ((Boolean) row.get(CHECK) && new File(path).isFile()) {
				uris.add(LuUtil.getFileUriForPath(context, path));
			}
		}
		if (uris.isEmpty()) {
			Toast.makeText(context, R.string.alarm_log_share_none, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Lets the chosen app read the content URIs without storage permission of its own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.alarm_log_share_title)));
	}

	public void closeUpdateThread() {
		// Interrupts a running decode and drops queued ones; the removal below drops results
		// already posted, so no redraw follows.
		mUpdateThread.shutdownNow();
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.alarm_log_item, parent, false);
		}
		Map<String, Object> row = mList.get(position);
		AlarmLogBean bean = (AlarmLogBean) row.get(BEAN);
		((TextView) convertView.findViewById(R.id.alarm_log_time)).setText(bean.getCreatetime());
		((TextView) convertView.findViewById(R.id.alarm_log_content)).setText(bean.getContent());
		TextView progress = (TextView) convertView.findViewById(R.id.alarm_log_progress);
		if (bean.isDownloading) {
			progress.setText(mContext.getString(R.string.alarm_log_progress, bean.mDownloadProgress));
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
		}
		ImageView thumb = (ImageView) convertView.findViewById(R.id.alarm_log_thumb);
		// Records whose path is "not_download" bypass the cache and show the no-picture image.
		Bitmap bmp = "not_download".equals(bean.getFilepath()) ? null : thumbnail(bean.getFilepath());
		if (bmp != null) {
			thumb.setImageBitmap(bmp);
		} else {
			thumb.setImageResource(R.drawable.alarm_log_no_picture);
		}
		CheckBox check = (CheckBox) convertView.findViewById(R.id.alarm_log_check);
		check.setChecked((Boolean) row.get(CHECK));
		// Recomputed for each row, so all checkboxes appear together when the first mark is set
		// and vanish with the last.
		check.setVisibility(isEditing() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/** The decoded thumbnail, or null while the update thread decodes it (the row is redrawn then). */
	private Bitmap thumbnail(final String path) {
		if (mThumbs.containsKey(path)) {
			return mThumbs.get(path);
		}
		// A null entry is stored before queuing, so each path is queued only once even though
		// getView asks again on every redraw.
		mThumbs.put(path, null);
		mUpdateThread.execute(new Runnable() {
			@Override
			public void run() {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 4;
				// Quarter scale: 1280x720 decodes to 320x180. A failed decode yields null, which
				// stays cached, so that row keeps the no-picture image.
				final Bitmap bmp = BitmapFactory.decodeFile(path, opts);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mThumbs.put(path, bmp);
						// Redraws the list so that the row which got null earlier now finds its
						// bitmap.
						notifyDataSetChanged();
					}
				});
			}
		});
		return null;
	}
}
