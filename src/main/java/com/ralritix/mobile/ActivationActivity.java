/*
 * Exchanges a code handed over by a verified calling app for a session cookie, stores that cookie
 * for the WebView, then reopens MainActivity on the chat. onCreate shows a status TextView, checks
 * the caller with validCaller, and runs connect on a background thread. connect sends the code as
 * a POST request, checks the response and the cookie, then passes control back to the UI thread.
 * onDestroy sets the destroyed flag, and each UI step checks it so that late callbacks do nothing.
 */
package com.ralritix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public class ActivationActivity extends Activity {
  boolean destroyed = false;

  private void connect(String code, TextView info) {
    HttpURLConnection http = null;
    try {
      http = (HttpURLConnection) new URL("https://chat.portal.example/activate").openConnection();
      // Redirects are not followed, so a 3xx response fails the 200 check below instead of sending
      // the code somewhere else.
      http.setInstanceFollowRedirects(false);
      http.setConnectTimeout(20000);
      http.setReadTimeout(30000);
      http.setRequestMethod("POST");
      http.setDoOutput(true);
      http.setRequestProperty("Origin", "https://chat.portal.example");
      http.setRequestProperty("Content-Type", "application/json");

      // The body is {"code": ...} in UTF-8, and its byte count fixes the streaming length, so the
      // two must come from the same array.
      byte[] bytes = new JSONObject().put("code", code).toString().getBytes("UTF-8");
      http.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = http.getOutputStream()) { output.write(bytes); }
      // An empty Exception is only a jump into the catch, which shows the retry message for every
      // failure.
      if (http.getResponseCode() != 200) throw new Exception();
      String cookie = http.getHeaderField("Set-Cookie");
      // Only accept a well-formed, secure, HttpOnly session cookie
      if (cookie == null || !cookie.matches("__Host-dp-chat=[a-f0-9]{48};.*") || !cookie.contains("Secure") || !cookie.contains("HttpOnly")) throw new Exception();

      // The cookie store and the TextView are only touched from the UI thread.
      runOnUiThread(() -> {
        if (destroyed) return;
        CookieManager.getInstance().setCookie("https://chat.portal.example", cookie, success -> {
          if (destroyed) return;
          if (!success) {
            info.setText("No se pudo conectar. Vuelve a DP Studio e inténtalo de nuevo.");
            return;
          }
          // flush writes the new cookie to persistent storage before MainActivity loads the chat.
          CookieManager.getInstance().flush();
          // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then gets the openChat
          // extra through onNewIntent.
          startActivity(new Intent(this, MainActivity.class).putExtra("openChat", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
          setResult(RESULT_OK);
          finish();
        });
      });
    } catch (Exception e) {
      runOnUiThread(() -> {
        if (!destroyed) info.setText("No se pudo conectar. Vuelve a DP Studio e inténtalo de nuevo con conexión.");
      });
    } finally {
      // This runs on every path, success or failure, so the connection is always released.
      if (http != null) http.disconnect();
    }
  }

  @Override public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // This same view is passed to connect, so background results update the text the user sees.
    TextView info = new TextView(this);
    info.setText("Conectando tu cuenta de DP Studio…");
    info.setTextSize(20);
    info.setPadding(24, 48, 24, 24);
    setContentView(info);
    // connect() does network I/O, so it runs off the main thread.
    if (validCaller()) new Thread(() -> connect(getIntent().getStringExtra("code"), info)).start();
    else info.setText("Abre DP Chat desde DP Studio para conectar tu cuenta.");
  }

  boolean validCaller() {
    // The constant is on the left, so a null calling package, as when the activity was not started
    // for a result, returns false.
    if (!"com.ralritix.estudioprueba".equals(getCallingPackage())) return false;
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getCallingPackage(), PackageManager.GET_SIGNING_CERTIFICATES);
      // Callers with zero signers or with several signers are rejected.
      if (info.signingInfo == null || info.signingInfo.getApkContentsSigners().length != 1) return false;
      // Compare the SHA-256 of the caller's single signing certificate
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(info.signingInfo.getApkContentsSigners()[0].toByteArray());
      StringBuilder digest = new StringBuilder();
      // Masking with 0xff makes each byte unsigned, so -1 becomes "ff" and the 32-byte digest
      // becomes 64 lowercase hex characters.
      for (byte part : hash) digest.append(String.format(Locale.ROOT, "%02x", part & 0xff));
      return "c8295ea706c00af319097c9da3f40505ef5b059164986a7ec188ea92407fd415".equals(digest.toString());
    } catch (Exception ignored) { return false; }
  }

  @Override protected void onDestroy() {
    // The flag is set before super.onDestroy so pending callbacks see it.
    destroyed = true;
    super.onDestroy();
  }
}
