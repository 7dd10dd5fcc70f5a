/*
 * Holds the screen's list of setting beans without copying it, so changes to that list show after
 * notifyDataSetChanged. getView fills a recycled or new row from the bean at that position.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;
import com.dorsavik.p2pclient.SettingActivity;

import java.util.List;

/** The camera settings rows: icon (none when icon_res_id is 0), name and current value. */
public class DeviceAttributeListAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * The caller's own list; the adapter only reads it.
	 */
	private final List<SettingActivity.DeviceAttrBean> mList;

	public DeviceAttributeListAdapter(Context context, List<SettingActivity.DeviceAttrBean> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.device_attribute_item, parent, false);
		}
		SettingActivity.DeviceAttrBean bean = mList.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.device_attr_icon);
		// The icon is hidden rather than left alone, so a recycled row does not keep the previous
		// row's icon.
		if (bean.icon_res_id != 0) {
			icon.setImageResource(bean.icon_res_id);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.device_attr_name)).setText(bean.name);
		((TextView) convertView.findViewById(R.id.device_attr_info)).setText(bean.info);
		return convertView;
	}
}
