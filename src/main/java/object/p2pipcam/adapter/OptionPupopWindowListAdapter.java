/*
 * Fills a popup list from string resource ids, one text row per entry, using the same row layout
 * and holder pattern as the message popup adapter. The adapter keeps the caller's list itself
 * rather than a copy, so ClearAll empties that list. getItem and getItemId return null and 0, so
 * callers have to map clicks back to entries by position.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

public class OptionPupopWindowListAdapter extends BaseAdapter { 
	private static final String LOG_TAG = "PicTextCommonListAdapter";
	private LayoutInflater listContainer = null;
	private Context context = null;
	private List<Integer> listItems = new ArrayList<Integer>();

	public OptionPupopWindowListAdapter(Context context, List<Integer> list) {
		this.context = context;
		listItems = list;
		listContainer = LayoutInflater.from(context); 
	}
	
	public int getCount() {
		return listItems.size();
	}

	 
	public Object getItem(int position) {
		return null;
	}

	 
	public long getItemId(int position) {
		return 0;
	}

	 
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingListItem item = null;
		if (convertView == null) {
			item = new SettingListItem();
			convertView = listContainer.inflate(R.layout.msg_pupop_window_list_item, null);
			item.SettingName = (TextView) convertView.findViewById(R.id.settingName);
			item.SettingImg =(ImageView) convertView.findViewById(R.id.settingImg);
			convertView.setTag(item); 
		} else {
			item = (SettingListItem) convertView.getTag();
		}    
		// Set on every bind, so recycled rows also show the pressed-state selector.
		convertView.setBackgroundResource(R.drawable.listitem_pressed_selector);
		// intValue picks the setText(int) overload, which resolves the entry as a string resource
		// rather than showing the number.
		item.SettingName.setText(listItems.get(position).intValue());
		return convertView;  
	} 
	
	/**
	 * SettingImg is found when the row is inflated, but nothing here sets an image on it.
	 */
	public final class SettingListItem {
        public TextView SettingName;
        public ImageView SettingImg;
	}
	
	/**
	 * Clears the caller's own list, with no notifyDataSetChanged; the view stays unchanged until
	 * refreshed.
	 */
	public void ClearAll() 
	{
		this.listItems.clear();
	} 
	 
}
