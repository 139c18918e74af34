/*
 * Restores the scheduled backup and export alarms from saved preferences when this receiver gets a
 * broadcast. Each alarm's interval is the count preference times the unit's length in
 * milliseconds. If the unit gives 3,600,000 ms and the count is 2, the interval is 7,200,000 ms.
 */
package com.valvorio.smsbackuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBackupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils au = new AppUtils(context);
		if (au.isScheduleEnabled()) {
			// Uses only au.getLongPreference and getIntervalMillis. The product is passed to
			// scheduleBackup together with the keep-old-backups mode and the notification flag.
			long interval = au.getLongPreference("repeatnumber") * au.getIntervalMillis("repeatamount");
			AlarmScheduler as = new AlarmScheduler(context);
			as.scheduleBackup(interval, AppUtils.getStringPref(context, "keepoldbackups", "keepAll"), AppUtils.getBooleanPref(context, "checkbox_backup_notif", true));
		}
		
		// The export schedule is checked separately from the backup schedule, so either alarm can
		// be restored without the other.
		if (AppUtils.getBooleanPref(context, "enable_schedule_export", false)) {
			long intervalExport = au.getLongPreference("repeatnumber_export") * au.getIntervalMillis("repeatamount_export");
			AlarmScheduler as = new AlarmScheduler(context);
			as.scheduleExport(intervalExport, AppUtils.getStringPref(context, "export_sms_to", "txt"),
					AppUtils.getStringPref(context, "export_sms_where", "sdcard"), AppUtils.getBooleanPref(context, "checkbox_backup_notif_export", true));
		}
	}
}
