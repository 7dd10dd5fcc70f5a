package object.p2pipcam.adapter;

/** The old sliding menu's list adapter; MainActivity only declares a field of this type and never uses it. */
public class SlidingMenuListAdapter {
}
