package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

/**
 * The one loading indicator of the app: showLoading replaces any indicator still shown, close
 * removes it. The message line is hidden when the message is null.
 */
public class LuDialog {
	private static LuDialog sInstance;
	private Dialog mDialog;

	public static synchronized LuDialog getInstance() {
		if (sInstance == null) {
			sInstance = new LuDialog();
		}
		return sInstance;
	}

	public void showLoading(Context context, String msg) {
		close();
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.lu_loading_dialog);
		TextView text = (TextView) mDialog.findViewById(R.id.lu_loading_text);
		if (msg != null) {
			text.setText(msg);
		} else {
			text.setVisibility(View.GONE);
		}
		mDialog.setCancelable(false);
		mDialog.show();
	}

	public void close() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
	}
}
