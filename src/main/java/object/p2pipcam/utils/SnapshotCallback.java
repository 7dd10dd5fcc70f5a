package object.p2pipcam.utils;

public interface SnapshotCallback {
	void OnSnapshot(String did, int channel, byte[] imgbuf, int size);
}
