/*
 * Feeds a list of LuSettingItem rows to an Android list view, picking one of four row layouts from
 * each item's celltype and leaving holder creation and content binding to a callback set through
 * setInterface. setDataList copies the given items into the adapter's own list and asks the view
 * to refresh. getView inflates a layout only when no recycled view is offered, asks the callback
 * to build a holder and stores it as the view's tag, then hands the holder to updateHolder. The
 * callback should be set before the list is first drawn, because rows inflated without it get no
 * tag, and recycling them later passes a null holder.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorsavik.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

public class LuSettingAdapter extends BaseAdapter {
    public final String TAG = this.getClass().getName();
    
    public Context m_context = null;
    
    /**
     * createHolder runs once for each newly inflated row and may return null; updateHolder runs on
     * every getView call with that row's stored holder.
     */
    public static interface LuSettingAdapterCallback{
    	public Object createHolder(int position, View convertView);
        public  void  updateHolder(int position, Object holder);
    }
    
    private LayoutInflater Inflater = null;// 视图容器
    
    private final List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    
    // 回调接口
    private LuSettingAdapterCallback mInterface = null;
    
    public LuSettingAdapter(Context context) {	
    	super();
    	// With a null context, m_context and Inflater both stay null.
    	if( context == null ) 
    		return;
    	m_context = context;
    	Inflater = LayoutInflater.from(m_context);
	}
    
    public int getCount() {
		return mDataList.size();
	}

	public Object getItem(int position) {
		if( position < 0 || position >= mDataList.size() )
			return null;

		return mDataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * One recycling pool per row kind; kinds run from 0 to 3, so the count is 4.
	 */
	public int getViewTypeCount() {
        return LuSettingItem.LuSettingItemType_max;
    }
        
	public int getItemViewType(int position) {
		LuSettingItem item = mDataList.get(position);
		// Returning celltype makes the list view offer only views of the same layout as
		// convertView, which is why getView reuses the tag without checking which layout it
		// belongs to.
		return item.celltype;
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LuSettingItem item = mDataList.get(position);
		Object zContentHolder = null;
		View view = convertView;
		if( view == null ){
			if( item.celltype == LuSettingItem.LuSettingItemType_general ) {
				view = Inflater.inflate(R.layout.view_lu_general_listview_item, null);
			}
			else if( item.celltype == LuSettingItem.LuSettingItemType_split ) {
				view = Inflater.inflate(R.layout.view_lu_listview_split_item, null);
			}
			else if( item.celltype == LuSettingItem.LuSettingItemType_switcher ) {
				view = Inflater.inflate(R.layout.view_lu_switcher_listview_item, null);
			}  
			
			else if( item.celltype == LuSettingItem.LuSettingItemType_center_text ) {
				view = Inflater.inflate(R.layout.view_lu_center_text_listview_item, null);
			}  
			
			
			// A celltype outside the four known kinds inflates nothing, so view stays null and
			// null is returned.
			if( view != null ) {  
				if (mInterface != null) {
					zContentHolder = mInterface.createHolder(position, view);
				}

				if (zContentHolder != null) {
					view.setTag(zContentHolder);
				}
			}
		} 
		else {
			// A recycled view carries the holder set when it was first inflated, or null if none
			// was created.
			zContentHolder = view.getTag();
		}
		
		if (mInterface != null) {
			mInterface.updateHolder(position, zContentHolder);
		}
		return view; 
	}
	
	
	/**
	 * Copies the entries, so later adds or removes on the caller's list don't show until
	 * setDataList runs again; null simply empties the adapter.
	 */
	public void setDataList(List<LuSettingItem> itemlist) {
		mDataList.clear();
		if(itemlist != null) {
			mDataList.addAll(itemlist);
		}

		LuSettingAdapter.this.notifyDataSetChanged();
	}
	
	// 回调函数接口
	public void  setInterface(LuSettingAdapterCallback inter){
		mInterface = inter;
	}
}
