/*
 * Tests ActivationActivity under Robolectric: its refusal of unexpected callers, and what its
 * private connect method does with a local server's answer. A static URL handler factory sends
 * https requests for the chat host to a local HTTP port held in the shared static field. connect()
 * fills in that port from the stub process before invoking the method by reflection. start builds
 * the activity with the code extra and a chosen calling package, and info reads the message view
 * as the first child of the content frame.
 */
package com.ralritix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
  static int port;

  // The chat's https address reaches the stand-in (stubs/chat_server.py) on this machine.
  static {
    // Java accepts this factory only once per JVM, so it lives in a static block; returning null
    // for other protocols keeps their default handlers.
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL url) throws IOException {
        if (!"chat.portal.example".equals(url.getHost())) throw new IOException("not served here");
        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
      }
    });
  }

  static ActivityController<ActivationActivity> start(String caller) {
    ActivityController<ActivationActivity> controller = Robolectric.buildActivity(ActivationActivity.class,
        new Intent().putExtra("code", "abc123"));
    // Set before setup() so the calling package is already in place when the lifecycle runs.
    shadowOf(controller.get()).setCallingPackage(caller);
    return controller.setup();
  }

  static TextView info(Activity activity) {
    return (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void callerCheckRefusesOthers() {
    // DP Studio signed by another certificate.
    PackageInfo studio = new PackageInfo();
    studio.packageName = "com.ralritix.estudioprueba";
    studio.signingInfo = NativeUpdaterTest.signer("0102");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(studio);
    // An unknown package and the studio package with a different signature must both get the same
    // refusal text.
    for (String caller : new String[] {"com.example.other", "com.ralritix.estudioprueba"}) {
      ActivationActivity activity = start(caller).get();
      assertEquals("Abre DP Chat desde DP Studio para conectar tu cuenta.", info(activity).getText().toString());
    }
  }

  // Behind the caller check: what connect() does with the stand-in's answer.
  static ActivationActivity connect(String code) throws Exception {
    Process server = new ProcessBuilder("python3", "stubs/chat_server.py", "0").start();
    try {
      // Blocks until the stub prints its first line, which is parsed as the port it listens on.
      port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
      ActivationActivity activity = start(null).get();
      Method connect = ActivationActivity.class.getDeclaredMethod("connect", String.class, TextView.class);
      connect.setAccessible(true);
      // The shown message view is passed as the TextView that connect writes into.
      connect.invoke(activity, code, info(activity));
      return activity;
    } finally {
      // Runs even when the reflective call throws, so no stub process outlives the test.
      server.destroy();
    }
  }

  @Test public void codeActivatesChat() throws Exception {
    ActivationActivity activity = connect("abc123");
    // The cookie is expected to hold exactly 48 lowercase hex characters.
    assertTrue(CookieManager.getInstance().getCookie("https://chat.portal.example").matches("__Host-dp-chat=[a-f0-9]{48}"));
    Intent chat = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
    assertTrue(chat.getBooleanExtra("openChat", false));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test public void refusedCodeShowsError() throws Exception {
    ActivationActivity activity = connect("");
    assertEquals("No se pudo conectar. Vuelve a DP Studio e inténtalo de nuevo con conexión.", info(activity).getText().toString());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
