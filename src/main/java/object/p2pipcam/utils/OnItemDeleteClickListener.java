package object.p2pipcam.utils;

public interface OnItemDeleteClickListener {
	void onClick(int position);
}
