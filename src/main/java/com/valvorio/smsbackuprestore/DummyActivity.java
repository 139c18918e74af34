/*
 * Activity that adds nothing to the base creation: no layout and no behaviour.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
