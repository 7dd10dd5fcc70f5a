package object.p2pipcam.utils;

import android.os.Build;

/** Tells the phone maker's system build apart where playback must work around it. */
public class RomUtil {

	/** Huawei's EMUI runs on Huawei and Honor phones. */
	public static boolean isEmui() {
		String maker = Build.MANUFACTURER;
		return "HUAWEI".equalsIgnoreCase(maker) || "HONOR".equalsIgnoreCase(maker);
	}
}
