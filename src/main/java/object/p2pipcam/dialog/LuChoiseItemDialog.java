package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list to pick one entry from. Callers set the entries on the Builder after create(), so
 * the dialog shows the Builder's list as it is when shown. A tap closes the dialog and reports the
 * entry's index as row (section is always 0).
 */
public class LuChoiseItemDialog extends Dialog {

	public interface LuChoiseItemDialogCallback {
		void didSelectItem(int section, int row);
	}

	private LuChoiseItemDialogCallback mCallback;

	private LuChoiseItemDialog(Context context) {
		super(context);
	}

	public void setInterface(LuChoiseItemDialogCallback callback) {
		mCallback = callback;
	}

	public static class Builder {
		private final Context mContext;
		private final String mTitle;
		private final List<String> mDataList = new ArrayList<String>();
		private ArrayAdapter<String> mAdapter;

		public Builder(Context context, String title) {
			mContext = context;
			mTitle = title;
		}

		public Builder setDataList(List<String> dataList) {
			mDataList.clear();
			mDataList.addAll(dataList);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			return this;
		}

		public LuChoiseItemDialog create() {
			final LuChoiseItemDialog dialog = new LuChoiseItemDialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.lu_choise_item_dialog);
			((TextView) dialog.findViewById(R.id.lu_choise_title)).setText(mTitle);
			ListView listView = (ListView) dialog.findViewById(R.id.lu_choise_list);
			mAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_popup_window_item, mDataList);
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
					if (dialog.mCallback != null) {
						dialog.mCallback.didSelectItem(0, position);
					}
				}
			});
			return dialog;
		}
	}
}
