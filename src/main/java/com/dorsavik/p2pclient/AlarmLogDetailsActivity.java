/*
 * Pages through alarm snapshots in a swipeable, zoomable viewer, starting at the position given in
 * the launching intent. The list comes from the bridge service's shared object; each entry is a
 * map whose "alarmLogBean" value gives the image file path and capture time. The top counter is
 * rewritten on every page change and after each delete. Share sends the current file, and delete
 * removes its file, its database row and its list entry, then forces the pager to rebuild. Turning
 * to landscape hides all chrome for full screen, and back in full screen returns to portrait
 * before back can leave.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.customComponent.ExtendedViewPager;
import object.p2pipcam.customComponent.TouchImageView;
import object.p2pipcam.utils.DatabaseUtil;

public class AlarmLogDetailsActivity extends Activity implements View.OnClickListener {
	private String did;
	private int position;
	/**
	 * Strip the height of the status bar, added to the decor view and coloured with the top bar
	 * colour; it is hidden with the rest of the chrome in full screen.
	 */
	private View view;
	private Button back,share,delete;
	private RelativeLayout relativeLayout1;
	private LinearLayout del_bottom_layout;
	private ExtendedViewPager view_pager;
	private TouchImageAdapter mAdapter;
	private ArrayList<Map<String, Object>> arrayList;
	private Button sum;
	private TextView no_log;
	private boolean isFullSCreen = false;
	Handler mScreenHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initview, which reads arrayList.size() for the counter.
		getDataFromOther();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// With a translucent status bar the window draws beneath it, and the coloured strip added
		// next fills that band.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView=(ViewGroup) window.getDecorView();
		view = new View(this);
		ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,getStatusBarHeight(this));
		view.setLayoutParams(layoutParams);
		view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(view);
		setContentView(R.layout.activity_alarm_log_details);
		initview();
		showAlarmPhoto();
	}
	
	/**
	 * 获取状态栏高度
	 */
	private static int getStatusBarHeight(Activity context) {
		Resources resources = context.getResources();
		// Looks up the platform's status_bar_height dimension by name and returns it in pixels.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelOffset(resourceId);
		Log.e("TAG", resourceId + " -> " + height);

		return height;
	}
	
	private void getDataFromOther() {
		Intent intent=getIntent();
		if(intent!=null){
			did=intent.getStringExtra("did");
			position=intent.getIntExtra("position", 0);
			// Unchecked cast of the service's shared object; each entry is expected to hold an
			// AlarmLogBean under "alarmLogBean".
			arrayList = (ArrayList<Map<String, Object>>) BridgeService.mSelf.getShareObject();
		}
	}
	private void showAlarmPhoto() {
		mAdapter = new TouchImageAdapter(this, arrayList);//显示图片得适配器,arrayList里面包含图片的路径和采集时间
		view_pager.setAdapter(mAdapter);
		// The page margin drawable is a blank 10 by 1 bitmap.
		view_pager.setPageMarginDrawable(new BitmapDrawable(getApplicationContext().getResources(), Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888)));
		// Jumps to the tapped entry passed in the intent, or to the first page when none was
		// given.
		view_pager.setCurrentItem(position);
		
		//设置切换选项卡动画
		view_pager.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Scale is 1.0 for the centred page (position 0), 0.75 at half a page off (0.5)
				// and 0.5 for a neighbour fully off-centre (±1), so pages shrink as they slide
				// away.
				float transformValue=Math.abs(Math.abs(position)-1)/2+0.5f;
				page.setScaleX(transformValue);
				page.setScaleY(transformValue);
			}
		});
	}

	private void initview() {
		view_pager=(ExtendedViewPager)findViewById(R.id.view_pager);
		back=(Button)findViewById(R.id.back);
		share=(Button)findViewById(R.id.share);
		delete=(Button)findViewById(R.id.delete);
		sum=(Button)findViewById(R.id.sum);
		no_log=(TextView)findViewById(R.id.no_log);
		del_bottom_layout=(LinearLayout)findViewById(R.id.del_bottom_layout);
		relativeLayout1=(RelativeLayout)findViewById(R.id.relativeLayout1);
		// Shows the total first and then the 1-based current page, so five items on the first page
		// read "5/1".
		sum.setText(arrayList.size()+"/"+(view_pager.getCurrentItem()+1));
		//viewpager滑动监听
		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				sum.setText(arrayList.size()+"/"+(position+1));	
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int position_view_pager) {
				
			}
		});
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		delete.setOnClickListener(this);
	}
	static class TouchImageAdapter extends PagerAdapter {
		private Context context;
		private ArrayList<Map<String, Object>> list;
		/**
		 * notifyDataSetChanged sets this to the item count, and getItemPosition then returns
		 * POSITION_NONE that many times, so the pager drops and rebuilds each page after a delete
		 * instead of keeping a stale view at a shifted index.
		 */
		private int mChildCount = 0;
		public TouchImageAdapter(Context context, ArrayList<Map<String, Object>> list){
			this.context=context;
			this.list=list;
		}

		@Override
		public void notifyDataSetChanged() {
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			if ( mChildCount > 0) {
				mChildCount--;
				return POSITION_NONE;
			}
			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View itemView, Object object) {
			return itemView == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Decodes the full file for each page; if decoding fails, null is returned and no view
			// is added for that page.
			Bitmap bm = BitmapFactory.decodeFile(((AlarmLogBean)list.get(position).get("alarmLogBean")).getFilepath());
			if(bm==null){
				return null;
			}
			TouchImageView iv = new TouchImageView(container.getContext());
			iv.setImageBitmap(bm );
					container.addView(iv, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the bottom bar, the top layout and the status strip and sets full
		// screen; isFullSCreen then lets back return to portrait first.
		if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
					,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			del_bottom_layout.setVisibility(View.GONE);
			relativeLayout1.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
			view_pager.setCurrentItem(view_pager.getCurrentItem());
			isFullSCreen = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// Clears only the fullscreen bit from the window flags, leaving the rest as they were.
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			del_bottom_layout.setVisibility(View.VISIBLE);
			relativeLayout1.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			view_pager.setCurrentItem(view_pager.getCurrentItem());
			isFullSCreen = false;
		}
	}
	@Override
	public void onBackPressed() {
		if(isFullSCreen){
			// Forces portrait now, then after 1000 ms hands orientation back to the sensor so the
			// phone can rotate into full screen again.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mScreenHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}, 1000);
			// Repeats the portrait branch of onConfigurationChanged directly, so the chrome
			// reappears at once.
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			del_bottom_layout.setVisibility(View.VISIBLE);
			relativeLayout1.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			view_pager.setCurrentItem(view_pager.getCurrentItem());
			isFullSCreen = false;
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back://返回
			AlarmLogDetailsActivity.this.finish();
			break;
		case R.id.share://分享文件
			sharepics(AlarmLogDetailsActivity.this);
			break;
		case R.id.delete://删除文件
				showDeletDialog();
			break;
		default:
			break;
		}
	}
	private void sharepics(Context context) {
		DatabaseUtil DBUtil=new DatabaseUtil(context);
		DBUtil.open();
		ArrayList<Uri> retlist = new ArrayList<Uri>();
		Intent share_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		share_intent.setType("*/*");// 设置分享内容的类型
		share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, retlist);
		// Only the page on screen is shared.
		AlarmLogBean bean=(AlarmLogBean)arrayList.get(view_pager.getCurrentItem()).get("alarmLogBean");
		
		File file = new File(bean.getFilepath());
		if (file.exists()) {
			retlist.add(Uri.fromFile(file));
		}
		// The share chooser opens only if the current file still exists on disk; otherwise nothing
		// happens.
		if (retlist.size() > 0) {
			context.startActivity(share_intent);// 如果有要分享的东西
			Log.i("share", retlist.size() + "");
		}
		DBUtil.close();
	}
	
	private void showDeletDialog(){
		// Full-screen translucent dialog given the same status-bar strip as the activity so its
		// top band matches.
		final Dialog lDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = lDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView=(ViewGroup) window.getDecorView();
		View view = new View(this);
		ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,getStatusBarHeight(this));
		view.setLayoutParams(layoutParams);
		view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(view);
		lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
		Button btnOK = (Button) lDialog.findViewById(R.id.ok);
		TextView dialogMessage = (TextView) lDialog.findViewById(R.id.dialog_message);
		dialogMessage.setText(R.string.operation_delete_confirm_message);
		btnOK.setText(R.string.str_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseUtil DBUtil=new DatabaseUtil(AlarmLogDetailsActivity.this);
				DBUtil.open();
				// Deletion runs in a fixed order: the image file, then the database row keyed by
				// device id and capture time, then the list entry, and finally the pager rebuild.
				AlarmLogBean bean=(AlarmLogBean) arrayList.get(view_pager.getCurrentItem()).get("alarmLogBean");
				File file=new File(bean.getFilepath());
				file.delete();
				DBUtil.delAlarmLog(did, bean.getCreatetime());
				arrayList.remove(view_pager.getCurrentItem());
				mAdapter.notifyDataSetChanged();
				// After a delete the pager may now show a different item, so the counter is
				// rebuilt from the new size and index.
				sum.setText(arrayList.size()+"/"+(view_pager.getCurrentItem()+1));
				// When the last entry is gone, the pager and bottom bar are hidden, the empty-log
				// message is shown and the counter reads "0/0".
				if(arrayList.size()<0||arrayList.size()==0){
					Log.i("arr", arrayList.size()+"");
					no_log.setVisibility(View.VISIBLE);
					view_pager.setVisibility(View.GONE);
					sum.setText(arrayList.size()+"/"+(0));
					del_bottom_layout.setVisibility(View.GONE);
				}
				DBUtil.close();
				lDialog.dismiss();
			}
		});
		Button btnCancel = (Button) lDialog.findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		lDialog.show();
	}
}
