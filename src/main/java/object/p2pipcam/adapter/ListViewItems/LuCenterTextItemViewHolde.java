/*
 * Caches the title text view and bottom split line found in a row view, so a list adapter can
 * reuse them and show or hide the line per row.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.TextView;

import com.dorsavik.p2pclient.R;

public class LuCenterTextItemViewHolde {
	public TextView titleTextView;
	public View bottomLine;


	public LuCenterTextItemViewHolde(View bufferView) {
		super();
		titleTextView = (TextView)bufferView.findViewById(R.id.title_textview);
		bottomLine = bufferView.findViewById(R.id.bottom_splitline_view);
	}
	
	public void showBottomLint(boolean isShow){
		
		bottomLine.setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	
	
}
