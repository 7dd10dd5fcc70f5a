package object.p2pipcam.utils;

/**
 * A screen's receiver of camera replies: BridgeService hands every reply of a camera
 * (reply type and its JSON text) to each registered stub, on any thread.
 */
public abstract class ServiceStub {
	public abstract void onMessageRecieve(String did, int type, String json);
}
