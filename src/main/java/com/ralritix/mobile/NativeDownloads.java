/*
 * Saves a Blob held by the owned WebView page into shared device storage through MediaStore, one
 * file at a time. `install` tells the page that native saving is available. `legacy` stashes a
 * fetched blob under a random id and navigates to a custom-scheme URL carrying that id. `start`
 * checks the id against the stash and reads its metadata, then creates a pending MediaStore entry.
 * `read` and `poll` then take turns copying base64 slices into that entry, and `send` reports
 * progress and the outcome to the page. The fields `active`, `id`, `offset`, `size`,
 * `destination`, `output` and `view` hold the state of the single save in progress, and `fail`
 * rolls it back.
 */
package com.ralritix.mobile;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeDownloads {
    // Bytes copied from the page's blob per round trip.
    static final int CHUNK = 192 * 1024;
    final Activity activity;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment `start` accepts an id until the save succeeds or `fail` runs; it blocks
     * a second save and turns `fail` and `poll` into no-ops when idle.
     */
    boolean active;
    String id = "";
    String name = "";
    String location = "";
    long size;
    /**
     * Count of bytes already written, which is also where the next slice begins.
     */
    long offset;
    /**
     * The pending MediaStore row and its open stream; both are set to null once the save finishes
     * or is rolled back, so `fail` does not touch a finished file.
     */
    Uri destination;
    OutputStream output;
    WebView view;

    NativeDownloads(Activity activity) {
        this.activity = activity;
    }

    static String quote(String value) {
        return JSONObject.quote(value);
    }

    static boolean own(WebView view) {
        return MainActivity.own(view);
    }

    /**
     * Sets a global flag and fires an event so the page can detect the native save path.
     */
    void install(WebView view) {
        if (!own(view)) return;
        view.evaluateJavascript(
                "window.__dinastiaNativeDownload={supported:true};"
                        + "window.dispatchEvent(new Event('dinastia-native-version'));",
                null
        );
    }

    /**
     * Only blob URLs under one fixed origin prefix are handled. The order of the MIME checks
     * matters: null gives bin, "image/svg+xml" falls through to png, and an unlisted type such as
     * "application/pdf" ends as mp4.
     */
    void legacy(WebView view, String url, String mime) {
        if (!own(view) || !url.startsWith("blob:https://studio.example/")) return;
        String extension = mime == null ? "bin"
                : mime.contains("webm") ? "webm"
                : mime.equals("video/quicktime") ? "mov"
                : mime.equals("image/jpeg") ? "jpg"
                : mime.equals("image/gif") ? "gif"
                : mime.equals("image/webp") ? "webp"
                : mime.startsWith("image/") ? "png"
                : mime.contains("wav") ? "wav"
                : mime.equals("audio/mpeg") ? "mp3"
                : mime.equals("audio/ogg") ? "ogg"
                : mime.startsWith("audio/") ? "m4a" : "mp4";
        // The script fetches the blob, stores it with a random UUID and a timestamped name, and
        // navigates to a custom-scheme URL carrying that id; a failed fetch only shows an alert.
        view.evaluateJavascript(
                "(async()=>{try{const blob=await(await fetch(" + quote(url) + ")).blob();"
                        + "const id=crypto.randomUUID();"
                        + "window.__dinastiaDownload={id,blob,name:'DP-Studio-'+Date.now()+'." + extension + "'};"
                        + "location.href='dinastia-native://download?id='+id}catch(e){"
                        + "alert('No se pudo abrir el archivo. Conserva el proyecto y vuelve a intentarlo.')}})()",
                null
        );
    }

    void start(WebView view, String requested) {
        // Accepts exactly 36 hex digits or hyphens, the shape of crypto.randomUUID output; any
        // other value is ignored without sending an event.
        if (!own(view) || requested == null || !requested.matches("[a-fA-F0-9-]{36}")) return;
        // A concurrent request gets an error event under its own id, and the running save is left
        // untouched.
        if (active) {
            send(view, requested, "{\"error\":\"Ya se está guardando un archivo. Espera a que termine.\"}");
            return;
        }
        active = true;
        this.view = view;
        id = requested;
        offset = 0;
        view.evaluateJavascript(
                "(()=>{const d=window.__dinastiaDownload;"
                        + "if(!d||d.id!==" + quote(id) + "||!(d.blob instanceof Blob))return null;"
                        + "return JSON.stringify({name:d.name,type:d.blob.type,size:d.blob.size})})()",
                result -> {
                    try {
                        // The callback receives the script result JSON-encoded, so a stringified
                        // object arrives as a JSON string literal and has to be parsed twice; a
                        // null result parses to a non-String and ends in `fail`.
                        Object parsed = new JSONTokener(result).nextValue();
                        if (!(parsed instanceof String)) throw new Exception();
                        JSONObject info = new JSONObject((String) parsed);
                        size = info.getLong("size");
                        String mime = info.getString("type");
                        // Sizes from 1 byte up to 500 MiB (524288000 bytes) and only listed MIME
                        // types pass; any audio subtype is allowed.
                        if (size <= 0 || size > 500L * 1024L * 1024L
                                || !(mime.equals("video/mp4") || mime.equals("video/webm")
                                || mime.equals("video/quicktime") || mime.equals("image/png")
                                || mime.equals("image/jpeg") || mime.equals("image/webp")
                                || mime.equals("image/gif") || mime.startsWith("audio/"))) {
                            throw new Exception();
                        }
                        // Backslashes, slashes and control characters become underscores. Long
                        // names keep their last 180 characters so the extension survives, and a
                        // blank result is rejected.
                        name = info.getString("name").replaceAll("[\\\\/\\p{Cntrl}]", "_");
                        if (name.length() > 180) name = name.substring(name.length() - 180);
                        if (name.trim().isEmpty()) throw new Exception();
                        boolean video = mime.startsWith("video/");
                        location = (video ? "Galería → " : "Archivos → ") + "Mi Dinastía";
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                        // The folder (Movies, Pictures or Download) matches the collection chosen
                        // below, so the row's path and its collection agree.
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                                (video ? Environment.DIRECTORY_MOVIES :
                                        mime.startsWith("image/") ? Environment.DIRECTORY_PICTURES
                                                : Environment.DIRECTORY_DOWNLOADS) + "/Mi Dinastía");
                        // The entry stays pending, which hides it from other apps, until `poll`
                        // clears the flag after the last slice.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                : mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        destination = activity.getContentResolver().insert(collection, values);
                        if (destination == null) throw new Exception();
                        output = activity.getContentResolver().openOutputStream(destination, "w");
                        if (output == null) throw new Exception();
                        // Begins the copy loop. Any exception above goes to `fail`, which deletes
                        // the row if it was already inserted.
                        read();
                    } catch (Exception error) {
                        fail();
                    }
                }
        );
    }

    // Asks the page to read the next slice of the blob as base64, then polls for it.
    void read() {
        if (!active || !own(view)) {
            fail();
            return;
        }
        // `start` is captured for `poll`, and `end` is clamped to `size`: with size 500000 and
        // offset 393216, the last slice is 393216..500000.
        long start = offset;
        long end = Math.min(size, offset + CHUNK);
        view.evaluateJavascript(
                "(()=>{const d=window.__dinastiaDownload;if(!d||d.id!==" + quote(id) + ")return;"
                        + "d.chunk=null;const f=new FileReader();"
                        + "f.onload=()=>{d.chunk={offset:" + offset + ",data:f.result.split(',')[1]}};"
                        + "f.onerror=()=>{d.chunk={error:true}};"
                        + "f.readAsDataURL(d.blob.slice(" + offset + "," + end + "))})()",
                result -> poll(start, 0)
        );
    }

    // Waits for the slice starting at pageOffset, giving up after 300 tries.
    void poll(long pageOffset, int tries) {
        // A save that has already ended stops polling silently, because `fail` has already
        // reported it.
        if (!active) return;
        // With a 16 ms delay between tries, one slice gets at least about 4.8 seconds before the
        // save fails.
        if (tries > 300 || !own(view)) {
            fail();
            return;
        }
        view.evaluateJavascript(
                "(()=>{const d=window.__dinastiaDownload;"
                        + "return d&&d.id===" + quote(id) + "&&d.chunk?JSON.stringify(d.chunk):null})()",
                result -> {
                    try {
                        Object parsed = new JSONTokener(result).nextValue();
                        // A null result means the FileReader has not finished, so the same slice
                        // is polled again later.
                        if (!(parsed instanceof String)) {
                            handler.postDelayed(() -> poll(pageOffset, tries + 1), 16);
                            return;
                        }
                        JSONObject chunk = new JSONObject((String) parsed);
                        if (chunk.optBoolean("error") || chunk.getLong("offset") != pageOffset) throw new Exception();
                        byte[] bytes = Base64.decode(chunk.getString("data"), Base64.NO_WRAP);
                        // Every slice except the last must be exactly CHUNK bytes; anything
                        // shorter or longer aborts the save.
                        if (bytes.length != Math.min(CHUNK, size - offset)) throw new Exception();
                        output.write(bytes);
                        offset += bytes.length;
                        // The percentage is rounded down, so 393216 of 500000 bytes reports 78.
                        send(view, id, "{\"percent\":" + (offset * 100 / size) + "}");
                        if (offset < size) {
                            // The next slice is started from this callback, so the loop advances
                            // through async round trips rather than a deepening call stack.
                            read();
                            return;
                        }
                        // The stream is closed before the pending flag is cleared, and the update
                        // must change exactly one row.
                        output.close();
                        output = null;
                        ContentValues ready = new ContentValues();
                        ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        if (activity.getContentResolver().update(destination, ready, null, null) != 1) {
                            throw new Exception();
                        }
                        // Clearing `destination` before `active` keeps any later `fail` from
                        // deleting the finished file.
                        destination = null;
                        active = false;
                        send(view, id, "{\"ok\":true,\"location\":" + quote(location) + "}");
                        Toast.makeText(activity, "Guardado en " + location + " · " + name,
                                Toast.LENGTH_LONG).show();
                    } catch (Exception error) {
                        fail();
                    }
                }
        );
    }

    /**
     * Rolls back the current save: closes the stream and deletes the partial row, each step in its
     * own try so one failure does not skip the other, then notifies the page and the user.
     */
    void fail() {
        if (!active) return;
        try {
            if (output != null) output.close();
        } catch (Exception ignored) {
        }
        output = null;
        try {
            if (destination != null) activity.getContentResolver().delete(destination, null, null);
        } catch (Exception ignored) {
        }
        destination = null;
        active = false;
        if (view != null) {
            send(view, id, "{\"error\":\"No se pudo guardar en el teléfono. Comprueba el espacio disponible y vuelve a intentarlo.\"}");
        }
        Toast.makeText(activity, "No se pudo guardar. El proyecto se conserva.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * `payload` must be the text of a JSON object; it is merged onto {id} so the page can match
     * each event to its request.
     */
    void send(WebView view, String requested, String payload) {
        if (!own(view)) return;
        view.evaluateJavascript(
                "(()=>{const detail=Object.assign({id:" + quote(requested) + "}," + payload + ");"
                        + "window.dispatchEvent(new CustomEvent('dinastia-download',{detail}))})()",
                null
        );
    }

    /**
     * Closing aborts any save in progress and removes its partial file.
     */
    void close() {
        fail();
    }
}
