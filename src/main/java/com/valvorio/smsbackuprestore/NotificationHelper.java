/*
 * Posts a status notification that opens SmsBackupRestoreActivity when tapped, using the old
 * Notification constructor before Honeycomb and Notification.Builder from Honeycomb on. Any
 * failure is swallowed, so the caller gets no notification and no error.
 */
package com.valvorio.smsbackuprestore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class NotificationHelper {
	private Context context;
	public NotificationHelper(Context ctx){
		context = ctx;
	}	

	@SuppressWarnings({ "deprecation" })
	public void showNotification(CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, int id){
		try{
			long when =  System.currentTimeMillis();
			Intent notificationIntent = new Intent(context, SmsBackupRestoreActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// Request code 0 with FLAG_CANCEL_CURRENT cancels the intent from the previous call
			// and makes a new one, so only the newest notification's intent stays valid.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
				Notification notification = new Notification(R.drawable.ic_launcher, tickerText, when);		
				notification.icon = R.drawable.ic_launcher;		
				// setLatestEventInfo is looked up by reflection; if the runtime lacks it, the
				// exception ends the call before notify.
				Method method = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				method.invoke(notification, context, contentTitle, contentText, contentIntent);
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Both branches notify with the caller's id, so a new notification replaces only
				// the one shown with the same id.
				nm.notify(id, notification);
			}else{
				// Only this branch auto-cancels, so the notification goes away when tapped; the
				// pre-Honeycomb one stays.
				Notification.Builder builder = new Notification.Builder(context)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
			   	.setContentIntent(contentIntent);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
					builder.setPriority(Notification.PRIORITY_MAX);	
				}
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(id, builder.getNotification());
			}
		}catch(Exception e){}
	}	
}
