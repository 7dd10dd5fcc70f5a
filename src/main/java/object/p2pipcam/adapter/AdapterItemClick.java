/*
 * Callback for a tapped row, given its position and its string.
 */
package object.p2pipcam.adapter;

public interface AdapterItemClick {
	void itemClick(int pos, String item);
}
