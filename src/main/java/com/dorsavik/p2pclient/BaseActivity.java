/*
 * Base for the app's screens: hides the title bar, makes the status bar translucent on KitKat and
 * later, keeps the activity in m_context and offers toast helpers.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;


public class BaseActivity extends Activity {

	// 上下文
	public Context m_context = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		}

		m_context = this;
	}

	public void showToast(String str) {
		Toast.makeText(BaseActivity.this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The resource-id form shows a long toast, unlike the string form's short one.
	 */
	public void showToast(int id) {
		String sText = this.getResources().getString(id);
		Toast.makeText(BaseActivity.this, sText, Toast.LENGTH_LONG).show();
	}
}
