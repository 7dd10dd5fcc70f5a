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
 * The recording schedule rows of the SD card and cloud screens: row index 0 is every day, 1 to 7
 * Monday to Sunday, each shown with whether recording is on for it. The caller's list is used as
 * it is.
 */
public class RecorderScheduleListAdapter extends BaseAdapter {

	public class RecorderSchedule {
		public int index;
		public String start1;
		public String end1;
		public String start2;
		public String end2;
		public boolean enable;
	}

	private final Context mContext;
	private final ArrayList<RecorderSchedule> mList;

	public RecorderScheduleListAdapter(Context context, ArrayList<RecorderSchedule> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.recorder_schedule_item, parent, false);
		}
		RecorderSchedule rs = mList.get(position);
		String[] days = mContext.getResources().getStringArray(R.array.recorder_schedule_days);
		TextView day = (TextView) convertView.findViewById(R.id.recorder_schedule_day);
		day.setText(rs.index >= 0 && rs.index < days.length ? days[rs.index] : "");
		TextView state = (TextView) convertView.findViewById(R.id.recorder_schedule_state);
		state.setText(rs.enable ? R.string.recorder_schedule_on : R.string.recorder_schedule_off);
		state.setBackgroundResource(rs.enable ? R.drawable.btn_enable : R.drawable.btn_disable);
		return convertView;
	}
}
