/*
 * Builds an export parameter array from the extras of the scheduled alarm's intent and hands it to
 * the exporter that matches the chosen format. The destination name becomes a numeric code, and
 * the authentication type picks which server fields fill the array. A Dropbox destination appends
 * its three settings at the end.
 */
package com.valvorio.smsbackuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;

/**
 * Runs a scheduled export from the alarm's extras. Any exception shows the export-failed
 * notification, as the exporters do for their own failures.
 */
public class ScheduleExportReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		try
		{	
			Bundle bundle = intent.getExtras();
			String[] params = null;
			
			
			if (bundle != null) 

			{				
				
				String smsTo = bundle.getString("smsto");
				String smsWhere = bundle.getString("smswhere");				
				// A destination not matched below keeps code 0.
				String destinationCode = "0";

				//Set the destination code
				if(smsWhere.contentEquals("sdcard"))
				{
					destinationCode = "1";
				}

				if(smsWhere.contentEquals("gmail"))
				{
					destinationCode = "2";
				}
				
				if(smsWhere.contentEquals("dropbox"))
				{
					destinationCode = "3";
				}
				
				if(bundle.getString("server_authentication").contentEquals("plain"))
				{
					// The name is SMS_ plus the current time as MMddyyyy_kkmmss (kk is the hour 1
					// to 24) with the format as extension. Both auth branches fill ten slots in
					// one order: code, name, auth type, four server fields, folder, mark-as-read
					// flag, SD card path.
					String backupName = "SMS_"+DateFormat.format("MMddyyyy_kkmmss", System.currentTimeMillis()).toString() + "." + bundle.getString("smsto");				
					//Set PLAIN parameters					
					String plainSetParams[] = {destinationCode,backupName,"plain",bundle.getString("server_protocol"),bundle.getString("login_email"),bundle.getString("login_password"),bundle.getString("server_address"),bundle.getString("gmail_backups_folder"),bundle.getString("gmail_mark_as_read"),bundle.getString("sdcard_path")};
					params = plainSetParams;
	
				}

				if(bundle.getString("server_authentication").contentEquals("xoauth"))
				{
					String backupName = "SMS_"+DateFormat.format("MMddyyyy_kkmmss", System.currentTimeMillis()).toString() + "." + bundle.getString("smsto");				
					
					//Set XOauth parameters					
					String xoauthSetParams[] = {destinationCode,backupName,"xoauth",bundle.getString("username"),bundle.getString("oauth2_token"),"","",bundle.getString("gmail_backups_folder"),bundle.getString("gmail_mark_as_read"),bundle.getString("sdcard_path")};
					params = xoauthSetParams;
	
				}

				// Dropbox key, secret and folder go after the ten shared slots, at positions 10 to
				// 12.
				if(bundle.getString("smswhere").contentEquals("dropbox"))
				{
					params = AppUtils.appendToArray(params, bundle.getString("dropbox_key"));
					params = AppUtils.appendToArray(params, bundle.getString("dropbox_secret"));
					params = AppUtils.appendToArray(params, bundle.getString("dropboxdir"));
				}
				
				boolean showNotif = bundle.getBoolean("notification");
				
				// A format other than csv or txt starts no export; each exporter's second argument
				// is the inverse of the notification extra.
				if(smsTo.contentEquals("csv"))
				{
		    		new SmsExporter(ctx).startExport(params, !showNotif);

				}
				
				if(smsTo.contentEquals("txt"))
				{
		    		new SmsExporter2(ctx).startExport(params, !showNotif);

				}
			
			}
		}
		catch(Exception e){
			new NotificationHelper(ctx).showNotification(ctx.getString(R.string.sheduled_export_completed),
					ctx.getString(R.string.app_name), ctx.getString(R.string.failed, ctx.getString(R.string.expBtn)), 4);
		}

		
	}
}
