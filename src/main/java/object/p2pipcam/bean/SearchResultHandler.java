package object.p2pipcam.bean;

public interface SearchResultHandler {
	/** Called once per camera found on the LAN, possibly off the UI thread. */
	void setSearchResultData(int cameraCount, String name, String ip, String mac, String did, int port, int type);
}
