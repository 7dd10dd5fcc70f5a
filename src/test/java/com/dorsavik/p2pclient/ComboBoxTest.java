package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.PopupWindow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComboBoxTest {

    @Test
    public void pickedEntryBecomesCurrentAndItsPositionIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComboBox box = new ComboBox(activity, null);
        activity.setContentView(box);
        final int[] picked = {-1};
        box.setData(new String[] {"auto", "manual", "off"});
        box.setListViewOnClickListener(position -> picked[0] = position);
        assertEquals("auto", box.getText().toString());
        box.setCurPos(1);
        assertEquals("manual", box.getText().toString());

        box.performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(2, picked[0]);
        assertEquals("off", box.getText().toString());
        assertFalse(popup.isShowing());

        // a camera reply replaces the entries, then sets the current one
        box.setData(new String[] {"1 min", "5 min"});
        box.setCurPos(1);
        box.notifyDataSetChanged();
        assertEquals("5 min", box.getText().toString());
    }
}
