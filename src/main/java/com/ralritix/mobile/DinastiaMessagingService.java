/*
 * Handles Firebase Cloud Messaging events: it saves each new registration token in the "push"
 * preferences and shows incoming notification messages as high-importance system notifications
 * that open the chat. The channel method is static so it can be called with any Context.
 * onMessageReceived creates the channel again before each post. Creating a channel that already
 * exists leaves its sound and vibration settings as they are.
 */
package com.ralritix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class DinastiaMessagingService extends FirebaseMessagingService {
  static void channel(Context context) {
    NotificationChannel channel = new NotificationChannel("dinastia_chat", "Mensajes de Chat Dinastía", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Avisos de mensajes del equipo");
    channel.setShowBadge(true);
    channel.enableVibration(true);
    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override public void onNewToken(String token) {
    // apply writes in the background, and each new token replaces the one stored before.
    getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply();
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    channel(this);
    RemoteMessage.Notification notification = message.getNotification();
    // Messages that carry only data and no notification part are ignored.
    if (notification == null) return;
    // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras.
    // FLAG_IMMUTABLE stops others from changing it.
    PendingIntent intent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class).putExtra("openChat", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // When the message gives no count, the badge number shows 1.
    Notification built = new Notification.Builder(this, "dinastia_chat").setSmallIcon(android.R.drawable.ic_dialog_email).setColor(Color.rgb(85, 1, 11)).setContentTitle(notification.getTitle()).setContentText(notification.getBody()).setContentIntent(intent).setAutoCancel(true).setNumber(notification.getNotificationCount() == null ? 1 : notification.getNotificationCount()).build();
    // The fixed tag and id mean each message replaces the previous notification instead of adding
    // another.
    getSystemService(NotificationManager.class).notify("dinastia_chat", 1, built);
  }
}
