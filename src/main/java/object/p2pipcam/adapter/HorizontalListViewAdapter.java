/*
 * Lays out device-control buttons in pages of up to eight for an Android adapter view, with one
 * adapter item per page. AddControlButton adds a copy of a button to the shared list and asks the
 * view to refresh. getView then fills each row's eight image and title slots from that page's part
 * of the list, and draws Light components with a drawable chosen by their onoff value. Filled
 * slots carry their ControlButton as a tag and send taps to onClick, which switches a Light
 * through its operate call.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

import java.util.ArrayList;

import object.p2pipcam.bean.DevComponentBase;
import object.p2pipcam.bean.DevComponentStateContainer;

public class HorizontalListViewAdapter extends BaseAdapter implements View.OnClickListener{
	private static final String TAG = "HorizontalListViewAda";
	
	/**
	 * The row layout has eight image ids and eight title ids to match this number. The ViewHolder
	 * arrays, getCount and the slot index in getView all depend on it.
	 */
	private static final int MAX_CONTROL_NUM_PER_PAGE = 8;
	private LayoutInflater mInflater;
	private Context mContext;
	
	private ArrayList<ControlButton> mControlButtonList = new ArrayList<ControlButton>();
	
	
	public HorizontalListViewAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// The division rounds up: 9 buttons give (9+7)/8 = 2 pages, 8 buttons give 1 page, and an
		// empty list gives 0.
		if(mControlButtonList == null) return 0;
		
		// number of pages, each holding up to MAX_CONTROL_NUM_PER_PAGE buttons
		return (mControlButtonList.size()+MAX_CONTROL_NUM_PER_PAGE-1)/MAX_CONTROL_NUM_PER_PAGE;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns the page index itself, not a button.
		return position;
	}

	/**
	 * Holds the eight image and title lookups for a row, so a reused row can skip findViewById.
	 */
	private static class ViewHolder{
		private ImageButton[] mImage = new ImageButton[MAX_CONTROL_NUM_PER_PAGE];
		private TextView[] mTitle = new TextView[MAX_CONTROL_NUM_PER_PAGE];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated and searched only the first time. After that the holder comes back
		// from the view's tag, which is why every slot below is set again in both branches.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.horizontal_list_item, null);
			holder.mImage[0] = (ImageButton) convertView.findViewById(R.id.img_list_item0);
			holder.mImage[1] = (ImageButton) convertView.findViewById(R.id.img_list_item1);
			holder.mImage[2] = (ImageButton) convertView.findViewById(R.id.img_list_item2);
			holder.mImage[3] = (ImageButton) convertView.findViewById(R.id.img_list_item3);
			holder.mImage[4] = (ImageButton) convertView.findViewById(R.id.img_list_item4);
			holder.mImage[5] = (ImageButton) convertView.findViewById(R.id.img_list_item5);
			holder.mImage[6] = (ImageButton) convertView.findViewById(R.id.img_list_item6);
			holder.mImage[7] = (ImageButton) convertView.findViewById(R.id.img_list_item7);
			
			holder.mTitle[0] = (TextView) convertView.findViewById(R.id.text_list_item0);
			holder.mTitle[1] = (TextView) convertView.findViewById(R.id.text_list_item1);
			holder.mTitle[2] = (TextView) convertView.findViewById(R.id.text_list_item2);
			holder.mTitle[3] = (TextView) convertView.findViewById(R.id.text_list_item3);
			holder.mTitle[4] = (TextView) convertView.findViewById(R.id.text_list_item4);
			holder.mTitle[5] = (TextView) convertView.findViewById(R.id.text_list_item5);
			holder.mTitle[6] = (TextView) convertView.findViewById(R.id.text_list_item6);
			holder.mTitle[7] = (TextView) convertView.findViewById(R.id.text_list_item7);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		Log.d(TAG, "---------");

		// With an empty list the row is returned as it is, without being filled.
		if(mControlButtonList.size() > 0 ) {
			for(int i=0; i<MAX_CONTROL_NUM_PER_PAGE; i++) {
				// Slots past the end of the list on the last page get a light gray background and
				// nothing of a button, also in a row that showed another page.
				if(mControlButtonList.size() <= position*MAX_CONTROL_NUM_PER_PAGE+i) {
					holder.mImage[i].setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.LightGray));
					holder.mImage[i].setImageDrawable(null);
					holder.mImage[i].setTag(null);
					holder.mImage[i].setOnClickListener(null);
					holder.mTitle[i].setText("");
				}
				else {
					// Slot i on page p maps to list index p*8+i, so page 1, slot 2 is index 10.
					ControlButton button = mControlButtonList.get(position*MAX_CONTROL_NUM_PER_PAGE+i);
					
					// Only a class_name of "Light" sets an image here. The component is then cast
					// to LightInfo.
					if(button.mDevComponentBase.class_name.contentEquals("Light")) {
						DevComponentStateContainer.LightInfo info = (DevComponentStateContainer.LightInfo)button.mDevComponentBase;
						// onoff 0 shows led_off, 1 to 4 show yellow, red, green and blue, and any
						// other value shows yellow.
						if(info.onoff == 0) {
							holder.mImage[i].setImageResource(R.drawable.led_off);
						}
						else if(info.onoff == 1) {
							holder.mImage[i].setImageResource(R.drawable.led_yellow);
						}
						else if(info.onoff == 2) {
							holder.mImage[i].setImageResource(R.drawable.led_red);
						}
						else if(info.onoff == 3) {
							holder.mImage[i].setImageResource(R.drawable.led_green);
						}
						else if(info.onoff == 4) {
							holder.mImage[i].setImageResource(R.drawable.led_blue);
						}
						else {
							holder.mImage[i].setImageResource(R.drawable.led_yellow);
						}
					}

					holder.mImage[i].setBackgroundResource(R.drawable.btn_blank_selector);

					// The tag lets onClick find this slot's button. The adapter itself is the one
					// listener for every slot.
					holder.mImage[i].setTag(button);
					holder.mImage[i].setOnClickListener(this);
					
					holder.mTitle[i].setText(button.title);
				}
			}
		}
		
		return convertView;
	}

	public void AddControlButton(ControlButton button) {
		// The new button gets the same fields, but the component object is shared. A change to its
		// state through onClick therefore shows up the next time the row is drawn.
		ControlButton tmpButton = new ControlButton();
		tmpButton.mDevComponentBase = button.mDevComponentBase;
		tmpButton.resid = button.resid;
		tmpButton.title = button.title;
		
		mControlButtonList.add(tmpButton);
		notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		// A listener is set only on filled slots, and each of them has a ControlButton tag.
		ControlButton button = (ControlButton)v.getTag();
		
		Log.d(TAG, "click "+button.title);
		if(button.mDevComponentBase.class_name.contentEquals("Light")) {
			DevComponentStateContainer.LightInfo info = (DevComponentStateContainer.LightInfo)button.mDevComponentBase;
			// Passes true when the light is currently off (onoff 0) and false for any other value.
			info.operate((info.onoff == 0));
		}
	}

	/**
	 * This is an inner class, not a static one, so creating an instance needs an adapter instance.
	 * resid is copied in AddControlButton but never read by this adapter.
	 */
	public class ControlButton {
		public DevComponentBase mDevComponentBase;
		public int resid;
		public String title;
	}
	
	
	
}
