package object.p2pipcam.bean;

import java.util.ArrayList;

/** The recorded periods of one day, by kind, as the time axis draws them; times are hhmmss. */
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

	public void AddCommonRecordTimePeriod(int start, int end) {
		mCommonTimePeriodList.add(new TimePeriod(start, end));
	}

	public void AddMoveAlarmRecordTimePeriod(int start, int end) {
		mMoveAlarmTimePeriodList.add(new TimePeriod(start, end));
	}

	public void AddSoundAlarmRecordTimePeriod(int start, int end) {
		mSoundAlarmTimePeriodList.add(new TimePeriod(start, end));
	}

	public static class DayTime {
		public int hour;
		public int minute;
		public int second;

		/** From a time packed as hhmmss, as the camera reports it. */
		DayTime(int hhmmss) {
			hour = hhmmss / 10000;
			minute = hhmmss / 100 % 100;
			second = hhmmss % 100;
		}
	}

	public static class TimePeriod {
		public DayTime start;
		public DayTime end;

		TimePeriod(int startHhmmss, int endHhmmss) {
			start = new DayTime(startHhmmss);
			end = new DayTime(endHhmmss);
		}
	}
}
