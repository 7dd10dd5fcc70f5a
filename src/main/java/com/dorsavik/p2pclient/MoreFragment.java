/*
 * Builds a settings page as a fragment: a header showing the account name and a list of setting
 * rows whose set depends on whether BridgeService reports a logged-in user. onCreateView inflates
 * and caches the root view once and wires the list adapter, which calls back into createHolder and
 * updateHolder to build and fill rows; onResume refreshes the header text and rebuilds the rows
 * through reloadData. Row clicks are routed by cell id to other activities, a logout confirmation
 * dialog or a background version check. Login and logout both open LoginActivity and then, through
 * a delayed handler message, ask MainActivity to show its device list.
 */
package com.dorsavik.p2pclient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.LuUpdateDialog;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment implements LuSettingAdapter.LuSettingAdapterCallback{
    /**
     * Cell ids are keys into mTitleMap and mImageMap and labels in the switch statements below;
     * because each is a final String set from a literal, it is a constant expression, which Java
     * requires for a case label.
     */
    private final String g_general_setting_cell = "g_general_setting_cell";
    private final String g_modify_pwd_cell = "g_modify_pwd_cell";
    private final String g_app_version_cell = "g_app_version_cell";
    private final String g_feedback_cell = "g_feedback_cell";
    private final String g_privacy_cell = "g_privacy_cell";
    private final String g_agreement_cell = "g_agreement_cell";
    private final String g_user_service_cell = "g_user_service_cell";
    private final String g_logout_cell = "g_logout_cell";
    /**
     * Divider row id; it has no title or icon entry and no click case, so a click on a divider
     * does nothing.
     */
    private final String g_general_split_cell = "g_general_split_cell";

    /**
     * Message code posted to mHandler after a login or logout so MainActivity switches to its
     * device list.
     */
    private static final int g_change_device_list = 1;
    private Context mContext;
    private TextView mAccountTV;
    private ImageView mHeaderImageView;

    private View mRootView;
    private LuSettingAdapter mListAdapter;
    private ListView mListView;
    /**
     * Current rows in display order; positions from the adapter and list clicks index into this
     * list, so it must match what was last given to mListAdapter.
     */
    private List<LuSettingItem> mDataList;
    private Map<String, String> mTitleMap;
    private Map<String, Integer> mImageMap;

    public MoreFragment() {
        super();
        mContext = null;
        mAccountTV = null;
        mHeaderImageView = null;
        mListAdapter = null;
        mListView = null;
        mDataList = new ArrayList<LuSettingItem>();
        mTitleMap = new HashMap<String, String>();
        mImageMap = new HashMap<String, Integer>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // The root view is kept across view recreation, so inflation, adapter setup and map
        // filling run only the first time this fragment builds its view.
        if(mRootView == null){
            mRootView = inflater.inflate(R.layout.more_setting_fragment_page, container, false);
            mAccountTV = mRootView.findViewById(R.id.account_textview);
            mAccountTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only reacts while logged out; a logged-in user tapping the name gets no
                    // action.
                    if(!BridgeService.mSelf.getUserStatus()){
                            LuUtil.gotoActivity(mContext, LoginActivity.class, null);
                            MainActivity.g_didInitMainActivity = false;
                            // Clearing the flag and posting the delayed message repeats the logout
                            // sequence in willLogout, so both paths leave MainActivity showing its
                            // device list.
                            mHandler.sendEmptyMessageDelayed(g_change_device_list, 200);
                    }
                }
            });

            mHeaderImageView = mRootView.findViewById(R.id.header_imageview);

            mListView = mRootView.findViewById(R.id.listview);
            mListAdapter = new LuSettingAdapter(mContext);
            mListAdapter.setInterface(this);
            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    itemClickedAction(i);
                }
            });
            // The maps are filled only here, inside the first-inflation branch, so they persist
            // with the fragment instance rather than being rebuilt on each view creation.
            initTitleMap();
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having set mAccountTV; the header and row list are refreshed on
        // every resume, so a login or logout done in another activity is reflected on return.
        if(BridgeService.mSelf.getUserStatus()){
            mAccountTV.setText(BridgeService.mSelf.getUsername());
        }else{
            mAccountTV.setText(getString(R.string.more_login_now));
        }
        reloadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Because onCreateView returns the same cached root, it must be detached from its old
        // parent here, otherwise adding it to a new container would fail since a view can have
        // only one parent.
        if(mRootView != null){
            ViewGroup viewGroup = (ViewGroup) mRootView.getParent();
            if(viewGroup != null){
                viewGroup.removeAllViews();
            }
        }
    }

    /**
     * Divider rows get no entry, so a lookup for g_general_split_cell returns null.
     */
    public void initTitleMap(){
        mTitleMap.put(g_general_setting_cell, getString(R.string.more_general));
        mTitleMap.put(g_modify_pwd_cell, getString(R.string.wifi_change_password));
        mTitleMap.put(g_feedback_cell, getString(R.string.more_feedback));
        mTitleMap.put(g_privacy_cell, getString(R.string.more_privacy));
        mTitleMap.put(g_agreement_cell, getString(R.string.lu_privacy_dialog_key_service));
        mTitleMap.put(g_app_version_cell, getString(R.string.more_app_version));
        mTitleMap.put(g_logout_cell, getString(R.string.more_logout));

        mImageMap.put(g_general_setting_cell, R.drawable.more_set);
        mImageMap.put(g_modify_pwd_cell, R.drawable.more_modify_pwd);
        mImageMap.put(g_feedback_cell, R.drawable.more_feedback);
        mImageMap.put(g_privacy_cell, R.drawable.more_privacy);
        mImageMap.put(g_agreement_cell, R.drawable.more_privacy);
        mImageMap.put(g_app_version_cell, R.drawable.more_version);
        mImageMap.put(g_logout_cell, R.drawable.more_logout);
    }

    /**
     * Logged in gives nine rows with password change and logout; logged out gives six rows. In
     * each LuSettingItem the first argument is the cell type (0 normal row, 1 divider) and the
     * third sets whether the row draws a bottom line.
     */
    public void reloadData(){
        synchronized (mDataList){
            mDataList.clear();
            if(BridgeService.mSelf.getUserStatus()){
                mDataList.add(new LuSettingItem( 0, g_general_setting_cell, true ));
                mDataList.add(new LuSettingItem( 0, g_modify_pwd_cell, false ));
                mDataList.add(new LuSettingItem( 1, g_general_split_cell, false ));
                mDataList.add(new LuSettingItem( 0, g_feedback_cell, true ));
                mDataList.add(new LuSettingItem( 0, g_privacy_cell, true ));
                mDataList.add(new LuSettingItem( 0, g_agreement_cell, true ));
                mDataList.add(new LuSettingItem( 0, g_app_version_cell, false ));
                mDataList.add(new LuSettingItem( 1, g_general_split_cell, false ));
                mDataList.add(new LuSettingItem( 0, g_logout_cell, false ));
            }else{
                mDataList.add(new LuSettingItem( 0, g_general_setting_cell, false ));
                mDataList.add(new LuSettingItem( 1, g_general_split_cell, false ));
                mDataList.add(new LuSettingItem( 0, g_feedback_cell, true ));
                mDataList.add(new LuSettingItem( 0, g_privacy_cell, true ));
                mDataList.add(new LuSettingItem( 0, g_agreement_cell, true ));
                mDataList.add(new LuSettingItem( 0, g_app_version_cell, false ));
            }
            // Hands the same list object to the adapter, so adapter positions refer directly to
            // mDataList entries.
            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
    public Object createHolder(int i, View view) {
        // Only normal rows (type 0) get a holder; dividers get null, which updateHolder treats as
        // nothing to fill.
        if ( mDataList.get(i).celltype == 0 ) {
            return new LuGeneralItemViewHolde(view);
        }
        return null;
    }

    @Override
    public void updateHolder(int pos, Object holder) {
        if(holder == null){
            return;
        }

        LuSettingItem menuItem = mDataList.get(pos);
        if(menuItem == null){
            return;
        }

        String g_setting_cell = menuItem.cellid;
        LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde)holder;
        // Detail text is cleared first because holders may be reused for other rows; only the
        // version row sets it again below.
        holde.detailTextView.setText("");
        holde.showBottomLint(menuItem.bHasBottomLine);
        holde.titleTextView.setText(mTitleMap.get(menuItem.cellid));
        holde.setIconResource(mImageMap.get(menuItem.cellid));

        switch (g_setting_cell) {

            case g_app_version_cell:
                holde.detailTextView.setText(LuUtil.getAppVersionName(mContext));
                break;
            default:
                break;
        }
    }

    /**
     * pos is a position in mDataList. For example, when logged in, position 8 is g_logout_cell and
     * opens the logout confirmation, while position 2 is a divider and falls to default.
     */
    public void itemClickedAction(int pos){
        LuSettingItem item = mDataList.get(pos) ;
        if(item == null){
            return;
        }

        switch (item.cellid) {
            case g_general_setting_cell:{
                LuUtil.gotoActivity(mContext, AppGeneralSettingActivity.class, null);
            }
            break;

            case g_modify_pwd_cell:{
                LuUtil.gotoActivity(mContext, LuModifyLoginPwdActivity.class, null);
            }
            break;

            case g_logout_cell:{
                willLogout();
            }
            break;

            case g_app_version_cell:{
                checkAppVersion();
            }
            break;

            case g_privacy_cell:
                startActivity(new Intent(mContext, PrivacyActivity.class));
                break;

            case g_agreement_cell: {
                Intent intent = new Intent(mContext, PrivacyActivity.class);
                // Same activity as the privacy row, with extra "type" set to 1 to select the
                // agreement content.
                intent.putExtra("type", 1);
                startActivity(intent);
            }
            break;

            default:
                break;
        }
    }

    private boolean isSDCardValid()
    {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Handler created on the thread that builds the fragment; it delivers the delayed
     * g_change_device_list message to MainActivity.mSelf.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == g_change_device_list ){
                MainActivity.mSelf.showDeviceList();
            }
        }
    };

    private static int getStatusBarHeight( Context context ){
        Resources resources = context.getResources();

        // Looks up the platform dimension by name, so the value comes from the system resources
        // rather than this app's.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelOffset(resourceId);
        Log.e("TAG","" + resourceId + " -> " + height);

        return height;
    }

    public void willLogout(){
        // Full-screen translucent theme with the status bar made translucent, so content would
        // otherwise show under the status bar.
        final Dialog lDialog = new Dialog( mContext, android.R.style.Theme_Translucent_NoTitleBar );
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Colored view behind the translucent status bar
        ViewGroup mContentView = (ViewGroup) window.getDecorView();
        View view = new View(mContext);
        // The added view is exactly one status-bar height tall and full width, filling the area
        // the translucent status bar leaves exposed.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(mContext));
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor( getResources().getColor(R.color.color_top_bg) );
        mContentView.addView(view);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
        Button okButton = (Button)lDialog.findViewById(R.id.ok);
        TextView content = (TextView)lDialog.findViewById(R.id.dialog_message);
        content.setText( "确定要退出登录？" );
        okButton.setText(R.string.str_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Order matters: the session is ended before LoginActivity opens and before
                // MainActivity is told to show its device list 200 ms later.
                BridgeService.mSelf.logout();
                LuUtil.gotoActivity(mContext, LoginActivity.class, null);
                MainActivity.g_didInitMainActivity = false;
                mHandler.sendEmptyMessageDelayed(g_change_device_list, 200);
                lDialog.dismiss();
            }
        });
        Button cancelButton = (Button)lDialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lDialog.dismiss();

            }
        });
        lDialog.show();
    }


    private void checkAppVersion(){
        // Runs the network fetch off the main thread; the loading indicator is shown before it
        // starts and closed in onPostExecute whatever the outcome.
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LuDialog.getInstance().showLoading(mContext,null);
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                String address = "http://update-server.example/download/loadstr/app_updater/kingfisher/update.json";
                // A null result, a missing "ver" field (getString throws JSONException, caught
                // below) or a version that is not newer all end in returning null.
                String result = HttpUtils.getData(address, null,null,"utf-8");
                if(result != null){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String version = jsonObject.getString("ver");
                        String currVersion = LuUtil.getAppVersionName(mContext);
                        Log.d("compare",version +" compare to " + currVersion + " = " + LuUtil.compareVersions(version, currVersion));
                        // Returns the whole JSON object only when compareVersions reports the
                        // server version as greater than the installed one.
                        if ((LuUtil.compareVersions(version, currVersion) > 0)){
                            return  jsonObject;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                LuDialog.getInstance().close();
                // The loading dialog is closed before this check, so it never stays open even when
                // the fragment is no longer attached and no result dialog is shown.
                if (!isAdded()) {
                    return; // the screen was left during the check
                }
                // Null covers both an up-to-date app and a failed fetch or parse; both show the
                // same OK-only dialog.
                if(result == null){
                    LuUtil.showOnlyOKDialog(mContext, getResources().getString(R.string.more_about_version), getResources().getString(R.string.updateversion), null);
                }else{
                    // A newer version found: the update dialog is built from the fetched JSON
                    // object.
                    new LuUpdateDialog.Builder(mContext, result, 2).create().show();
                }
            }
        }.execute();

    }
}
