/*
 * Adapter that feeds a list view with one row per camera: addCamera builds a CameraListItem
 * holding the camera's parameters and snapshot drawables, and getView pairs each item with a
 * CameraViewItem holder stored as the row view's tag, then updateCameraListItemUI fills texts,
 * images and touch listeners. Most access to mCamListItems is wrapped in synchronized(this), so
 * additions, removals, lookups and binding run one at a time on the adapter. Each row's listeners
 * capture the position from its last bind and forward taps to DeviceFragmentPage. The QR code
 * button opens a dialog that renders the device id with ZXing and can share it as a JPEG or copy
 * it.
 */
package object.p2pipcam.adapter;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.dorsavik.p2pclient.BridgeService;
import com.dorsavik.p2pclient.DeviceFragmentPage;
import com.dorsavik.p2pclient.LuDeviceStateCenter;
import com.dorsavik.p2pclient.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.HorizontalListView;
import object.p2pipcam.utils.LuUtil;

public class DeviceListAdapter extends BaseAdapter {

	private  final static String TAG = "DeviceListAdapter";
	private LayoutInflater listContainer = null;
	private Context context = null;
	private DeviceFragmentPage devFrgPage;
	private DatabaseUtil dbUtil;

	/**
	 * Opaque ARGB colors used by createQRCode for clear and set modules.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * Data for one camera row; mCameraViewItem and groupPos are set by getView each time the row
	 * is bound.
	 */
	public class CameraListItem {
		public CameraViewItem mCameraViewItem;
		public CameraParamsBean cpb;
		public boolean mSelected;
		/**
		 * Per-video-input preview images; slot 0 holds the current snapshot, and
		 * updateCameraListItemUI reads one slot for each image view in the row.
		 */
		public Drawable[] snapshoot;
		public ArrayList<Map<String,Object>> mSensorList;
		public int groupPos;
	}

	/**
	 * View holder kept as the row view's tag so a recycled view can be rebound without fresh
	 * findViewById calls.
	 */
	public class CameraViewItem {
		public View convertView;
		public TextView devName;
		public TextView devID;
		public TextView tv_type_pixel;
		public TextView devStatus;
		public ImageView edit_camera;
		public ImageView qrcode_btn;
		public ImageView imgBtnSetting;
		public ImageView play_video_iv;
		public ImageView[] imgSnapShot;
		public TextView text_p2p_mode;
		public CameraListItem mCameraListItem;
		public HorizontalListView mSensorListView;
		/**
		 * Number of video inputs the holder was last bound for; getView compares it with the
		 * camera's input count before reusing a recycled view.
		 */
		public int mVideoNum;
	}

	public ArrayList<CameraListItem> mCamListItems = new ArrayList<CameraListItem>();

	/**
	 * Taken from BridgeService's static instance when the adapter is built, so that instance has
	 * to exist by then.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;

	public DeviceListAdapter(Context context, DeviceFragmentPage devFrgPage) {
		this.devFrgPage = devFrgPage;
		this.context = context;
		listContainer = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dbUtil = new DatabaseUtil(context);
		mCamListItems.clear();
	}


	/**
	 * Returns false without adding when a camera with the same did is already in the list.
	 */
	public boolean addCamera(CameraParamsBean cpb) {
		Log.d("DeviceFragmentPage","...............addCamera...."+cpb.did);
		if(!CheckCameraInfo(cpb.did)) {
			return false;
		}

		CameraListItem camli = new CameraListItem();
		// cpb is assigned only afterwards, so the first branch cannot match and the array gets
		// four slots here.
		if (camli.snapshoot == null) {
			if (camli.cpb != null && camli.cpb.mVideoInputInfo != null) {
				camli.snapshoot = new Drawable[camli.cpb.mVideoInputInfo.length];
			} else {
				camli.snapshoot = new Drawable[4];
			}
		}
		camli.snapshoot[0] = null;
		camli.cpb = cpb;
		camli.mSelected = false;
		// Any non-null result, including the default icon getFristPic returns when no picture is
		// stored, becomes the initial snapshot.
		Drawable d = getFristPic(camli.cpb.did);
		if (d != null) {
			if (camli.snapshoot == null) {
				camli.snapshoot = new Drawable[4];
			}
			camli.snapshoot[0] = d;
		}
		synchronized (this) {
			mCamListItems.add(camli);
		}
		return true;
	}

	/**
	 * The view must carry a CameraViewItem tag set by getView, whose mCameraListItem points back
	 * at the bound item.
	 */
	public void updateCameraListItemUI(View view) {
		CameraViewItem cvi = (CameraViewItem) view.getTag();
		CameraListItem cli = cvi.mCameraListItem;
		CameraParamsBean cpb = cli.cpb;
		if (cvi != null && cpb != null) {
			// Listeners are rebuilt on every bind so they capture the item's current groupPos
			// rather than a position from an earlier use of the view.
			MyOnTouchListener onSettingListener = new MyOnTouchListener(cli.groupPos);
			cvi.imgBtnSetting.setOnTouchListener(onSettingListener);
			
			EcOnTouchListener onEditCListener = new EcOnTouchListener(cli.groupPos);
			cvi.edit_camera.setOnTouchListener(onEditCListener);

			cvi.qrcode_btn.setOnClickListener(new QrcodeClickListener(cli.groupPos));

			// Runs over the row's image views, so cli.snapshoot needs at least that many slots;
			// empty slots show the default header icon.
			for (int i = 0; i < cvi.imgSnapShot.length; i++) {
				if (cli.snapshoot[i] != null) {
					cvi.imgSnapShot[i].setBackgroundDrawable(cli.snapshoot[i]);
				} else {
					cvi.imgSnapShot[i].setBackgroundResource(R.drawable.new_header_icon);
				}
				VideoOnTouchListener vlistener = new VideoOnTouchListener(cli.groupPos, i);
				cvi.imgSnapShot[i].setOnTouchListener(vlistener);
			}

			// Any pixel_type other than 0 to 3 leaves the label's visibility and text as they were
			// on the reused view.
			if(cpb.pixel_type == 3){
				cvi.tv_type_pixel.setVisibility(View.VISIBLE);
				cvi.tv_type_pixel.setText("4K");
			}else if(cpb.pixel_type == 1){
				cvi.tv_type_pixel.setVisibility(View.VISIBLE);
				cvi.tv_type_pixel.setText("1080P");
			}else if(cpb.pixel_type == 0){
				cvi.tv_type_pixel.setVisibility(View.GONE);
			}else if(cpb.pixel_type == 2){
				cvi.tv_type_pixel.setVisibility(View.VISIBLE);
				cvi.tv_type_pixel.setText("3MP");
			}
			cvi.devName.setText(cpb.name);
			cvi.devID.setText(cpb.did);
			// The mode label is only written when BridgeService asks for it; otherwise it keeps
			// whatever state the layout gives it.
			if(mBridgeService.showP2PMode()){
				// "FIRST" ids: 1 = P2P, 2 = REL; others: 1 = LAN, 2 = P2P, 3 = REL
				String modeText = "NA";
				if (cpb.did.startsWith("FIRST")) {
					if(cpb.p2p_mode == 1){
						modeText = "P2P";
					} else if(cpb.p2p_mode == 2){
						modeText = "REL";
					}
				} else {
					if(cpb.p2p_mode == 1){
						modeText = "LAN";
					} else if(cpb.p2p_mode == 2){
						modeText = "P2P";
					} else if(cpb.p2p_mode == 3){
						modeText = "REL";
					}
				}
				cvi.text_p2p_mode.setText(modeText);
				if (cvi.text_p2p_mode.getVisibility() != View.VISIBLE) {
					cvi.text_p2p_mode.setVisibility(View.VISIBLE);
				}
			}
			
			// Only status 2 shows the play icon, and only status 9 paints the status text red; the
			// text itself comes from LuDeviceStateCenter for the did.
			if(cpb.getStatus() == 2){
				cvi.play_video_iv.setVisibility(View.VISIBLE);
			}else{
				cvi.play_video_iv.setVisibility(View.GONE);
			}

			cvi.devStatus.setText(LuDeviceStateCenter.getInstance().errorForDevid(cpb.did));
			if(cpb.getStatus() == 9){
				cvi.devStatus.setTextColor(Color.rgb(255,0,0));
			}else{
				cvi.devStatus.setTextColor(context.getResources().getColor(R.color.custom_bg_color));
			}
		}
	}

	/**
	 * Returns null without storage read permission, the default header icon when there is no
	 * stored row or the file does not decode, else the decoded first picture for the did.
	 */
	public Drawable getFristPic(String did) {
		boolean lacksPermission = LuUtil.lacksPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
		if (lacksPermission) {
			return null;
		}
		Bitmap mbitmap = null;
		dbUtil.open();
		Cursor cursor = dbUtil.queryFirstpic(did);
		// Only the first row of the query is used.
		if (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex("filepath"));
			mbitmap = BitmapFactory.decodeFile(path);
		}
		cursor.close();
		if (mbitmap == null) {
			return context.getResources().getDrawable(R.drawable.new_header_icon);
		}
		return new BitmapDrawable(mbitmap);
	}

	/**
	 * No bounds check; an out-of-range position throws from ArrayList.get.
	 */
	public CameraListItem getItemCamera(int position) {
		Log.d(TAG, "mCamListItems size:" + mCamListItems.size()+" position:"+position);
		return mCamListItems.get(position);
	}
	
	/**
	 * Returns true when no listed camera has this did, so true means the id may be added.
	 */
	private boolean CheckCameraInfo(String uuid){
		synchronized (this) {
			for (CameraListItem cli : mCamListItems) {
				if (cli.cpb.did.equals(uuid)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Returns null past the end of the list, and also when mOrientation is neither 1 nor 2; both
	 * orientations read the same index.
	 */
	public CameraListItem getItemContent(int position) {
		synchronized (this) {
			if (position >= mCamListItems.size()) {
				return null;
			}
			CameraListItem cli = null;
			if(devFrgPage.mOrientation ==1) {
				cli = mCamListItems.get(position);
			} else if(devFrgPage.mOrientation ==2){
				cli = mCamListItems.get(position);
			}
			return cli;
		}
	}

	public boolean delCamera(String uuid) {
		synchronized (this) {
			for (CameraListItem cli : mCamListItems) {
				if (uuid.equals(cli.cpb.did)) {
					// Removing inside the for-each loop is safe from concurrent-modification
					// errors only because the method returns right after.
					mCamListItems.remove(cli);
					notifyDataSetChanged();
					Log.e("delCamera", "Call delCamera");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replaces only snapshot slot 0 for the matching did and does not call notifyDataSetChanged,
	 * so the row shows the image the next time it is bound.
	 */
	public boolean UpdateCameraImage(String uuid, Drawable drawable) {
		synchronized (this) {
			for (CameraListItem cli : mCamListItems) {
				if (uuid.equals(cli.cpb.did)) {
					if (cli.snapshoot == null) {
						if (cli.cpb.mVideoInputInfo != null) {
							cli.snapshoot = new Drawable[cli.cpb.mVideoInputInfo.length];
						} else {
							cli.snapshoot = new Drawable[1];
						}
					}
					cli.snapshoot[0] = drawable;
					return true;
				}
			}
			return false;
		}
	}

	public void restoreDeviceList() {
		mCamListItems.clear();
	}


	@Override
	public int getCount() {
		// Guards a null list, though the field is set at construction and never reassigned.
		if (mCamListItems == null) {
			return 0;
		}
		return mCamListItems.size();
	}

	@Override
	public Object getItem(int position) {
		if (mCamListItems == null) {
			return null;
		}
		return mCamListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("DeviceFragmentPage","......mCamListItems = "+mCamListItems.size());
		CameraListItem cli = mCamListItems.get(position);
		synchronized (this) {
			CameraViewItem cvi = null;
			if (convertView != null) {
				cvi = (CameraViewItem) convertView.getTag();
			}
			// Reuse the recycled view only when its snapshot count fits this camera
			if (convertView != null
					&& (cvi == null || cli.cpb.mVideoInputInfo != null || cvi.mVideoNum <= 0)
					&& (cvi == null || cli.cpb.mVideoInputInfo == null || cvi.mVideoNum == cli.cpb.mVideoInputInfo.length)) {
				cvi = (CameraViewItem) convertView.getTag();
			} else {
				cvi = new CameraViewItem();
				cvi.mVideoNum = 1;
				// The layout is chosen from BridgeService's camera list at the same position, not
				// from cli, so the two lists are expected to share ordering.
				ArrayList<CameraParamsBean> mCamera = mBridgeService.getCameraList();
				if (mCamera != null && mCamera.size() > position) {
					CameraParamsBean camparams = mCamera.get(position);
					// More than one video input selects the four-snapshot layout with four image
					// views, whatever the exact count.
					if (camparams.mVideoInputInfo != null && camparams.mVideoInputInfo.length > 1) {
						convertView = listContainer.inflate(R.layout.large_preview_camera_list_item_4vi, null);
						cvi.imgSnapShot = new ImageView[4];
						cvi.mVideoNum = camparams.mVideoInputInfo.length;
					} else {
						convertView = listContainer.inflate(R.layout.large_preview_camera_list_item, null);
						cvi.imgSnapShot = new ImageView[1];
						cvi.mVideoNum = 1;
					}
				}
				// Falls back to the single-snapshot layout when BridgeService's list is null or
				// shorter than position.
				if (convertView == null) {
					convertView = listContainer.inflate(R.layout.large_preview_camera_list_item, null);
				}
				cvi.convertView = convertView;
				if (cvi.imgSnapShot == null) {
					cvi.imgSnapShot = new ImageView[1];
					cvi.mVideoNum = 1;
				}
				cvi.imgSnapShot[0] = (ImageView) convertView.findViewById(R.id.img_snapshot);
				// Only the four-snapshot layout has the three extra image ids.
				if (cvi.imgSnapShot.length > 1) {
					cvi.imgSnapShot[1] = (ImageView) convertView.findViewById(R.id.img_snapshot1);
					cvi.imgSnapShot[2] = (ImageView) convertView.findViewById(R.id.img_snapshot2);
					cvi.imgSnapShot[3] = (ImageView) convertView.findViewById(R.id.img_snapshot3);
				}
				cvi.play_video_iv = (ImageView) convertView.findViewById(R.id.play_video_iv);
				cvi.devName = (TextView) convertView.findViewById(R.id.camera_dev_name);
				cvi.devID = (TextView) convertView.findViewById(R.id.camera_dev_id);
				cvi.tv_type_pixel = (TextView) convertView.findViewById(R.id.tv_type_pixel);
				cvi.devStatus = (TextView) convertView.findViewById(R.id.text_p2p_status);
				cvi.imgBtnSetting = (ImageView) convertView.findViewById(R.id.img_btn_p2p_setting);
				cvi.text_p2p_mode = (TextView)convertView.findViewById(R.id.text_p2p_mode);
				cvi.edit_camera = (ImageView) convertView.findViewById(R.id.edit_camera);
				cvi.qrcode_btn = (ImageView) convertView.findViewById(R.id.qrcode_btn);
				convertView.setTag(cvi);
			}
			// Links holder and item both ways and records the position that the listeners set up
			// in updateCameraListItemUI will capture.
			cvi.mCameraListItem = cli;
			cli.mCameraViewItem = cvi;
			cli.groupPos = position;

			// Overrides the count chosen during inflation with the bound camera's own input count,
			// which the next reuse check compares against.
			if(cli.cpb != null) {
				if(cli.cpb.mVideoInputInfo != null) {
					cvi.mVideoNum = cli.cpb.mVideoInputInfo.length;
				} else {
					cvi.mVideoNum = 1;
				}
			}
			Log.d(TAG, "uuid:"+cli.cpb.did+" mVideoNum:"+cvi.mVideoNum);

			updateCameraListItemUI(convertView);
		}

		return convertView;
	}

	private class MyOnTouchListener implements View.OnTouchListener {
		public ImageView imgBtn;
		private int position;

		public MyOnTouchListener(int position) {
			this.position = position;
		}

		/**
		 * Acts only on ACTION_UP and returns false, so the touch is not consumed and the view's
		 * normal handling still runs.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			imgBtn = (ImageView) v;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				devFrgPage.showSettingPopWindow(position);
			}
			return false;
		}

	}

	private class EcOnTouchListener implements View.OnTouchListener {
		public ImageView imgBtn;
		private int position;

		public EcOnTouchListener(int position) {
			this.position = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			imgBtn = (ImageView) v;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				devFrgPage.showCameraSetting(position);
			}
			return false;
		}

	}

	/**
	 * Tapping snapshot i opens video input i of the camera at the captured position.
	 */
	private class VideoOnTouchListener implements View.OnTouchListener {
		public ImageView imgBtn;
		private int position;
		private int vi_index;

		public VideoOnTouchListener(int position, int vi_index) {
			this.position = position;
			this.vi_index = vi_index;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			imgBtn = (ImageView) v;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				devFrgPage.showVideoView(position, vi_index);
			}
			return false;
		}
	}


	private class QrcodeClickListener implements  View.OnClickListener{
		private int position;
		public QrcodeClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Reads the item at the position captured when the row was last bound.
			CameraParamsBean mCamera = mCamListItems.get(position).cpb;
			Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
			lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lDialog.setContentView(R.layout.qrcodedialogview);

			TextView dialog_title = (TextView) lDialog.findViewById(R.id.dialog_title);
			dialog_title.setText(mCamera.did);
			// On an encoding error the dialog is returned without being shown.
			try {
				Bitmap qrCodeBitmap = createQRCode(mCamera.did, 200);
				ImageView qrcodeView = (ImageView)lDialog.findViewById(R.id.qrcode_img);
				Drawable qrcodeDrawable = new BitmapDrawable(qrCodeBitmap);
				qrcodeView.setBackgroundDrawable(qrcodeDrawable);
			} catch (WriterException e) {
				e.printStackTrace();
				return;
			}

			Button btnShareQrcode = (Button) lDialog.findViewById(R.id.share_qrcode_btn);
			btnShareQrcode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			btnShareQrcode.getPaint().setAntiAlias(true);
			btnShareQrcode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					CameraParamsBean mCamera = mCamListItems.get(position).cpb;

					File outputImage = null;
					// 生成图片
					File dir = context.getExternalFilesDir("ipcam/uuid_qrcode/");

					if (!dir.exists()) {
						dir.mkdirs();
					}
					// 定义输出类型
					outputImage = new File(dir,mCamera.did + ".jpg");
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(outputImage);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					}
					Bitmap qrCodeBitmap = null;
					try {
						// Re-encodes the same did instead of reusing the bitmap shown in the
						// dialog.
						qrCodeBitmap = createQRCode(mCamera.did, 200);
					} catch (WriterException e1) {
						e1.printStackTrace();
					}
					// JPEG at quality 100; the stream is flushed and closed only when compress
					// reports success.
					boolean result = qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					if (result) {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					Uri imgUri = Uri.fromFile(outputImage);
					// Asks the media scanner to index the new file so gallery apps can see it.
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imgUri));

					// 分享图片
					List<Uri> imageUris = new ArrayList<Uri>();
					imageUris.add(imgUri);

					Intent share_intent = new Intent();
					share_intent.setAction(Intent.ACTION_SEND);
					share_intent.setType("image/*");
					// The later setAction replaces the earlier one, so the intent goes out as
					// ACTION_SEND_MULTIPLE with a one-element EXTRA_STREAM list.
					share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					share_intent.setType("image/*");
					share_intent.putExtra(context.getResources().getString(R.string.str_share),
							context.getResources().getString(R.string.str_choose));
					share_intent.putExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) imageUris);
					context.startActivity(share_intent);
				}
			});

			Button btnCopyId = (Button) lDialog.findViewById(R.id.copy_id_btn);
			btnCopyId.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			btnCopyId.getPaint().setAntiAlias(true);
			btnCopyId.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					CameraParamsBean mCamera = mCamListItems.get(position).cpb;
					ClipboardManager myClipboard;
					myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// Copies the did with surrounding whitespace trimmed.
					myClipboard.setText(mCamera.did.trim());
					Toast.makeText(context, context.getResources().getString(R.string.str_copy_done), Toast.LENGTH_SHORT)
							.show();
				}
			});

			Button btnDialogOK = (Button) lDialog.findViewById(R.id.ok);
			btnDialogOK.setText(R.string.str_ok);
			btnDialogOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lDialog.dismiss();
				}
			});

			lDialog.show();
		}
	}

	/**
	 * Builds a size by size QR bitmap: each set module becomes BLACK and each clear one WHITE,
	 * written row by row into a pixel array at index y * w + x; for example with w 200, module (3,
	 * 2) lands at index 403.
	 */
	public static Bitmap createQRCode(String content, int size) throws WriterException {
		Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
		hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
		BitMatrix matrix;
		try {
			// The content's UTF-8 bytes are carried in an ISO-8859-1 string so each byte maps to
			// one character passed to the encoder, alongside the utf-8 character set hint.
			matrix = new MultiFormatWriter().encode(new String(content.getBytes("UTF-8"), "ISO-8859-1"),
					BarcodeFormat.QR_CODE, size, size);
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (matrix.get(x, y)) {
						pixels[y * w + x] = BLACK;
					} else {
						pixels[y * w + x] = WHITE;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only after UnsupportedEncodingException, in which case the caller gets null.
		return null;
	}
}
