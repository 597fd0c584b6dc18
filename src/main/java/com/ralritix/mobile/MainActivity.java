package com.ralritix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the portal in a WebView and hands the page's dinastia-native:// navigations and blob
 * downloads to NativeDownloads and NativeUpdater.
 */
public class MainActivity extends Activity {
  WebView web;
  NativeDownloads downloads;
  NativeUpdater updater;

  // True only for the live MainActivity's WebView while it shows an https page of the app's hosts.
  static boolean own(WebView view) {
    if (view == null || !(view.getContext() instanceof MainActivity)) return false;
    MainActivity activity = (MainActivity) view.getContext();
    String url = view.getUrl();
    // A second WebView built on this activity fails here because it is not the web field, so only
    // the displayed page qualifies.
    if (activity.web != view || activity.isDestroyed() || url == null) return false;
    Uri page = Uri.parse(url);
    String host = page.getHost();
    // The leading dot means a.APP_HOST matches, while a host that merely ends in the same letters
    // without a dot does not.
    return "https".equals(page.getScheme()) && host != null && (host.equals(BuildConfig.APP_HOST)
        || host.endsWith("." + BuildConfig.APP_HOST) || host.equals("studio.example"));
  }

  @Override public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    downloads = new NativeDownloads(this);
    updater = new NativeUpdater(this);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        downloads.install(view);
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Returning false lets the WebView load ordinary addresses itself; the true below cancels
        // the native navigation.
        if (!"dinastia-native".equals(url.getScheme())) return false;
        if ("download".equals(url.getHost())) downloads.start(view, url.getQueryParameter("id"));
        else updater.action(view, url.getHost());
        return true;
      }
    });
    web.setDownloadListener((url, agent, disposition, mimetype, length) -> downloads.legacy(web, url, mimetype));
    setContentView(web);
    open(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so that later getIntent calls see the newest intent.
    setIntent(intent);
    open(intent);
  }

  void open(Intent intent) {
    web.loadUrl(intent.getBooleanExtra("openChat", false) ? "https://chat.portal.example" : BuildConfig.HOME_URL);
  }

  @Override protected void onResume() {
    super.onResume();
    updater.resume();
  }

  @Override protected void onPause() {
    updater.pause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    downloads.close();
    updater.close();
    super.onDestroy();
  }
}
