package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

/**
 * The device list's long-press menu over a dimmed screen (mRoot, id root, is the dimmed part; its
 * click listener is the caller's). A connected camera (status 2) gets three entries: settings,
 * remote video, delete; any other gets two: settings, delete. A tap closes the menu and reports the
 * entry's index and the entry count.
 */
public class MainSettingDialog extends Dialog implements View.OnClickListener {

	public interface OnListener {
		void onItemClick(int which, int count);
	}

	public View mRoot;
	private final int mCount;
	private OnListener mListener;

	public MainSettingDialog(Context context, int screenWidth, int screenHeight, int status) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.main_setting_dialog);
		mRoot = findViewById(R.id.root);
		int[] items;
		if (status == 2) {
			items = new int[] { R.string.main_setting_camera_settings, R.string.main_setting_remote_video,
					R.string.main_setting_delete_camera };
		} else {
			items = new int[] { R.string.main_setting_camera_settings, R.string.main_setting_delete_camera };
		}
		mCount = items.length;
		LinearLayout menu = (LinearLayout) findViewById(R.id.main_setting_menu);
		menu.getLayoutParams().width = Math.min(screenWidth, screenHeight) * 3 / 4;
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < items.length; i++) {
			TextView row = (TextView) inflater.inflate(R.layout.spinner_popup_window_item, menu, false);
			row.setText(items[i]);
			row.setTag(i);
			row.setOnClickListener(this);
			menu.addView(row);
		}
	}

	public void setOnClickListener(OnListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (mListener != null) {
			mListener.onItemClick((Integer) v.getTag(), mCount);
		}
	}
}
