/*
 * Tests NativeUpdater's update flow through MainActivity's WebView. Before each test, the app's
 * own package is given the certificate 0a0b0c and the page asks for an update. The DownloadManager
 * request is then found by the id the updater stored in its native-updater preferences. finish
 * writes a zero-filled file at the updater's apk path, registers it as this package at a chosen
 * version with the same certificate, marks the download successful and asks for the status, whose
 * answer is read from the latest dialog.
 */
package com.ralritix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class NativeUpdaterTest {
  MainActivity activity;
  ShadowPackageManager packages;
  ShadowDownloadManager.ShadowRequest download;

  static SigningInfo signer(String certificate) {
    // The shadow lets the test set the signature list directly.
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(certificate)});
    return info;
  }

  // The app's page asks for a native action.
  void navigate(String action) {
    MainActivityTest.navigate(activity.web, "dinastia-native://" + action);
  }

  static String dialog() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  // The download finishes with a file of that size, read as this app at that version; the page
  // then asks for the status.
  void finish(int bytes, long version) throws Exception {
    File apk = activity.updater.apk();
    try (FileOutputStream output = new FileOutputStream(apk)) { output.write(new byte[bytes]); }
    PackageInfo downloaded = new PackageInfo();
    downloaded.packageName = activity.getPackageName();
    downloaded.setLongVersionCode(version);
    downloaded.signingInfo = signer("0a0b0c");
    packages.setPackageArchiveInfo(apk.getAbsolutePath(), downloaded);
    download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    navigate("status");
  }

  @Before public void updateStarted() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    packages = shadowOf(activity.getPackageManager());
    // Matches the certificate that finish gives the downloaded archive, so the signatures agree in
    // every test.
    packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signer("0a0b0c");
    navigate("update");
    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    // -1 is the default when no id was stored.
    long id = activity.getSharedPreferences("native-updater", Context.MODE_PRIVATE).getLong("id", -1);
    download = Shadow.extract(shadowOf(manager).getRequest(id));
  }

  @Test public void updateDownloadsWithProgress() {
    assertEquals(Uri.parse("https://studio.example/assets/apps/mobile-android.apk"), download.getUri());
    assertTrue(download.getRequestHeaders().contains(
        Pair.create("User-Agent", activity.web.getSettings().getUserAgentString())));
    download.setStatus(DownloadManager.STATUS_RUNNING);
    download.setTotalSize(20000000);
    download.setBytesSoFar(5000000);
    // 5000000 of 20000000 bytes is 25 percent; advancing the main looper by one second lets the
    // posted progress update run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("Descargando actualización… 25%", dialog());
  }

  @Test public void newerSameSignedUpdateInstalls() throws Exception {
    finish(4096, 4);
    assertEquals("Descarga lista. Pulsa Instalar actualización.", dialog());

    // Without install permission, install-update opens the unknown sources setting for this
    // package.
    packages.setCanRequestPackageInstalls(false);
    navigate("install-update");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + activity.getPackageName(), settings.getDataString());

    packages.setCanRequestPackageInstalls(true);
    navigate("install-update");
    // With permission it starts the installer on the file's content address, with read access
    // granted.
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("content://com.ralritix.midinastia.channel-files/updates/Dinastia-update.apk", installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test public void badOrSameVersionIsNotOffered() throws Exception {
    // A 10 byte file at version 4 fails, even though 4096 bytes at that version is offered.
    finish(10, 4);
    assertEquals("No se pudo completar la actualización. Pulsa Descargar para intentarlo otra vez.", dialog());
    // Version 3 is reported as already installed, while version 4 was offered as newer.
    finish(4096, 3);
    assertEquals("Tu aplicación ya tiene esta versión instalada.", dialog());
  }
}
