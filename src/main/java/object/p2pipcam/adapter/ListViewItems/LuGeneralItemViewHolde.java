/*
 * Holds the title, detail, icon, arrow and bottom-line views looked up once from a row view, so an
 * adapter can fill a reused row without repeated lookups. The icon starts hidden and appears only
 * after an icon resource is set.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

public class LuGeneralItemViewHolde{
	public TextView titleTextView;
	public TextView detailTextView;
	public ImageView iconImageView;
	public View bottomLine;
	public ImageView arrowImageView;
	public LuGeneralItemViewHolde(View bufferView) {
		super();
		titleTextView = (TextView)bufferView.findViewById(R.id.title_textview);
		detailTextView = (TextView)bufferView.findViewById(R.id.detail_textview);
		iconImageView = (ImageView)bufferView.findViewById(R.id.icon_imageview);
		iconImageView.setVisibility(View.GONE);
		bottomLine = bufferView.findViewById(R.id.bottom_splitline_view);
		arrowImageView = (ImageView)bufferView.findViewById(R.id.arrow_imageview);
	}
	
	public void showBottomLint(boolean isShow){
		
		bottomLine.setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Makes the icon visible before setting the image, because the constructor hides it.
	 */
	public void setIconResource(int resId){
		iconImageView.setVisibility(View.VISIBLE);
		iconImageView.setImageResource(resId);
	}
	
	
}
