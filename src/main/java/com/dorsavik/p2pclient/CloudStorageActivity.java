package com.dorsavik.p2pclient;

import android.os.Bundle;

/**
 * The cloud storage page that MainActivity.onCloudStorage opens; no view of this version calls
 * that handler, so the page holds only its title.
 */
public class CloudStorageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_storage);
	}
}
