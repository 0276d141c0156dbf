/*
 * Turns each incoming push message into a system notification that reopens the app with that
 * message's data. The message's string map is copied into a Bundle and attached to a LoginActivity
 * intent. That intent is wrapped in a PendingIntent whose request code is a random id, and the
 * notification is posted under the same id. On Android O and later the channel is created before
 * posting, because a notification needs an existing channel there.
 */
package com.lanmefen.gtrack;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lanmefen.gtrack.classes.utils.LFTools;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages. Each one is shown as a notification whose tap opens LoginActivity with
 * the message's data as the "NOTIFICATION" bundle, so that BrowserActivity loads its "url".
 */
public class PushMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "push";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Bundle notification = new Bundle();
        // Keys and values are copied as they are. A message with no data gives an empty bundle,
        // and then the notification has no "message" text.
        for(Map.Entry<String, String> entry : message.getData().entrySet()) notification.putString(entry.getKey(), entry.getValue());

        Intent intent = new Intent(this, LoginActivity.class);
        // The intent is started from a service rather than from an activity, so it needs a new
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("NOTIFICATION", notification);
        // every notification keeps its own intent and data
        final int id = LFTools.Identity.random();
        // FLAG_UPDATE_CURRENT replaces the extras of any pending intent that already has this
        // request code, so a repeated random id would change that older notification's data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Recreating a channel that already exists does not reset it, so this runs on every
        // message.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // Reusing the id ties the notification to its own pending intent. Auto-cancel removes the
        // notification once it is tapped.
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notification.getString("message"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
