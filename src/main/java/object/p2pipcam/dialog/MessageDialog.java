/*
 * Both public paths build the box through create, which loads the message_dialog layout, fills the
 * text and wires OK. The OK-only variant hides the check box and Cancel, while showCustomMessage
 * fills the check box and wires Cancel as well; a null listener makes its button only close the
 * box.
 */
package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

/**
 * Message boxes without a title: a message with OK, or a message with a check box (e.g. "never
 * notice again"), OK and Cancel. A button first closes the box, then runs the caller's listener.
 */
public class MessageDialog {

	public static void showCustomMessageOKNoTitle(Context context, int msgId) {
		showCustomMessageOKNoTitle(context, context.getString(msgId));
	}

	public static void showCustomMessageOKNoTitle(Context context, String msg) {
		// OK gets a null listener, so tapping it only closes the box.
		Dialog dialog = create(context, msg, null);
		dialog.findViewById(R.id.message_dialog_check).setVisibility(View.GONE);
		dialog.findViewById(R.id.message_dialog_cancel).setVisibility(View.GONE);
		dialog.show();
	}

	public static void showCustomMessage(Context context, int msgId, boolean checked, int checkTextId,
			CompoundButton.OnCheckedChangeListener checkListener, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		Dialog dialog = create(context, context.getString(msgId), okListener);
		CheckBox check = (CheckBox) dialog.findViewById(R.id.message_dialog_check);
		check.setText(checkTextId);
		check.setChecked(checked);
		// Set after setChecked, so the initial state does not fire the listener; it fires on each
		// later toggle.
		check.setOnCheckedChangeListener(checkListener);
		setButton(dialog, R.id.message_dialog_cancel, cancelListener);
		dialog.show();
	}

	private static Dialog create(Context context, String msg, View.OnClickListener okListener) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_dialog);
		((TextView) dialog.findViewById(R.id.message_dialog_text)).setText(msg);
		setButton(dialog, R.id.message_dialog_ok, okListener);
		return dialog;
	}

	private static void setButton(final Dialog dialog, int id, final View.OnClickListener listener) {
		dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before the call keeps the box from staying up if the listener throws
				// or opens another dialog.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
