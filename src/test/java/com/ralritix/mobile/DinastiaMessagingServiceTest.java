/*
 * Tests DinastiaMessagingService under Robolectric. A new token is stored in the push preferences,
 * notification messages post into one replaced chat notification that opens MainActivity on the
 * chat, and data-only messages post nothing. message builds a RemoteMessage from a Bundle and adds
 * the gcm.n notification keys only when a title is given.
 */
package com.ralritix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DinastiaMessagingServiceTest {
  /**
   * Field initializers run for each test instance, so each test gets a fresh service and
   * notification manager.
   */
  DinastiaMessagingService service = Robolectric.setupService(DinastiaMessagingService.class);
  NotificationManager notifications = service.getSystemService(NotificationManager.class);

  static RemoteMessage message(String title, String body) {
    Bundle bundle = new Bundle();
    bundle.putString("from", "dinastia");
    if (title != null) {
      bundle.putString("gcm.n.e", "1");
      bundle.putString("gcm.n.title", title);
      bundle.putString("gcm.n.body", body);
    }
    return new RemoteMessage(bundle);
  }

  @Test public void tokenIsKept() {
    // Firebase finds the service through its manifest entry.
    assertEquals(DinastiaMessagingService.class.getName(), service.getPackageManager().queryIntentServices(
        new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName()), 0).get(0).serviceInfo.name);
    service.onNewToken("token-1");
    assertEquals("token-1", service.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null));
  }

  @Test public void newMessageReplacesTheLastAndOpensChat() {
    service.onMessageReceived(message("Ana", "Hola"));
    service.onMessageReceived(message("Luis", "¿Vienes?"));
    // Two messages leave one entry, because both post under the same tag and id.
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    Notification shown = shadowOf(notifications).getNotification("dinastia_chat", 1);
    assertEquals("dinastia_chat", shown.getChannelId());
    // The second message's title and text have replaced the first's.
    assertEquals("Luis", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("¿Vienes?", shown.extras.getString(Notification.EXTRA_TEXT));
    // The saved intent is what the pending intent fires on tap.
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertTrue(tap.getBooleanExtra("openChat", false));
  }

  @Test public void dataOnlyMessageShowsNothing() {
    service.onMessageReceived(message(null, null));
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }
}
