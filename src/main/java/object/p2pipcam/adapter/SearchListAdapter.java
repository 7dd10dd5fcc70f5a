package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

import java.util.ArrayList;

/**
 * Cameras found by the LAN search, one row each (name, id, address; "added" when the app already
 * has it). AddCamera and ClearAll may run on the search thread; the rows shown change only at
 * notifyDataSetChanged, which the screen calls on its own thread.
 */
public class SearchListAdapter extends BaseAdapter {

	public class SearchDevItem {
		public String name;
		public String ip;
		public String uuid;
		public int type;
		public boolean exists;
	}

	private final LayoutInflater mInflater;
	private final ArrayList<SearchDevItem> mFound = new ArrayList<SearchDevItem>();
	private ArrayList<SearchDevItem> mShown = new ArrayList<SearchDevItem>();

	public SearchListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** False when a camera with this id is already listed. */
	public boolean AddCamera(String name, String ip, String did, int type, boolean exists) {
		synchronized (mFound) {
			for (SearchDevItem item : mFound) {
				if (item.uuid.equals(did)) {
					return false;
				}
			}
			SearchDevItem item = new SearchDevItem();
			item.name = name;
			item.ip = ip;
			item.uuid = did;
			item.type = type;
			item.exists = exists;
			mFound.add(item);
			return true;
		}
	}

	public void ClearAll() {
		synchronized (mFound) {
			mFound.clear();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		synchronized (mFound) {
			mShown = new ArrayList<SearchDevItem>(mFound);
		}
		super.notifyDataSetChanged();
	}

	/** The shown row, or null past the end. */
	public SearchDevItem getItemContent(int position) {
		return position >= 0 && position < mShown.size() ? mShown.get(position) : null;
	}

	@Override
	public int getCount() {
		return mShown.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemContent(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_list_item, parent, false);
		}
		SearchDevItem item = mShown.get(position);
		((TextView) convertView.findViewById(R.id.search_dev_name)).setText(item.name);
		((TextView) convertView.findViewById(R.id.search_dev_id)).setText(item.uuid);
		((TextView) convertView.findViewById(R.id.search_dev_ip)).setText(item.ip);
		convertView.findViewById(R.id.search_dev_added).setVisibility(item.exists ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
