package object.p2pipcam.utils;

public interface OnTimeAxisViewListener {
	void OnTimeAxisChanged(int year, int month, int day, int hour, int minute, int second);
}
