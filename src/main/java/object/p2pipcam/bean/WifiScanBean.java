/*
 * Plain data holder: ssid, security and dbm0 sit behind accessors while the flags and address
 * fields are public, and every string starts empty until a setter or assignment stores another
 * value.
 */
package object.p2pipcam.bean;

/** A network the camera scanned, with the IP settings it uses on it. */
public class WifiScanBean {
	private String ssid = "";
	private String security = "";
	private int dbm0 = 0;
	public boolean connected = false;
	/**
	 * dhcp starts true while IP, Netmask, Getway and DNS fields start empty.
	 */
	public boolean dhcp = true;
	public int Flag = 0;
	public String IP = "";
	public String Netmask = "";
	public String Getway = "";
	public String DNS1 = "";
	public String DNS2 = "";

	public String getSsid() { return ssid; }

	public void setSsid(String ssid) { this.ssid = ssid; }

	public String getSecurity() { return security; }

	public void setSecurity(String security) { this.security = security; }

	public int getDbm0() { return dbm0; }

	public void setDbm0(int dbm0) { this.dbm0 = dbm0; }
}
