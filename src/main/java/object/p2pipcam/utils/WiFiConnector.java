package object.p2pipcam.utils;

import android.net.wifi.WifiManager;

/** Holds the phone's WifiManager for the Wi-Fi set-up screen, which only creates it. */
public class WiFiConnector {
	private final WifiManager mWifiManager;

	public WiFiConnector(WifiManager wifiManager) {
		mWifiManager = wifiManager;
	}
}
