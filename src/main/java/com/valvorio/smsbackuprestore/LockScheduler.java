package com.valvorio.smsbackuprestore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Arms the alarms that wake LockAppService. Id 1 is the one-shot command alarm (a later command
 * replaces a pending one), id 2 the repeating alarm that restarts the service.
 */
public class LockScheduler {
	private final Context context;

	public LockScheduler(Context context) {
		this.context = context;
	}

	private AlarmManager alarms() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public void startRepeating(long intervalMillis) {
		PendingIntent pi = PendingIntent.getService(context, 2, new Intent(context, LockAppService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarms().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, pi);
	}

	/** In delayMillis, sends the service the command ("changed" or "e") with its state and the locked packages. */
	public void schedule(long delayMillis, String command, int state, String pNames) {
		Intent intent = new Intent(context, LockAppService.class);
		intent.putExtra("command", command);
		intent.putExtra("state", state);
		intent.putExtra("pNames", pNames);
		PendingIntent pi = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long at = SystemClock.elapsedRealtime() + delayMillis;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarms().setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
		else
			alarms().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
	}

	public void cancel(int id) {
		PendingIntent pi = PendingIntent.getService(context, id, new Intent(context, LockAppService.class), PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			alarms().cancel(pi);
			pi.cancel();
		}
	}
}
