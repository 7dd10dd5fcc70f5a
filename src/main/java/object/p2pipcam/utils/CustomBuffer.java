package object.p2pipcam.utils;

import java.util.LinkedList;

/**
 * First-in first-out queue of media blocks, filled by the stream callback thread and drained by
 * the player thread.
 */
public class CustomBuffer {
	private final LinkedList<CustomBufferData> mList = new LinkedList<CustomBufferData>();

	public synchronized void addData(CustomBufferData data) {
		mList.addLast(data);
	}

	/** The oldest block, or null when the queue is empty. */
	public synchronized CustomBufferData RemoveData() {
		return mList.pollFirst();
	}

	public synchronized void ClearAll() {
		mList.clear();
	}
}
