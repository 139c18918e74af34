/*
 * Registers and cancels repeating wake-up alarms that broadcast to ScheduleBackupReceiver or
 * ScheduleExportReceiver. scheduleBackup and scheduleExport each build an Intent for their
 * receiver and load it with the options that receiver reads as extras. They wrap it in a
 * PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, then set an RTC_WAKEUP repeating
 * alarm that first fires one interval from now. Scheduling the same receiver again matches the
 * existing PendingIntent and replaces its extras. cancelAlarm rebuilds an equal PendingIntent to
 * remove the alarm.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {
	
	/**
	 * Source of system services, preferences and intent targets for every method; either
	 * constructor sets it.
	 */
	private Context context;
	
	protected AlarmScheduler (Activity activity){
		context = activity;
	}
	protected AlarmScheduler (Context context){
		this.context = context;
	}
	
	
	//for backup schedule
	protected void scheduleBackup (long interval, String keepVal,boolean sendNotification){
		//backup at this time
		long firstTime = System.currentTimeMillis();
		// The first run is one interval away, not immediate: an interval of 86400000 ms fires 24
		// hours after scheduling and every 24 hours after that.
		firstTime += interval;
		AlarmManager alarmManager = 
				(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		//receiver to perform backup
		Intent serviceIntent = new Intent(context, ScheduleBackupReceiver.class);
		// The receiver gets the keep option as the string passed in, along with the notification
		// flag.
		serviceIntent.putExtra("keepall", keepVal);
		serviceIntent.putExtra("notification", sendNotification);
		// create receiver intent
		PendingIntent receiverIntent = PendingIntent.getBroadcast(context, 0, serviceIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
		
		//set alarm
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
	   			firstTime, interval, receiverIntent );
	}
	
	//for export schedule
	protected void scheduleExport (long interval, String exportVal, String exportOption, boolean sendNotification){
		
		// Instance wrapper used for the getPrefString reads below; the other preferences come from
		// static AppUtils calls.
		AppUtils settings = new AppUtils(context);
		
		// export at this time
		long firstTime = System.currentTimeMillis();
		firstTime += interval;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				
		// receiver to perform export
		Intent serviceIntent = new Intent(context, ScheduleExportReceiver.class);
		
		
		//store export params from settings
		String sdcardDir = AppUtils.getExportDir(context);
		String authType = settings.getPrefString("server_authentication", "xoauth");
		String mailFolder = settings.getPrefString("gmail_root_folder", context.getString(R.string.root_folder));
		String mailPath;
		String textf = "";
		// At most one of textf and csvf becomes non-empty because exportVal is compared with two
		// different literals.
		if (exportVal.contentEquals("txt"))textf=settings.getPrefString("gmail_txt_backups",context.getString(R.string.text_folder));
		String csvf = "";
		if (exportVal.contentEquals("csv"))csvf = settings.getPrefString("gmail_csv_backups", context.getString(R.string.csv_folder));
		// With exportVal "csv" this gives the root folder, "/", then the CSV folder; any other
		// value than "txt" or "csv" leaves only the root folder followed by "/".
		mailPath = mailFolder + "/" + (csvf + textf);


        boolean markasread = AppUtils.getBooleanPref(context, "gmail_mark_as_read", false);
        // The mark-as-read flag travels as the string "true" or "false", not as a boolean extra.
        String markasreadstr = String.valueOf(markasread);
		//put stored OAuth2 credentials
		if (authType.contentEquals("xoauth"))
		{
			// put OAuth2 details
			serviceIntent.putExtra("server_authentication",
					"xoauth");
			// The OAuth2 user and token come from the "credentials" named preferences and default
			// to null when not stored.
			serviceIntent.putExtra("username", AppUtils
					.getNamedStringPref(context, "credentials",
							"oauth2_user", null));
			serviceIntent.putExtra("oauth2_token",
					AppUtils.getNamedStringPref(context,
							"credentials", "oauth2_token", null));
		}


		// An authType other than "xoauth" or "plain" adds no authentication extras at all.
		if (authType.contentEquals("plain")){
            serviceIntent.putExtra("server_authentication", "plain");
            serviceIntent.putExtra("server_protocol",
                    AppUtils.getStringPref(context, "server_protocol", "+ssl+"));
            serviceIntent.putExtra("login_email",
                    AppUtils.getStringPref(context, "login_email", "myemail@gmail.com"));
            serviceIntent.putExtra("login_password",
                    AppUtils.getStringPref(context, "login_password", "myPass"));
            serviceIntent.putExtra("server_address",
                    AppUtils.getStringPref(context, "server_address", "imap.gmail.com:993"));
            }


		
		// These extras are added for every export, whatever the authentication type.
		serviceIntent.putExtra("smsto",exportVal);
		serviceIntent.putExtra("smswhere", exportOption);
		serviceIntent.putExtra("notification", sendNotification);
		serviceIntent.putExtra("gmail_backups_folder",mailPath);
        serviceIntent.putExtra("gmail_mark_as_read", markasreadstr);
		serviceIntent.putExtra("sdcard_path", sdcardDir);
		// Dropbox key, secret and folder are attached only when the export target is "dropbox".
		if (exportOption.contentEquals("dropbox")) {
			serviceIntent.putExtra("dropbox_key",
					AppUtils.getNamedPref(context, "dropboxcred", "dropbox_key"));
			serviceIntent.putExtra("dropbox_secret",
					AppUtils.getNamedPref(context, "dropboxcred",
							"dropbox_secret"));
			serviceIntent.putExtra("dropboxdir",
					AppUtils.getStringPref(context, "dropboxdir", ""));

		}
		// create receiver intent
		PendingIntent receiverIntent = PendingIntent.getBroadcast(context, 0,
				serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// set alarm
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, interval,
				receiverIntent);
	}
	
	
	
	//cancel schedule (0: backup, 3: export)
	protected void cancelAlarm(int task){
		Intent serviceIntent = null;
		
		// intent to Alarm receiver
		if (task == 0) serviceIntent = new Intent(context, ScheduleBackupReceiver.class);
		if (task == 3) serviceIntent = new Intent(context, ScheduleExportReceiver.class);
		// PendingIntent matching ignores extras, so the same receiver class and request code 0
		// find the alarm set by the schedule methods.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// cancel
		manager.cancel(alarmIntent);

	}

}
