package object.p2pipcam.utils;

public interface TransferFileProgressCallbackInterface {
	/** progress runs 0..100; filename is the local path of the file being fetched. */
	void TransferFileProgressCallback(String did, int type, int total_size, String filename, int progress, int transferedSize);
}
