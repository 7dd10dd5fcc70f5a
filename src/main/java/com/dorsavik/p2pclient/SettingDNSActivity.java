/*
 * Activity that only calls the superclass onCreate and sets no layout.
 */
package com.dorsavik.p2pclient;

import android.app.Activity;
import android.os.Bundle;

public class SettingDNSActivity extends Activity {
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
    }
}
