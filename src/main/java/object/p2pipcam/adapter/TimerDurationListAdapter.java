/*
 * Edits one day's list of timer periods in place, because the adapter keeps the caller's list
 * itself and not a copy. getMostLikelyDurationSetting proposes the largest free stretch as a new
 * period, and AddTimerDuration inserts it and re-sorts by start. Tapping a row's start or end
 * opens a time picker, whose value is checked against every other period before it is written
 * back. The delete button only reports the row's position to the listener; the row is removed only
 * when delTimeDurationItem is called.
 */
package object.p2pipcam.adapter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorsavik.p2pclient.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.utils.OnItemDeleteClickListener;

/**
 * The periods of one day of the timer schedule, edited in place in the caller's list (Start and
 * End packed HHMMSS, both ends included, kept sorted and never overlapping). A row shows its start
 * and end, each opening a time picker, and a delete button reported to the delete listener.
 */
public class TimerDurationListAdapter extends BaseAdapter {
	/**
	 * Seconds in a day (86400); the last free second is 86399, which is 23:59:59.
	 */
	private static final int DAY_SECONDS = 24 * 3600;
	/**
	 * A gap must be at least one minute long before it is proposed as a period.
	 */
	private static final int MIN_SECONDS = 60;

	private final Context mContext;
	private final List<IPCNetPeriod_st> mList;
	private OnItemDeleteClickListener mDeleteListener;

	/**
	 * Sorting the packed values also sorts by time of day, because HHMMSS packing keeps the order;
	 * values up to 235959 cannot overflow the subtraction.
	 */
	private static final Comparator<IPCNetPeriod_st> BY_START = new Comparator<IPCNetPeriod_st>() {
		@Override
		public int compare(IPCNetPeriod_st a, IPCNetPeriod_st b) {
			return a.Start - b.Start;
		}
	};

	/**
	 * The list is held by reference, so adds, removals and time edits change the caller's list
	 * directly.
	 */
	public TimerDurationListAdapter(Context context, List<IPCNetPeriod_st> list) {
		mContext = context;
		mList = list;
	}

	public void setOnItemDeleteClick(OnItemDeleteClickListener listener) {
		mDeleteListener = listener;
	}

	/**
	 * The longest free stretch of the day as a new period, or null when no free stretch is a
	 * minute long.
	 */
	public IPCNetPeriod_st getMostLikelyDurationSetting() {
		// Sorts a copy, so the scan never reorders mList itself.
		IPCNetPeriod_st[] sorted = mList.toArray(new IPCNetPeriod_st[0]);
		Arrays.sort(sorted, BY_START);
		// free is the first second not covered by any period seen so far; bestEnd -1 with
		// bestStart 0 stands for an empty best gap of length 0.
		int free = 0;
		int bestStart = 0;
		int bestEnd = -1;
		for (IPCNetPeriod_st p : sorted) {
			int start = toSeconds(p.Start);
			// The gap free..start-1 is start-free seconds long. E.g. with periods 000000-075959
			// and 180000-235959, the second period gives a gap of 64800-28800 = 36000, so the best
			// gap becomes 28800..64799, that is 080000..175959.
			if (start - free > bestEnd - bestStart + 1) {
				bestStart = free;
				bestEnd = start - 1;
			}
			// max keeps free from moving back when a period lies inside an earlier, longer one.
			free = Math.max(free, toSeconds(p.End) + 1);
		}
		// Checks the tail gap up to the end of the day; an empty list gives the whole day,
		// 000000..235959.
		if (DAY_SECONDS - free > bestEnd - bestStart + 1) {
			bestStart = free;
			bestEnd = DAY_SECONDS - 1;
		}
		// A fully covered day leaves a best gap of 0 seconds and returns null.
		if (bestEnd - bestStart + 1 < MIN_SECONDS) {
			return null;
		}
		IPCNetPeriod_st period = new IPCNetPeriod_st();
		period.Start = toHHMMSS(bestStart);
		period.End = toHHMMSS(bestEnd);
		return period;
	}

	public void AddTimerDuration(IPCNetPeriod_st period) {
		mList.add(period);
		Collections.sort(mList, BY_START);
	}

	/** Removes a period; the last period of the day stays (a day is switched off instead). */
	public boolean delTimeDurationItem(int position) {
		// An out-of-range position changes nothing and reports false.
		if (position < 0 || position >= mList.size()) {
			return false;
		}
		// A day always keeps at least one period: removing the last one shows a toast and fails.
		if (mList.size() == 1) {
			Toast.makeText(mContext, R.string.timer_duration_keep_one, Toast.LENGTH_SHORT).show();
			return false;
		}
		mList.remove(position);
		return true;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.timer_duration_item, parent, false);
		}
		final IPCNetPeriod_st period = mList.get(position);
		TextView start = (TextView) convertView.findViewById(R.id.timer_duration_start);
		TextView end = (TextView) convertView.findViewById(R.id.timer_duration_end);
		// Only hours and minutes are shown, so 175959 displays as "17:59".
		start.setText(String.format("%02d:%02d", period.Start / 10000, period.Start / 100 % 100));
		end.setText(String.format("%02d:%02d", period.End / 10000, period.End / 100 % 100));
		// Listeners are set again on every bind, so a recycled row never keeps an older row's
		// period or position.
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(period, true);
			}
		});
		end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(period, false);
			}
		});
		convertView.findViewById(R.id.timer_duration_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeleteListener != null) {
					mDeleteListener.onClick(position);
				}
			}
		});
		return convertView;
	}

	private void pickTime(final IPCNetPeriod_st period, final boolean isStart) {
		int value = isStart ? period.Start : period.End;
		// The dialog opens on the current hour and minute of the end being edited, in 24-hour
		// mode.
		new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// A new start gets second 00 and a new end gets second 59, so the picked minute is
				// fully included; e.g. an end picked at 18:30 is stored as 183059.
				int start = isStart ? IPCNetPeriod_st.HHMMSS(hourOfDay, minute, 0) : period.Start;
				int end = isStart ? period.End : IPCNetPeriod_st.HHMMSS(hourOfDay, minute, 59);
				// A reversed or overlapping choice leaves the period unchanged.
				if (!fits(period, start, end)) {
					Toast.makeText(mContext, R.string.timer_duration_invalid, Toast.LENGTH_SHORT).show();
					return;
				}
				period.Start = start;
				period.End = end;
				// Changing a start can move the period's place in the list, so the list is
				// re-sorted before the rows are rebound.
				Collections.sort(mList, BY_START);
				notifyDataSetChanged();
			}
		}, value / 10000, value / 100 % 100, true).show();
	}

	/** True when start..end is in order and meets no other period of the day. */
	private boolean fits(IPCNetPeriod_st self, int start, int end) {
		if (start > end) {
			return false;
		}
		for (IPCNetPeriod_st p : mList) {
			// Ends are inclusive, so 080000-085959 and 090000-093059 fit together, but a shared
			// second counts as overlap; the identity check skips the period being edited.
			if (p != self && start <= p.End && p.Start <= end) {
				return false;
			}
		}
		return true;
	}

	private static int toSeconds(int hhmmss) {
		// E.g. 175959 becomes 17*3600 + 59*60 + 59 = 64799.
		return hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100;
	}

	private static int toHHMMSS(int seconds) {
		// The inverse of toSeconds: 28800 becomes hour 8, minute 0, second 0, packed as 80000.
		return IPCNetPeriod_st.HHMMSS(seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
