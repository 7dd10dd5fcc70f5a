package object.p2pipcam.bean;

/** A camera of the list: identity, login, and what it reported about itself. */
public class CameraParamsBean {
	public String did;
	public String name;
	public String user;
	public String pwd;
	/** 0 connecting, 2 online, 6 failed, 9 wrong password (see LuDeviceStateCenter). */
	private int status = -1;
	public boolean oldProtocal = false;
	public String app_ver = "";
	public String mDevModel = "";
	public String mStorageRootDir = "";
	public VideoInputInfo[] mVideoInputInfo;
	/** 1 LAN, 2 P2P, 3 relay ("FIRST" ids: 1 P2P, 2 relay). */
	public int p2p_mode = 0;
	/** 0 none, 1 1080P, 2 3MP, 3 4K. */
	public int pixel_type = 0;
	public boolean isLogining = false;
	/** The camera's components (light, battery...) from its 1547 replies (reply 1548). */
	public DevComponentStateContainer mDevComponentStateContainer = new DevComponentStateContainer(this);

	public CameraParamsBean() {
	}

	public CameraParamsBean(String did, String name, String user, String pwd) {
		this.did = did;
		this.name = name;
		this.user = user;
		this.pwd = pwd;
	}

	public String getDid() { return did; }

	public String getName() { return name; }

	public String getUser() { return user; }

	public String getPwd() { return pwd; }

	public int getStatus() { return status; }

	public void setStatus(int status) { this.status = status; }

	public static class ResInfo {
		public int width;
		public int height;

		public ResInfo(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public static class VideoInputInfo {
		public ResInfo[] mResInfo;
	}
}
