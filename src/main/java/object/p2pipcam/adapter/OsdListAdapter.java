/*
 * Shows a list of strings as text rows, rounding the top corners of the first row and the bottom
 * corners of the last. Row views are reused through a SettingListItem holder kept in each tag. The
 * caller's list is held directly, so ClearAll empties it. getItem and getItemId return null and 0,
 * so clicks have to be mapped by position.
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

public class OsdListAdapter extends BaseAdapter {

	private static final String TAG = "OsdListAdapter";

	private LayoutInflater listContainer = null; 
	private Context context = null;

	private List<String> listItems = new ArrayList<String>();
	 

	public OsdListAdapter(Context context, List<String> list) {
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
			convertView = listContainer.inflate(R.layout.osd_list_item, null);
			item.SettingName = (TextView) convertView.findViewById(R.id.settingName);
			item.SettingImg =(ImageView) convertView.findViewById(R.id.settingImg);
			convertView.setTag(item);
		} else {
			item = (SettingListItem) convertView.getTag();
		}
 
		// rounded corners on the first and last rows
		if(position == 0){
			convertView.setBackgroundResource(R.drawable.listitem_pressed_top_corner_selector);
		}else if(position == listItems.size()-1){
			convertView.setBackgroundResource(R.drawable.listitem_pressed_bottom_corner_selector); 
		}else{
			convertView.setBackgroundResource(R.drawable.listitem_pressed_selector);
		}
		
		// Uses the String overload of setText, so entries are shown as given, not looked up as
		// resources.
		item.SettingName.setText(listItems.get(position));
		return convertView;  
	}
 
	public final class SettingListItem {
        public TextView SettingName;
        public ImageView SettingImg;

	}
	 
	
	/**
	 * Clears the caller's list without notifyDataSetChanged, so the old rows remain until the list
	 * is refreshed.
	 */
	public void ClearAll() 
	{
		this.listItems.clear();
	} 
	 
}
