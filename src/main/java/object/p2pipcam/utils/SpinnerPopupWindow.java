package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorsavik.p2pclient.R;

import java.util.ArrayList;

import object.p2pipcam.adapter.AdapterItemClick;

/**
 * Drop-down list of strings (the login screen's saved user names). A tapped row is reported to
 * the AdapterItemClick with its position and text; the owner dismisses the window.
 */
public class SpinnerPopupWindow extends PopupWindow {
	private final ArrayList<String> mItems = new ArrayList<String>();
	private final ArrayAdapter<String> mAdapter;

	public SpinnerPopupWindow(Context context, final AdapterItemClick itemClick) {
		super(context);
		ListView listView = (ListView) LayoutInflater.from(context).inflate(R.layout.spinner_popup_window, null);
		mAdapter = new ArrayAdapter<String>(context, R.layout.spinner_popup_window_item, mItems);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemClick.itemClick(position, mItems.get(position));
			}
		});
		setContentView(listView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void addData(String item) {
		mItems.add(item);
		mAdapter.notifyDataSetChanged();
	}
}
