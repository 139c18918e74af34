/*
 * Broadcast receiver whose empty onReceive ignores every broadcast it gets.
 */
package com.valvorio.smsbackuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DummyReceiver1 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
