package object.p2pipcam.bean;

import java.util.ArrayList;

/** The recorded periods of one day, by kind, as the time axis draws them. */
public class DatePeriodBean {
	public int year;
	public int month;
	public int day;
	public ArrayList<TimePeriod> mCommonTimePeriodList = new ArrayList<TimePeriod>();
	public ArrayList<TimePeriod> mMoveAlarmTimePeriodList = new ArrayList<TimePeriod>();
	public ArrayList<TimePeriod> mSoundAlarmTimePeriodList = new ArrayList<TimePeriod>();

	public DatePeriodBean(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int GetDateNum() {
		return year * 10000 + month * 100 + day;
	}

	public void AddCommonRecordTimePeriod(int startSec, int endSec) {
		mCommonTimePeriodList.add(new TimePeriod(startSec, endSec));
	}

	public void AddMoveAlarmRecordTimePeriod(int startSec, int endSec) {
		mMoveAlarmTimePeriodList.add(new TimePeriod(startSec, endSec));
	}

	public void AddSoundAlarmRecordTimePeriod(int startSec, int endSec) {
		mSoundAlarmTimePeriodList.add(new TimePeriod(startSec, endSec));
	}

	public static class DayTime {
		public int hour;
		public int minute;
		public int second;

		DayTime(int sec) {
			hour = sec / 3600;
			minute = sec % 3600 / 60;
			second = sec % 60;
		}
	}

	public static class TimePeriod {
		public DayTime start;
		public DayTime end;

		TimePeriod(int startSec, int endSec) {
			start = new DayTime(startSec);
			end = new DayTime(endSec);
		}
	}
}
