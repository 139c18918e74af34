/*
 * Alarm entry point: starts a BackupScheduler backup with the "keepall" extra and the inverse of
 * the "notification" extra.
 */
package com.valvorio.smsbackuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleBackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new BackupScheduler(context).startBackup(intent.getExtras().getString("keepall"), !intent.getExtras().getBoolean("notification"));
    }
}
