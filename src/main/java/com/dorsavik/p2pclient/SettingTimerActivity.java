/*
 * Lets the user edit a camera's weekly timer schedule: one every-day entry and seven per-day
 * entries, each with an enable flag and a list of start/end periods. onCreate first copies the
 * shared timer setting from BridgeService.mSelf into fresh objects in mTimerCfg, then finds views,
 * wires listeners, attaches one TimerDurationListAdapter per list and sets the initial visibility.
 * Toggle and add buttons change only mTimerCfg through onClick. Confirming copies every entry back
 * into the shared array, sets result 100 and closes, while back or cancel closes without copying.
 * Service messages arrive through mServiceStub and are passed to P2PMsgHandler.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import object.p2pipcam.adapter.TimerDurationListAdapter;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetTimerCfg_st;
import object.p2pipcam.utils.OnItemDeleteClickListener;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingTimerActivity extends Activity implements View.OnClickListener{
	/**
	 * Working copy of the schedule: slot 0 is every day, slots 1 to 6 are Monday to Saturday, and
	 * slot 7 is Sunday. Views, adapters and onClick cases all use this index mapping.
	 */
	private JSONStructProtocal.IPCNetTimerCfg_st[] mTimerCfg;
	private String strDID;
	private int result;
	private PopupWindow popupWindow;
	private String TAG = "SettingTimerActivity";

	private Button btnOk;
	private ImageButton btnCancel;
	private ListView every_day_lv,sunday_lv,monday_lv,tuesday_lv,wednesday_lv,thursday_lv,friday_lv,saturday_lv;
	private ProgressDialog progressDialog;
	private ProgressDialog scanDialog;
	private boolean successFlag = false;

	private JSONStructProtocal	mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Read once, when the activity is constructed, from the static instance. It is used to
     * register mServiceStub in onCreate and to unregister it in onDestroy.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    /**
     * END is compared with result in mHandler, while OVER and TIMEOUT are compared with msg.what
     * there.
     */
    private  final int      END = 1;           
    private  final int      OVER = 3;           
    private  final int      TIMEOUT = 4;  

    private TimerDurationListAdapter every_day_adapter,sunday_adapter,monday_adapter,tuesday_adapter,wednesday_adapter,thursday_adapter,friday_adapter,saturday_adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// This must run before the views are built, because setListAdapter and setView read
    	// mTimerCfg. Without a timer setting it closes the screen, and onCreate stops here.
    	getDataFromOther();
    	if (mTimerCfg == null) {
    		return;
    	}
		// requestWindowFeature has to run before setContentView. With the status bar translucent,
		// content is drawn under it, so a view as tall as the bar, in the top-bar colour, is added
		// to the decor view to fill that strip.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();                                                                            
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
		ViewGroup viewGroup = (ViewGroup) window.getDecorView();                                                
		View statusBarView = new View(this);                                                                
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,   
		getStatusBarHeight(this));                                                                                 
		statusBarView.setLayoutParams(layoutParams);                                                            
		statusBarView.setBackgroundColor(this.getResources().getColor(R.color.color_top_bg));                          
		viewGroup.addView(statusBarView);                                                                       
		this.setContentView(R.layout.setting_time_duration_activity);
		
		// The dialog is built before setListener, because setListener attaches a key listener to
		// it and would fail on a null dialog.
		progressDialog = new ProgressDialog(SettingTimerActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.eth_getparams));

		// findView has to come first, because setListener uses btnOk and btnCancel and
		// setListAdapter uses the ListView fields. setView then sets the visibility from
		// mTimerCfg.
		findView();
		setListener();
		setListAdapter();
		setView();
		// Routes service messages to this screen until onDestroy unregisters the same stub.
		mBridgeService.setServiceStub(mServiceStub);

	}
    /**
     * Looks up the platform dimension "status_bar_height" by name in the android package and
     * returns it in pixels. If the name is not found, getIdentifier gives 0 and
     * getDimensionPixelOffset throws Resources.NotFoundException.
     */
    private static int getStatusBarHeight(Activity activity) {                                          
 		Resources resources = activity.getResources();                                                  
 		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");             
 		Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));             
 		return resources.getDimensionPixelOffset(resourceId);                                           
 		}                                                                                                   
 	
    /**
     * Shows or hides each entry's period area and sets its button image, then decides between
     * every-day mode and custom mode. Example: every day off and only Tuesday on gives bCustomize
     * true, so custom_day_lay is shown. Every day off and all seven days off takes the else
     * branch: the custom area is hidden, slot 0 is forced on and redrawn, so the screen opens in
     * every-day mode. Every day on also takes the else branch.
     */
    private void setView() {
		View lay_every_day = findViewById(R.id.every_day_lay);
		View btn_every_day = findViewById(R.id.every_day_btn);
		boolean bEveryDay = setDurationView(lay_every_day, btn_every_day, mTimerCfg[0]);
		
		// bCustomize ends up true if any day (every day included) is enabled
		View lay_monday = findViewById(R.id.monday_lay);
		View btn_monday = findViewById(R.id.monday_btn);
		boolean bCustomize = setDurationView(lay_monday, btn_monday, mTimerCfg[1]);
		if(bEveryDay == true || bCustomize == true){
			bCustomize = true;
		}
		
		View lay_tuesday = findViewById(R.id.tuesday_lay);
		View btn_tuesday = findViewById(R.id.tuesday_btn);
		bCustomize = setDurationView(lay_tuesday, btn_tuesday, mTimerCfg[2]) || bCustomize;
		if(bEveryDay == true || bCustomize == true){
			bCustomize = true;
		}
		
		View lay_wednesday = findViewById(R.id.wednesday_lay);
		View btn_wednesday = findViewById(R.id.wednesday_btn);
		bCustomize = setDurationView(lay_wednesday, btn_wednesday, mTimerCfg[3]) || bCustomize;
		if(bEveryDay == true || bCustomize == true){
			bCustomize = true;
		}
		
		View lay_thursday = findViewById(R.id.thursday_lay);
		View btn_thursday = findViewById(R.id.thursday_btn);
		bCustomize = setDurationView(lay_thursday, btn_thursday, mTimerCfg[4]) || bCustomize;
		if(bEveryDay == true || bCustomize == true){
			bCustomize = true;
		}
		
		View lay_friday = findViewById(R.id.friday_lay);
		View btn_friday = findViewById(R.id.friday_btn);
		bCustomize = setDurationView(lay_friday, btn_friday, mTimerCfg[5]) || bCustomize;
		if(bEveryDay == true || bCustomize == true){
			bCustomize = true;
		}
		
		View lay_saturday = findViewById(R.id.saturday_lay);
		View btn_saturday = findViewById(R.id.saturday_btn);
		bCustomize = setDurationView(lay_saturday, btn_saturday, mTimerCfg[6]) || bCustomize;
		if(bEveryDay == true || bCustomize == true){
			bCustomize = true;
		}
		
		View lay_sunday = findViewById(R.id.sunday_lay);
		View btn_sunday = findViewById(R.id.sunday_btn);
		bCustomize = setDurationView(lay_sunday, btn_sunday, mTimerCfg[7]) || bCustomize;
		if(bEveryDay == true || bCustomize == true){
			bCustomize = true;
		}
		
		// Custom mode is chosen only when every day is off and at least one weekday is on.
		if(mTimerCfg[0].Enable == false && bCustomize == true){
			findViewById(R.id.custom_day_lay).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.custom_day_lay).setVisibility(View.GONE);
			mTimerCfg[0].Enable = true;
			setDurationView(lay_every_day, btn_every_day, mTimerCfg[0]);
		}
	}
    
    /**
     * Each adapter is built over its slot's Period list, so adding or deleting rows changes
     * mTimerCfg directly. Each list is resized after setAdapter, because setListViewHeight reads
     * the adapter from the view and does nothing while none is set.
     */
    private void setListAdapter() {
		every_day_adapter = new TimerDurationListAdapter(this, mTimerCfg[0].Period);
		monday_adapter = new TimerDurationListAdapter(this, mTimerCfg[1].Period);
		tuesday_adapter = new TimerDurationListAdapter(this, mTimerCfg[2].Period);
		wednesday_adapter = new TimerDurationListAdapter(this, mTimerCfg[3].Period);
		thursday_adapter = new TimerDurationListAdapter(this, mTimerCfg[4].Period);
		friday_adapter = new TimerDurationListAdapter(this, mTimerCfg[5].Period);
		saturday_adapter = new TimerDurationListAdapter(this, mTimerCfg[6].Period);
		sunday_adapter = new TimerDurationListAdapter(this, mTimerCfg[7].Period);
		
		every_day_lv.setAdapter(every_day_adapter);
		every_day_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			
			@Override
			public void onClick(int position) {
				// The list is resized and refreshed only when the adapter reports that it removed
				// the row. A false result leaves the view unchanged.
				boolean res = every_day_adapter.delTimeDurationItem(position);
				if(res){
					setListViewHeight(every_day_lv);
					every_day_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(every_day_lv);
		
		sunday_lv.setAdapter(sunday_adapter);
		sunday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			
			@Override
			public void onClick(int position) {
				boolean res = sunday_adapter.delTimeDurationItem(position);
				if(res){
					setListViewHeight(sunday_lv);
					sunday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(sunday_lv);
		
		monday_lv.setAdapter(monday_adapter);
		monday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			
			@Override
			public void onClick(int position) {
				boolean res = monday_adapter.delTimeDurationItem(position);
				if(res){
					setListViewHeight(monday_lv);
					monday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(monday_lv);
		
		tuesday_lv.setAdapter(tuesday_adapter);
		tuesday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			
			@Override
			public void onClick(int position) {
				boolean res = tuesday_adapter.delTimeDurationItem(position);
				if(res){
					setListViewHeight(tuesday_lv);
					tuesday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(tuesday_lv);
		
		wednesday_lv.setAdapter(wednesday_adapter);
		wednesday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			
			@Override
			public void onClick(int position) {
				boolean res = wednesday_adapter.delTimeDurationItem(position);
				if(res){
					setListViewHeight(wednesday_lv);
					wednesday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(wednesday_lv);
		
		thursday_lv.setAdapter(thursday_adapter);
		thursday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			
			@Override
			public void onClick(int position) {
				boolean res = thursday_adapter.delTimeDurationItem(position);
				if(res){
					setListViewHeight(thursday_lv);
					thursday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(thursday_lv);
		
		friday_lv.setAdapter(friday_adapter);
		friday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			
			@Override
			public void onClick(int position) {
				boolean res = friday_adapter.delTimeDurationItem(position);
				if(res){
					setListViewHeight(friday_lv);
					friday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(friday_lv);
		
		saturday_lv.setAdapter(saturday_adapter);
		saturday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
			
			@Override
			public void onClick(int position) {
				boolean res = saturday_adapter.delTimeDurationItem(position);
				if(res){
					setListViewHeight(saturday_lv);
					saturday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(saturday_lv);
	
	}

	@Override
    protected void onPause() {
    	// Sets the exit animation for this screen as it goes to the background.
    	this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    	super.onPause();
    }

	/**
	 * Builds mTimerCfg as a copy: each entry gets a new object, and each period a new
	 * IPCNetPeriod_st, so edits here leave the shared setting alone until OK is pressed. Entries
	 * keep the order of the shared array, so slot i matches shared slot i, and the OK branch of
	 * onClick writes back by that same index. If there is no shared setting, the activity is
	 * finished and mTimerCfg stays null.
	 */
	private void getDataFromOther() {
		strDID = getIntent().getStringExtra("cameraid");
		
		IPCNetTimerCfg_st[] tmcfgArray = BridgeService.mSelf.getCurTimerSetting();
		if (tmcfgArray == null){
			Log.e(TAG, "tmcfgArray is null!");
			finish();
			return;
		}
		
		mTimerCfg = new IPCNetTimerCfg_st[8];
		int index = 0;
		for(IPCNetTimerCfg_st tmcf:tmcfgArray){
			mTimerCfg[index] = mJSONStructProtocal.new IPCNetTimerCfg_st();
			mTimerCfg[index].Enable = tmcf.Enable;
			mTimerCfg[index].Day = tmcf.Day;
			mTimerCfg[index].PeriodMaxCnt = tmcf.PeriodMaxCnt;
			for(IPCNetPeriod_st np:tmcf.Period){
				IPCNetPeriod_st newTime = new IPCNetPeriod_st();
				newTime.Start = np.Start;
				newTime.End = np.End;
				mTimerCfg[index].Period.add(newTime);
			}
			++index;
		}
		// Logs the source setting as it was received, before any edits.
		for(IPCNetTimerCfg_st tmcf:tmcfgArray){
			Log.d(TAG, "---Enable:" + tmcf.Enable + " Day:" + tmcf.Day + " PeriodMaxCnt:" + tmcf.PeriodMaxCnt);
			for(IPCNetPeriod_st np:tmcf.Period){
				Log.d(TAG, "start:" + np.Start+ " end:" + np.End);
			}
		}

	}

	/**
	 * Both pairs of confirm and cancel ids are routed to onClick. The key listener consumes BACK
	 * while the progress dialog is shown, so BACK cannot dismiss it.
	 */
	private void setListener() {
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
        btnOk.setOnClickListener( this );
        btnCancel.setOnClickListener( this );
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				else
					return false;
			}
		});
		
		// Every entry has a toggle button and an add button; both are handled in onClick.
		findViewById(R.id.every_day_btn).setOnClickListener(this);
		findViewById(R.id.every_day_add_btn).setOnClickListener(this);
		findViewById(R.id.sunday_btn).setOnClickListener(this);
		findViewById(R.id.sunday_add_btn).setOnClickListener(this);
		findViewById(R.id.monday_btn).setOnClickListener(this);
		findViewById(R.id.monday_add_btn).setOnClickListener(this);
		findViewById(R.id.tuesday_btn).setOnClickListener(this);
		findViewById(R.id.tuesday_add_btn).setOnClickListener(this);
		findViewById(R.id.wednesday_btn).setOnClickListener(this);
		findViewById(R.id.wednesday_add_btn).setOnClickListener(this);
		findViewById(R.id.thursday_btn).setOnClickListener(this);
		findViewById(R.id.thursday_add_btn).setOnClickListener(this);
		findViewById(R.id.friday_btn).setOnClickListener(this);
		findViewById(R.id.friday_add_btn).setOnClickListener(this);
		findViewById(R.id.saturday_btn).setOnClickListener(this);
		findViewById(R.id.saturday_add_btn).setOnClickListener(this);
	
	}

	private void findView() {
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (ImageButton) findViewById(R.id.back);
        
        every_day_lv = (ListView) findViewById(R.id.every_day_lv);
        sunday_lv = (ListView) findViewById(R.id.sunday_lv);
        monday_lv = (ListView) findViewById(R.id.monday_lv);
        tuesday_lv = (ListView) findViewById(R.id.tuesday_lv);
        wednesday_lv = (ListView) findViewById(R.id.wednesday_lv);
        thursday_lv = (ListView) findViewById(R.id.thursday_lv);
        friday_lv = (ListView) findViewById(R.id.friday_lv);
        saturday_lv = (ListView) findViewById(R.id.saturday_lv);
	}

	/**
	 * Returns the entry's Enable flag so that setView can fold the results of several days into
	 * one flag.
	 */
	private boolean setDurationView(View layout, View button, IPCNetTimerCfg_st tmcf) {
    	Log.d(TAG, "setDurationView Day:" + tmcf.Day + " Enable:" + tmcf.Enable);
    	if(tmcf.Enable){
    		button.setBackgroundResource(R.drawable.btn_enable);
    		layout.setVisibility(View.VISIBLE);
    	}else{
    		button.setBackgroundResource(R.drawable.btn_disable);
    		layout.setVisibility(View.GONE);
    	}
    	return tmcf.Enable;
    }
	
	/**
	 * Asks the adapter for a suggested free period. A null result means no slot is left: a toast
	 * is shown and false is returned with nothing added. Otherwise the period is appended, the
	 * list is resized to its new row count and the adapter is told to redraw.
	 */
	private boolean addDurationItem(TimerDurationListAdapter adapter, ListView listView) {
		IPCNetPeriod_st td = adapter.getMostLikelyDurationSetting();
		if(td == null){
			Toast.makeText(this, "No Valid Time Space Left", Toast.LENGTH_LONG).show();
			return false;
		}
		Log.d(TAG, "add TimeDurationBean start:" + td.Start + " end:" + td.End);
		adapter.AddTimerDuration(td);
		setListViewHeight(listView);
		adapter.notifyDataSetChanged();
		return true;
	}
    
	/**
	 * Each toggle case flips the slot's flag. A slot that becomes enabled with no periods gets one
	 * suggested period, so an enabled day starts with a row unless the adapter finds no free time.
	 * Add buttons append one period to their own slot.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.every_day_btn:{
			mTimerCfg[0].Enable = !mTimerCfg[0].Enable;
			//Check sub item size
			if(mTimerCfg[0].Enable == true && mTimerCfg[0].Period.size() == 0){
				addDurationItem(every_day_adapter, every_day_lv);
			}
			//Update view
			setDurationView(findViewById(R.id.every_day_lay), findViewById(R.id.every_day_btn), mTimerCfg[0]);
			// Turning every day on hides the per-day area, and turning it off shows it again. The
			// weekday flags are kept as they are in both cases.
			if(mTimerCfg[0].Enable){
				findViewById(R.id.custom_day_lay).setVisibility(View.GONE);
			}else{
				findViewById(R.id.custom_day_lay).setVisibility(View.VISIBLE);
			}
			break;}
			
		case R.id.monday_btn:{
			mTimerCfg[1].Enable = !mTimerCfg[1].Enable;
			//Check sub item size
			if(mTimerCfg[1].Enable == true && mTimerCfg[1].Period.size() == 0){
				addDurationItem(monday_adapter, monday_lv);
			}
			//Update view
			setDurationView(findViewById(R.id.monday_lay), findViewById(R.id.monday_btn), mTimerCfg[1]);
			break;}
		case R.id.tuesday_btn:{
			mTimerCfg[2].Enable = !mTimerCfg[2].Enable;
			//Check sub item size
			if(mTimerCfg[2].Enable == true && mTimerCfg[2].Period.size() == 0){
				addDurationItem(tuesday_adapter, tuesday_lv);
			}
			//Update view
			setDurationView(findViewById(R.id.tuesday_lay), findViewById(R.id.tuesday_btn), mTimerCfg[2]);
			break;}
		case R.id.wednesday_btn:{
			mTimerCfg[3].Enable = !mTimerCfg[3].Enable;
			//Check sub item size
			if(mTimerCfg[3].Enable == true && mTimerCfg[3].Period.size() == 0){
				addDurationItem(wednesday_adapter, wednesday_lv);
			}
			//Update view
			setDurationView(findViewById(R.id.wednesday_lay), findViewById(R.id.wednesday_btn), mTimerCfg[3]);
			break;}
		case R.id.thursday_btn:{
			mTimerCfg[4].Enable = !mTimerCfg[4].Enable;
			//Check sub item size
			if(mTimerCfg[4].Enable == true && mTimerCfg[4].Period.size() == 0){
				addDurationItem(thursday_adapter, thursday_lv);
			}
			//Update view
			setDurationView(findViewById(R.id.thursday_lay), findViewById(R.id.thursday_btn), mTimerCfg[4]);
			break;}
		case R.id.friday_btn:{
			mTimerCfg[5].Enable = !mTimerCfg[5].Enable;
			//Check sub item size
			if(mTimerCfg[5].Enable == true && mTimerCfg[5].Period.size() == 0){
				addDurationItem(friday_adapter, friday_lv);
			}
			//Update view
			setDurationView(findViewById(R.id.friday_lay), findViewById(R.id.friday_btn), mTimerCfg[5]);
			break;}
		case R.id.saturday_btn:{
			mTimerCfg[6].Enable = !mTimerCfg[6].Enable;
			//Check sub item size
			if(mTimerCfg[6].Enable == true && mTimerCfg[6].Period.size() == 0){
				addDurationItem(saturday_adapter, saturday_lv);
			}
			//Update view
			setDurationView(findViewById(R.id.saturday_lay), findViewById(R.id.saturday_btn), mTimerCfg[6]);
			break;}
		case R.id.sunday_btn:{
			mTimerCfg[7].Enable = !mTimerCfg[7].Enable;
			//Check sub item size
			if(mTimerCfg[7].Enable == true && mTimerCfg[7].Period.size() == 0){
				addDurationItem(sunday_adapter, sunday_lv);
			}
			//Update view
			setDurationView(findViewById(R.id.sunday_lay), findViewById(R.id.sunday_btn), mTimerCfg[7]);
			break;}
		case R.id.every_day_add_btn:{
			addDurationItem(every_day_adapter, every_day_lv);
			break;}
		case R.id.monday_add_btn:{
			addDurationItem(monday_adapter, monday_lv);
			break;}
		case R.id.tuesday_add_btn:{
			addDurationItem(tuesday_adapter, tuesday_lv);
			break;}
		case R.id.wednesday_add_btn:{
			addDurationItem(wednesday_adapter, wednesday_lv);
			break;}
		case R.id.thursday_add_btn:{
			addDurationItem(thursday_adapter, thursday_lv);
			break;}
		case R.id.friday_add_btn:{
			addDurationItem(friday_adapter, friday_lv);
			break;}
		case R.id.saturday_add_btn:{
			addDurationItem(saturday_adapter, saturday_lv);
			break;}
		case R.id.sunday_add_btn:{
			addDurationItem(sunday_adapter, sunday_lv);
			break;}
		case R.id.back:
		case R.id.cancel_btn:
			finish();
			break;
		
		case R.id.btn_ok:
		case R.id.ok:
			// Copy the edited schedule back into the shared timer setting
			IPCNetTimerCfg_st[] tmcfgArray = BridgeService.mSelf.getCurTimerSetting();
			if (tmcfgArray == null){
				Log.e(TAG, "tmcfgArray is null!");
				Toast.makeText(this, "Error when set timer!", Toast.LENGTH_LONG).show();
				finish();
				break;
			}
			// Copies by position, so mTimerCfg and the shared array stay slot for slot. Each
			// shared Period list is cleared first, so periods deleted here do not remain, and it
			// is refilled with new objects so the two copies share no period instances.
			int index = 0;
			for(IPCNetTimerCfg_st tmcf:mTimerCfg){
				tmcfgArray[index].Enable = mTimerCfg[index].Enable;
				tmcfgArray[index].Day = mTimerCfg[index].Day;
				tmcfgArray[index].PeriodMaxCnt = mTimerCfg[index].PeriodMaxCnt;
				tmcfgArray[index].Period.clear();
				for(IPCNetPeriod_st np:tmcf.Period){
					IPCNetPeriod_st newTime = new IPCNetPeriod_st();
					newTime.Start = np.Start;
					newTime.End = np.End;
					tmcfgArray[index].Period.add(newTime);
				}
				++index;
			}
			// The back and cancel path sets no result, so the caller gets RESULT_CANCELED there
			// and 100 only here.
			setResult(100, new Intent());
			finish();
			break;

		default:
			break;
		}
	}
	

	/**
	 * Sets the list's height to fit every row, so it shows all rows without scrolling its own
	 * content. Example: 3 rows, each measured at 60 px, with a 2 px divider give 180 + 2 × 2 = 184
	 * px. With 0 rows, Math.max keeps the divider term at 0 and the height becomes 0.
	 */
	public void setListViewHeight(ListView listView) {  
		// 获取ListView对应的Adapter  
		TimerDurationListAdapter listAdapter = (TimerDurationListAdapter) listView.getAdapter();  
		if (listAdapter == null) { 
			return; 
		} 

		int totalHeight = 0; 
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目  
			View listItem = listAdapter.getView(i, null, listView);  
			// measure(0, 0) passes an UNSPECIFIED spec for both width and height, so each row
			// reports its natural size.
			listItem.measure(0, 0); // 计算子项View 的宽高  
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度  
		} 

		ViewGroup.LayoutParams params = listView.getLayoutParams();  
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));  
		// listView.getDividerHeight()获取子项间分隔符占用的高度  
		// params.height最后得到整个ListView完整显示需要的高度  
		listView.setLayoutParams(params);  
	}  

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity first closes any popup that is showing, then gets
		// default handling.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Unregisters the stub given to the service in onCreate.
	    mBridgeService.unbindSetNull(mServiceStub);
	}
	
	/**
	 * Receives messages from the bridge service and hands them to P2PMsgHandler. The id becomes
	 * msg.what and the JSON text is stored under the key "json", which is where the handler reads
	 * it back.
	 */
	private ServiceStub mServiceStub = new ServiceStub(){
	    public void onMessageRecieve( String did, int msgId, String resultString ) {
	        Log.d(TAG, "msg:"+msgId);

	        Bundle bd   = new Bundle();
	        Message msg = P2PMsgHandler.obtainMessage();
	        msg.what = msgId;
	        bd.putString("json", resultString);
	        msg.setData( bd );
	        P2PMsgHandler.sendMessage( msg );
	    }
	};
	
    /**
     * Short-duration toast for a literal message. The overload below shows a string resource for
     * the long duration.
     */
    public void showToast( String msg ) {
        Toast.makeText(this, msg , Toast.LENGTH_SHORT ).show();
    }
    
    public void showToast( int msgId ) {
        Toast.makeText(this, this.getResources().getString( msgId ) , Toast.LENGTH_LONG ).show();
    }
	
    /**
     * On OVER, successFlag is set first, so the runnables see success. A result equal to END shows
     * success and closes the screen, 0 shows failure, and any other value shows nothing. On
     * TIMEOUT, both dialogs are closed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {

                case OVER:
                	successFlag = true;
                	
                	if(result==END)
                	{
                		Log.d("tag", "over");
                		showToast(R.string.wifi_set_success);

                		finish();
                	}
                	else if(result==0)
                	{
                		showToast(R.string.wifi_set_failed);
                	}
                            

                    break;

                case TIMEOUT:
                    
                    if( scanDialog.isShowing() )
                        scanDialog.cancel();
							if(progressDialog!=null&&progressDialog.isShowing())
							progressDialog.dismiss();
                        
                

                    break;

             
            }

            super.handleMessage(msg);
        }
    };
    
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Closes the progress dialog only when no success has been recorded.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			if(!successFlag){
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};
	/**
	 * Handles messages re-posted by mServiceStub. The payload is parsed as JSON; a parse failure
	 * only prints the stack trace and returns with no other effect. Only id 1041 is handled: the
	 * progress dialog is closed and a toast is chosen from "ret".
	 */
	private Handler P2PMsgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			Bundle bd = msg.getData();

			int     msgId    = msg.what;

			String  jsonData = bd.getString( "json" );

			JSONObject jsonObject = null;
			
			try {
				jsonObject = new JSONObject( jsonData );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if( jsonObject == null ) { 
			    return;
			}

			switch( msgId ) {
				
			    case 1041:

			        if( progressDialog != null&& progressDialog.isShowing() )
			            progressDialog.dismiss();
			
			        try {
				        int result = jsonObject.getInt("ret");
				
				        // A ret of 602 selects the "restart device" variant of the success text,
				        // and every other value selects the plain one. A missing ret throws
				        // JSONException, which is only printed, so no toast is shown.
				        if( result == 602 )
				            showToast(R.string.eth_setparams_ok_and_restart_device);
				        else
				            showToast(R.string.eth_setparams_ok);
			        } catch (JSONException e) {
				        e.printStackTrace();
			        }
			        break;
			}
		}
	};
	
	/**
	 * Shows the failure toast if no success has been recorded by the time it runs.
	 */
	private Runnable settingRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(!successFlag)
			{
			    showToast(R.string.wifi_set_failed);
			}
			
		}
	};
	
	}
