/*
 * Entries live in one list that the popup's adapter reads directly, so setData refills both at
 * once and then redraws the box text. mCurPos is only an index into that list, and showCurrent
 * reads it after every data or position change. Each tap builds a fresh popup, and a pick flows
 * back through setCurPos before the listener hears of it.
 */
package com.dorsavik.p2pclient;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A box showing the current entry of a list (the first until setCurPos). A tap opens the list
 * below the box; picking an entry makes it current, closes the list and reports its position to
 * the ListViewItemClickListener.
 */
public class ComboBox extends TextView implements View.OnClickListener {

	public interface ListViewItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Backs mAdapter directly: it is cleared and refilled in place and never replaced, so the
	 * adapter always reads the current entries.
	 */
	private final ArrayList<String> mData = new ArrayList<String>();
	private final ArrayAdapter<String> mAdapter;
	private int mCurPos = 0;
	private ListViewItemClickListener mListener;
	private PopupWindow mPopup;

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAdapter = new ArrayAdapter<String>(context, R.layout.spinner_popup_window_item, mData);
		// A background given in the layout is kept; the default is set only when none came with
		// it.
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.combo_box_bg);
		}
		setOnClickListener(this);
	}

	public void setData(String[] data) {
		mData.clear();
		mData.addAll(Arrays.asList(data));
		notifyDataSetChanged();
	}

	public void setCurPos(int position) {
		mCurPos = position;
		showCurrent();
	}

	public void setListViewOnClickListener(ListViewItemClickListener listener) {
		mListener = listener;
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
		showCurrent();
	}

	@Override
	public void onClick(View v) {
		ListView listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_popup_window, null);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mPopup is the window built in the same tap below, so it is set by the time a row
				// can be picked. The popup closes first, then the box text changes, and the
				// listener is called last.
				mPopup.dismiss();
				setCurPos(position);
				if (mListener != null) {
					mListener.onItemClick(position);
				}
			}
		});
		// As wide as the box, and focusable, so it takes touches while shown; the white background
		// lets a tap outside close it.
		mPopup = new PopupWindow(listView, getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopup.showAsDropDown(this);
	}

	private void showCurrent() {
		// An index outside the list, such as 0 before any data or one past a shorter new list,
		// shows empty text rather than failing.
		setText(mCurPos >= 0 && mCurPos < mData.size() ? mData.get(mCurPos) : "");
	}
}
