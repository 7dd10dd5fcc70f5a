package object.p2pipcam.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.dorsavik.p2pclient.BridgeService;
import com.dorsavik.p2pclient.R;

import java.io.File;

/** Small helpers shared by the screens, and the push service keys. */
public class LuUtil {

	/** Push tokens of this device, set when the push services register. */
	public static String mFCMPushToken = null;
	public static String mUMengPushToken = null;

	public interface LuConfirmDialogInterface {
		void didClickedOK();
	}

	public static boolean lacksPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
	}

	/** Starts cls with the extras in bundle (may be null). */
	public static void gotoActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Compares dotted version names part by part as numbers ("1.10" is after "1.9"); a missing part counts as 0. */
	public static int compareVersions(String version, String other) {
		String[] a = version.split("\\."), b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int order = Integer.compare(versionPart(a, i), versionPart(b, i));
			if (order != 0) {
				return order;
			}
		}
		return 0;
	}

	/** The number the part i of a version name starts with, 0 for none. */
	private static int versionPart(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** A message with one OK button; listener (may be null) hears the OK. */
	public static void showOnlyOKDialog(Context context, String title, String msg, final LuConfirmDialogInterface listener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, okListener(listener)).show();
	}

	/** A question with OK and Cancel; listener hears only the OK. */
	public static void showConfirmDialog(Context context, String title, String msg, final LuConfirmDialogInterface listener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, okListener(listener))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	private static DialogInterface.OnClickListener okListener(final LuConfirmDialogInterface listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.didClickedOK();
				}
			}
		};
	}

	/** Opens this app's page in the system settings (to grant a permission). */
	public static void toSelfSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static Uri getFileUriForPath(Context context, String path) {
		return Uri.fromFile(new File(path));
	}

	public static String getUMengAPPKey() {
		return BridgeService.mSelf.getString(R.string.umeng_app_key);
	}

	public static String getUMengMessageSecret() {
		return BridgeService.mSelf.getString(R.string.umeng_message_secret);
	}

	public static String getXiaomiAppID() {
		return BridgeService.mSelf.getString(R.string.xiaomi_app_id);
	}

	public static String getXiaomiKey() {
		return BridgeService.mSelf.getString(R.string.xiaomi_app_key);
	}

	public static String getOPPOAppKey() {
		return BridgeService.mSelf.getString(R.string.oppo_app_key);
	}

	public static String getOPPOAppSecret() {
		return BridgeService.mSelf.getString(R.string.oppo_app_secret);
	}

	public static String getMeizuAPPID() {
		return BridgeService.mSelf.getString(R.string.meizu_app_id);
	}

	public static String getMeizuAPPKey() {
		return BridgeService.mSelf.getString(R.string.meizu_app_key);
	}
}
