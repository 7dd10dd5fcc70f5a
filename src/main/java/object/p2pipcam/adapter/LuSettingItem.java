/*
 * Describes one settings row: an identifier string, one of the row kinds that LuSettingAdapter
 * maps to layouts, and whether a bottom line is wanted.
 */
package object.p2pipcam.adapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LuSettingItem {
	  public String cellid = null;
	   
	  public static final int LuSettingItemType_general = 0;
	  
	  public static final int LuSettingItemType_split = 1;
	  
	  public static final int LuSettingItemType_switcher = 2;
	  
	  // 居中显示文本的cell
	  public static final int LuSettingItemType_center_text = 3;

      /**
       * Returned as the adapter's view type count, so every row kind must stay below this value.
       */
      public static final int LuSettingItemType_max = 4;
      
      /**
       * Marker annotation kept in class files only; it lists no values, so nothing checks celltype
       * against the constants above.
       */
      @Retention(RetentionPolicy.CLASS)
      public @interface LuSettingItemType {}
      
      @LuSettingItemType 
      public int celltype = LuSettingItemType_general;  

      public boolean bHasBottomLine = false;
      
      public LuSettingItem( @LuSettingItemType int type, String theid ){
    	  cellid = theid; 
    	  celltype = type; 
    	  bHasBottomLine = false;
      }
      
      public LuSettingItem( @LuSettingItemType int type, String theid, boolean bHasBottomSplitLines ){
    	  cellid = theid; 
    	  celltype = type;
    	  bHasBottomLine = bHasBottomSplitLines;
      }
          
}
