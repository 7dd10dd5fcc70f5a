/*
 * Shows a list of string resource ids as text rows in a CameraViewerActivity, reusing recycled
 * rows through a ViewHolder kept in each row's tag. The list passed to the constructor is stored
 * in a static field, so every instance reads the most recently given list.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsavik.p2pclient.CameraViewerActivity;
import com.dorsavik.p2pclient.R;

import java.util.ArrayList;

public class MorePtzSettingListAdapter extends BaseAdapter {
	private final String TAG = "MorePtzSettingListAdapter";
	private Context context = null;
	private String strDID = null;
	private CameraViewerActivity playactivity = null;
	public static ArrayList<Integer> mMorePtzSettingList = new ArrayList<Integer>();
	public ViewHolder holder =null;
	
	public MorePtzSettingListAdapter(Context context, String did, ArrayList<Integer> list) {
		this.context = context;
		this.strDID = did; 
		// The cast throws ClassCastException unless the context is a CameraViewerActivity.
		playactivity = (CameraViewerActivity)this.context;
		mMorePtzSettingList = list;
	}
	
	public int getCount() {
		return mMorePtzSettingList.size();
	}

	public Object getItem(int position) {
		// No bounds check; a position outside the list throws IndexOutOfBoundsException.
		return mMorePtzSettingList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The shared holder field is overwritten on every call, so binding is done under the
		// adapter's lock.
		synchronized (this) {  
				
			if(convertView == null ) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.more_ptz_setting_cell, null);
				holder.ptzSettingName   = (TextView)convertView.findViewById(R.id.ptz_setting_name);
				convertView.setTag(holder);
				
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// intValue picks the setText(int) overload, which looks up the entry as a string
			// resource id rather than printing the number.
			holder.ptzSettingName.setText(mMorePtzSettingList.get(position).intValue());
		}
		return convertView;
	}
	
	public final class ViewHolder {
		TextView ptzSettingName;
	} 
	
	
}
