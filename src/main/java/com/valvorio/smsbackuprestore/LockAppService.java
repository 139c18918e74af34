package com.valvorio.smsbackuprestore;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches the app in the foreground and, when a locked app comes to the front, opens LockActivity
 * for it. Started by LockAppList (screen_state, pNames) and woken by the LockScheduler alarms:
 * "changed" pauses the checks (state 7: stops the service), "e" or no command resumes them with the
 * locked packages (pNames, or the saved list when absent); screen_state true (screen off) pauses
 * them and forgets the app in front, so it is locked again.
 */
public class LockAppService extends Service {
	private static final long CHECK_INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<String> lockedPackages = new HashSet<String>();
	private String foregroundPackage;

	private final Runnable check = new Runnable() {
		public void run() {
			checkForeground();
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(check);
		String command = intent != null ? intent.getStringExtra("command") : null;
		if ("changed".equals(command)) {
			if (intent.getIntExtra("state", 0) == 7)
				stopSelf();
			return START_STICKY;
		}
		if (intent != null && intent.getBooleanExtra("screen_state", false)) {
			foregroundPackage = null;
			return START_STICKY;
		}
		String pNames = intent != null ? intent.getStringExtra("pNames") : null;
		if (pNames == null)
			pNames = LockActivity.getLockedPackages(this);
		lockedPackages.clear();
		for (String p : pNames.split(",")) {
			if (p.length() > 0)
				lockedPackages.add(p);
		}
		handler.post(check);
		return START_STICKY;
	}

	private void checkForeground() {
		String top = getForegroundPackage();
		// Our own screens (the password screen among them) do not count as leaving the locked app.
		if (top == null || top.equals(getPackageName()) || top.equals(foregroundPackage))
			return;
		foregroundPackage = top;
		if (lockedPackages.contains(top)) {
			Intent lock = new Intent(this, LockActivity.class);
			lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			lock.putExtra("pName", top);
			startActivity(lock);
		}
	}

	private String getForegroundPackage() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null)
			return null;
		return tasks.get(0).topActivity.getPackageName();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(check);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
