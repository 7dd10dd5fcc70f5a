/*
 * Shows the app's general settings as a two-row list whose only active row is an alarm-push
 * switch. onCreate paints a status-bar band, builds the list, then asks BridgeService in the
 * background whether push is on. The adapter calls back into createHolder and updateHolder for
 * each row, and both read mDataList by position. The shared isOpenedPush flag is the switch's
 * displayed state: the startup query sets it, and a toggle request flips it only when it returns
 * 200, each time followed by a redraw.
 */
package com.dorsavik.p2pclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuSwitcherItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.utils.LuUtil;

public class AppGeneralSettingActivity extends BaseActivity
        implements LuSettingAdapter.LuSettingAdapterCallback {

    private Context mContext = null;
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * Rows handed to the adapter; positions in the adapter callbacks index this list, so it must
     * match what setDataList last received.
     */
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    /**
     * Maps a row's cellid to its title text; it is filled in initTitleMap, so a cellid without an
     * entry gets a null title.
     */
    private Map<String, String> mTitleMap = new HashMap<String, String>();

    private final String g_push_state_cell = "g_push_state_cell";
    private final String g_general_split_cell = "g_general_split_cell";

    /**
     * Push state shown by the switch; it stays false until the startup query finishes.
     */
    private boolean isOpenedPush = false;

    private final String TAG = "AppGeneralSettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The translucent status flag lets content draw under the status bar, so a view as tall as
        // the bar, in the top colour, is added to the decor view to fill that strip.
        ViewGroup mContentView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, LuUtil.getStatusBarHeight(this));
        statusBarView.setLayoutParams(params);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        mContentView.addView(statusBarView);

        setContentView(R.layout.activity_app_general_setting);

        initView();
        reloadData();

        // The push query runs off the main thread and writes isOpenedPush there; the list is
        // redrawn on the main thread once it finishes, so the switch picks up the queried state.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                isOpenedPush = BridgeService.mSelf.checkPushState();
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                mListAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void initView() {
        TextView txtTitle = ((TextView) findViewById(R.id.tv_camera_setting));
        txtTitle.setText(getString(R.string.more_general));

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView  = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(mContext);
        mListAdapter.setInterface(this);

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        initTitleMap();
    }

    public void initTitleMap() {
        mTitleMap.put(g_push_state_cell, getString(R.string.more_alarm_push));
    }

    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();

            // Type 1 is a separator row and type 2 the push switch; in createHolder the type
            // decides whether a holder is built.
            mDataList.add(new LuSettingItem(1, g_general_split_cell, false));
            mDataList.add(new LuSettingItem(2, g_push_state_cell, false));

            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
    public Object createHolder(int position, View view) {
        LuSettingItem item = mDataList.get(position);

        // 类型 2 为开关项
        if (item.celltype == 2) {
            LuSwitcherItemViewHolde holde = new LuSwitcherItemViewHolde(view);
            holde.setSwitcherOnClicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the opposite of the shown state; only a 200 result flips isOpenedPush
                    // and redraws, so any other result leaves the stored state unchanged.
                    new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            return BridgeService.mSelf.setPushState(!isOpenedPush);
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            super.onPostExecute(result);
                            if (result == 200) {
                                isOpenedPush = !isOpenedPush;
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    }.execute();
                }
            });
            return holde;
        }

        // Rows other than type 2 get no holder, and updateHolder returns early for them.
        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null) {
            return;
        }

        LuSettingItem item = mDataList.get(position);
        if (item == null) {
            return;
        }
        // The cast holds because createHolder builds holders only for switch rows.
        LuSwitcherItemViewHolde holde = (LuSwitcherItemViewHolde) holder;
        // Cleared first so that a row whose cellid has no case below shows no detail text.
        holde.detailTextView.setText("");
        holde.showBottomLint(item.bHasBottomLine);
        holde.titleTextView.setText(mTitleMap.get(item.cellid));
        switch (item.cellid) {
            case g_push_state_cell:
                holde.detailTextView.setText(getString(R.string.more_alarm_push_tip));
                holde.openSwitcher(isOpenedPush);
                break;
        }
    }

    /**
     * Looks up the clicked row; no cellid has a case in the switch, so the call has no effect.
     */
    public void itemClickedAction(int position) {
        LuSettingItem item = mDataList.get(position);
        if (item == null) {
            return;
        }
        switch (item.cellid) {

        }
    }

}
