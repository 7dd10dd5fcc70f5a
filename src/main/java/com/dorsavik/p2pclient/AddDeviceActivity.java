package com.dorsavik.p2pclient;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import object.p2pipcam.dialog.LuDialog;

/**
 * Adds a camera by its name, id, user and password, filled in from the extras the screen is opened
 * with (camera_name, cameraid, camera_user, camera_pwd; the user and password default to the
 * factory login the other ways of adding use). OK adds it through BridgeService and returns 201
 * with the id under "cameraid", as AddDeviceSelectionActivity does for a searched camera.
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton back;
	private Button add_device_ok;
	private EditText camera_name_et, camera_id_et, camera_user_et, camera_pwd_et;

	private BridgeService mBridgeService = BridgeService.mSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device);
		back = (ImageButton) findViewById(R.id.back);
		add_device_ok = (Button) findViewById(R.id.add_device_ok);
		camera_name_et = (EditText) findViewById(R.id.camera_name_et);
		camera_id_et = (EditText) findViewById(R.id.camera_id_et);
		camera_user_et = (EditText) findViewById(R.id.camera_user_et);
		camera_pwd_et = (EditText) findViewById(R.id.camera_pwd_et);

		Intent intent = getIntent();
		camera_name_et.setText(intent.getStringExtra("camera_name"));
		camera_id_et.setText(intent.getStringExtra("cameraid"));
		camera_user_et.setText(intent.hasExtra("camera_user") ? intent.getStringExtra("camera_user") : "admin");
		camera_pwd_et.setText(intent.hasExtra("camera_pwd") ? intent.getStringExtra("camera_pwd") : "admin");

		back.setOnClickListener(this);
		add_device_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.add_device_ok:
				addCamera();
				break;
			default:
				break;
		}
	}

	private void addCamera() {
		final String strDID = camera_id_et.getText().toString().trim();
		if (strDID.length() == 0) {
			showToast(R.string.input_camera_id);
			return;
		}
		if (mBridgeService.getCamera(strDID) != null) {
			showToast(R.string.device_exist);
			return;
		}
		String name = camera_name_et.getText().toString().trim();
		final String strName = name.length() > 0 ? name : strDID;
		final String strUser = camera_user_et.getText().toString();
		final String strPwd = camera_pwd_et.getText().toString();
		new AsyncTask<Void, Void, Integer>() {
			boolean bShowLoading = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// adding to the account goes to the server: show the loading dialog then
				if (mBridgeService.getUserStatus()) {
					bShowLoading = true;
					LuDialog.getInstance().showLoading(m_context, null);
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return mBridgeService.addCamera(strName, strDID, strUser, strPwd);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (bShowLoading) {
					LuDialog.getInstance().close();
				}
				if (result == 200) {
					Toast.makeText(AddDeviceActivity.this, R.string.add_camera_succeed, Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.putExtra("cameraid", strDID);
					setResult(201, intent);
					finish();
				} else {
					Toast.makeText(AddDeviceActivity.this, R.string.add_camera_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
