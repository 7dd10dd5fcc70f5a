package object.p2pipcam.utils;

public interface VideoAudioDataCallback {
	void callBackH264Data(String did, byte[] buf, int type, int len, int width, int height, long timestamp);

	void setVideoData(String did, byte[] buf, int channel, int len, int width, int height, int frameType, long timestamp);

	void setAudioData(byte[] pcm, int len, int type);
}
