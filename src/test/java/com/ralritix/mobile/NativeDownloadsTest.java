/*
 * Tests NativeDownloads through MainActivity's WebView on a studio page that own() accepts. Each
 * save starts with a dinastia-native download navigation, which request answers with the file's
 * name, type and size. The helper then asks the page for slices, and the test answers each
 * evaluated script's callback in turn through answer. Saved bytes go to a stream registered with
 * Robolectric's content resolver, so the test can compare them and inspect the insert, update and
 * delete statements.
 */
package com.ralritix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NativeDownloadsTest {
  static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
  MainActivity activity;
  WebView web;
  ShadowWebView page;
  ShadowContentResolver resolver;

  @Before public void studioPage() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = activity.web;
    page = shadowOf(web);
    resolver = shadowOf(activity.getContentResolver());
    // The studio.example host is one that own() accepts, so the helper acts on this page.
    web.loadUrl("https://studio.example/editor");
  }

  // Answers the last script with what the page's script returns: a string arrives JSON-encoded.
  void answer(Object result) {
    // An object arrives quoted, so {"a":1} becomes "{\"a\":1}"; null arrives as the bare word
    // null, as from a script that returns nothing.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(result == null ? "null" : JSONObject.quote(result.toString()));
  }

  void request(String type, long size) throws Exception {
    MainActivityTest.navigate(web, "dinastia-native://download?id=" + ID);
    answer(new JSONObject().put("name", "DP-Studio-1.mp4").put("type", type).put("size", size));
  }

  @Test public void savesWholeFileInSlices() throws Exception {
    byte[] file = new byte[200000];
    // The repeating byte pattern makes a misplaced or dropped slice change the written bytes.
    for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 31);
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    // The stream is registered for the row with id 1, the uri the insert is expected to return.
    resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), sink);
    request("video/mp4", file.length);
    assertEquals("Movies/Mi Dinastía", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // Offsets step by CHUNK and the last slice is cut at the file's end, so all 200000 bytes are
    // sent.
    for (int offset = 0; offset < file.length; offset += NativeDownloads.CHUNK) {
      answer(null); // the FileReader has started
      answer(new JSONObject().put("offset", offset).put("data", Base64.encodeToString(
          Arrays.copyOfRange(file, offset, Math.min(file.length, offset + NativeDownloads.CHUNK)), Base64.NO_WRAP)));
    }
    assertArrayEquals(file, sink.toByteArray());
    // The first update sets IS_PENDING to 0, which publishes the finished entry.
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertTrue(page.getLastEvaluatedJavascript().contains("{\"ok\":true,\"location\":\"Galería → Mi Dinastía\"}"));
    assertTrue(resolver.getDeleteStatements().isEmpty());
  }

  @Test public void refusesUnlistedTypeAndEmptyFile() throws Exception {
    request("application/zip", 10);
    assertTrue(page.getLastEvaluatedJavascript().contains("No se pudo guardar en el teléfono"));
    // An allowed type with size 0 is refused as well, and neither case inserts a row.
    request("video/mp4", 0);
    assertTrue(page.getLastEvaluatedJavascript().contains("No se pudo guardar en el teléfono"));
    assertTrue(resolver.getInsertStatements().isEmpty());
  }

  @Test public void secondRequestWaitsItsTurn() throws Exception {
    request("image/png", 300000);
    // Kept because the second navigation below replaces the last evaluated callback.
    ValueCallback<String> reading = page.getLastEvaluatedJavascriptCallback();
    String other = "1f8fad5b-d9cb-469f-a165-70867728950e";
    MainActivityTest.navigate(web, "dinastia-native://download?id=" + other);
    assertTrue(page.getLastEvaluatedJavascript().contains("{id:\"" + other + "\"},{\"error\":\"Ya se está guardando"));
    // A slice of the wrong length ends the first one and deletes its partial entry.
    reading.onReceiveValue("null");
    // AAAA decodes to 3 bytes, which is not the requested slice length.
    answer(new JSONObject().put("offset", 0).put("data", "AAAA"));
    // The png save was inserted into images, so its row there is the one deleted.
    assertEquals(List.of(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)), resolver.getDeletedUris());
    assertTrue(page.getLastEvaluatedJavascript().contains("{id:\"" + ID + "\"},{\"error\":\"No se pudo guardar"));
  }

  @Test public void otherPagesGetNothing() {
    web.loadUrl("https://elsewhere.example/");
    MainActivityTest.navigate(web, "dinastia-native://download?id=" + ID);
    page.getDownloadListener().onDownloadStart("blob:https://studio.example/x", "", "", "video/mp4", 1);
    activity.downloads.install(web);
    // Neither the navigation, the download listener nor a direct install evaluated any script.
    assertNull(page.getLastEvaluatedJavascript());
  }
}
