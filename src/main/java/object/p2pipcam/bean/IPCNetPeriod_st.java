package object.p2pipcam.bean;

/** A time period of a day; Start and End are packed HHMMSS (0 .. 235959). */
public class IPCNetPeriod_st {
	public int Start = 0;
	public int End = 0;

	public static int HHMMSS(int hour, int minute, int second) {
		return hour * 10000 + minute * 100 + second;
	}
}
