/*
 * Wraps a list row that has an on/off switch image. The constructor finds the title, detail, icon,
 * bottom-line and switch views once, and callers then set the switch picture and its click
 * listener. The holder keeps no on/off state, so callers must pass the current value to
 * openSwitcher each time.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

public class LuSwitcherItemViewHolde{
	public TextView titleTextView;
	public TextView detailTextView;
	public ImageView iconImageView;
	public View bottomLine;
	public ImageView switcherImageView;
	public LuSwitcherItemViewHolde(View bufferView) {
		super();
		titleTextView = (TextView)bufferView.findViewById(R.id.title_textview);
		detailTextView = (TextView)bufferView.findViewById(R.id.detail_textview);
		iconImageView = (ImageView)bufferView.findViewById(R.id.icon_imageview);
		iconImageView.setVisibility(View.GONE);
		bottomLine = bufferView.findViewById(R.id.bottom_splitline_view);
		switcherImageView = (ImageView)bufferView.findViewById(R.id.switcher_imageview);
	}
	
	public void showBottomLint(boolean isShow){
		
		// GONE takes the line out of the layout, so a hidden line uses no space.
		bottomLine.setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	
	public void setIconResource(int resId){
		iconImageView.setVisibility(View.VISIBLE);
		iconImageView.setImageResource(resId);
	}
	public void openSwitcher(boolean isOpen){
		switcherImageView.setImageResource(isOpen?R.drawable.btn_enable:R.drawable.btn_disable);
	}
	
	public void setSwitcherOnClicked(View.OnClickListener listener){
		switcherImageView.setOnClickListener(listener);
	}
	
	
}
