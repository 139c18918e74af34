/*
 * Logs the sender of each incoming Firebase Cloud Messaging message and, when present, its data
 * payload and notification body under one fixed tag; nothing else is done with the message.
 */
package com.valvorio.smsbackuprestore;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("MyFirebaseMsgService", "From: "
	          + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0)
        {
            Log.d("MyFirebaseMsgService",
		  "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null)
        {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " +
	          remoteMessage.getNotification().getBody());
        }
    }
}
