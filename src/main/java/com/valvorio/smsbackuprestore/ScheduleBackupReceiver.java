package com.valvorio.smsbackuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleBackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent in) {
        // The keep policy arrives under "keepall" and the notification flag under "notification".
        new BackupScheduler(ctx).startBackup(in.getExtras().getString("keepall"), !in.getExtras().getBoolean("notification"));
    }
}
