/*
 * Tests MainActivity's start, its page check and its routing. navigate stands in for the page's
 * own script by calling the WebView client's shouldOverrideUrlLoading directly with a hand-made
 * main-frame GET request. The test walks through a first launch to the home URL, a blob download
 * turned into a page script, and a page load that injects the native-download flag. It then checks
 * a new intent that reloads the chat in the same activity and a fresh launch straight into the
 * chat.
 */
package com.ralritix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  // The page navigates to an address, as its script does.
  static void navigate(WebView web, String url) {
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  @Test public void startShowsHomeOrChat() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    ShadowWebView page = shadowOf(activity.web);
    assertEquals(BuildConfig.HOME_URL, page.getLastLoadedUrl());
    assertTrue(MainActivity.own(activity.web));
    // A WebView on the same activity that is not its web field is refused.
    assertFalse(MainActivity.own(new WebView(activity)));
    // A studio blob download becomes a save.
    page.getDownloadListener().onDownloadStart("blob:https://studio.example/1", "", "", "video/webm", 0);
    // The injected script ends by navigating to the dinastia-native download address with the
    // blob's id, and carries .webm for the video/webm type.
    assertTrue(page.getLastEvaluatedJavascript().contains("'.webm'};location.href='dinastia-native://download?id='+id"));

    // Already running: the chat opens in the same activity, and the loaded page learns that native
    // saving is there.
    page.performSuccessfulPageLoadClientCallbacks();
    controller.newIntent(new Intent(activity, MainActivity.class).putExtra("openChat", true));
    assertEquals("https://chat.portal.example", page.getLastLoadedUrl());
    // The flag script appears only after the main looper runs its pending tasks.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(page.getLastEvaluatedJavascript().startsWith("window.__dinastiaNativeDownload={supported:true};"));
    MainActivity chat = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra("openChat", true)).setup().get();
    assertEquals("https://chat.portal.example", shadowOf(chat.web).getLastLoadedUrl());
  }
}
