/*
 * Updates the app by downloading a new APK with the system DownloadManager into app-specific
 * external storage and handing it to the package installer. The download id is kept in
 * SharedPreferences, so `status` can find it again later; while not paused, `status` polls it
 * every second through the shared `poll` runnable. Progress and results appear in one reusable
 * AlertDialog built by `emit`. Before installing, `verify` checks the package name, the version
 * and the single signing certificate against the installed app. `resume` and `pause` start and
 * stop polling, and `resume` retries the install after the user returns from the unknown-sources
 * settings screen.
 */
package com.ralritix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;

final class NativeUpdater {
    final Activity activity;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One dialog is reused; it is set to null on dismiss, so the next `emit` builds a fresh one.
     */
    AlertDialog dialog;
    WebView view;
    boolean paused;
    boolean awaitingPermission;
    String lastState = "";
    /**
     * A single Runnable instance lets `removeCallbacks` cancel exactly the pending poll.
     */
    final Runnable poll = this::status;

    NativeUpdater(Activity activity) {
        this.activity = activity;
    }

    boolean own(WebView target) {
        return MainActivity.own(target);
    }

    /**
     * Must name the same directory and relative path that `download` gives DownloadManager, since
     * `verify` and `install` read the file here.
     */
    File apk() {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "updates/Dinastia-update.apk");
    }

    DownloadManager manager() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("native-updater", Context.MODE_PRIVATE);
    }

    void action(WebView target, String action) {
        // Acts only for an owned, visible view; the view is stored because `download` reads its
        // user agent.
        if (!own(target) || !target.isShown()) return;
        view = target;
        if ("update".equals(action)) {
            download();
        } else if ("install-update".equals(action)) {
            install();
        } else {
            status();
        }
    }

    /**
     * Runs on the UI thread and never shows a dialog for "idle". It creates the dialog once, then
     * updates the message, appending the percentage only while downloading, and shows the Instalar
     * button only in the "ready" state.
     */
    void emit(String state, int percent, String text) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed() || "idle".equals(state)) return;
            if (dialog == null) {
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("Actualizar Mi Dinastía")
                        .setMessage(text)
                        .setNegativeButton("Cerrar", (item, which) -> dialog = null)
                        .setPositiveButton("Instalar", (item, which) -> install())
                        .create();
                dialog.setOnDismissListener(item -> dialog = null);
                dialog.show();
            }
            dialog.setMessage(text + ("downloading".equals(state) ? " " + percent + "%" : ""));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(
                    "ready".equals(state) ? View.VISIBLE : View.GONE
            );
            lastState = state;
        });
    }

    void status() {
        // Any pending poll is cancelled first, so at most one is ever scheduled.
        handler.removeCallbacks(poll);
        long id = prefs().getLong("id", -1);
        if (id == -1) {
            emit("idle", 0, "");
            return;
        }
        try (Cursor cursor = manager().query(new DownloadManager.Query().setFilterById(id))) {
            // An id is recorded but DownloadManager no longer has that row.
            if (cursor == null || !cursor.moveToFirst()) {
                emit("error", 0, "La descarga ya no está disponible. Pulsa Descargar otra vez.");
                return;
            }
            int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (state == DownloadManager.STATUS_SUCCESSFUL) {
                // `verify` throws on a bad APK, which leads to the error state; it returns false
                // for an equal version, shown as already installed.
                boolean newer = verify();
                emit(newer ? "ready" : "current", 100,
                        newer ? "Descarga lista. Pulsa Instalar actualización."
                                : "Tu aplicación ya tiene esta versión instalada.");
                return;
            }
            if (state == DownloadManager.STATUS_FAILED) throw new Exception();
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long progress = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // The percentage is capped at 99 until the status is successful, and an unknown total
            // gives 0; 15 MB of 20 MB gives 75.
            int percent = total > 0 ? (int) Math.min(99, progress * 100 / total) : 0;
            emit("downloading", percent, state == DownloadManager.STATUS_PAUSED
                    ? "Descarga en espera de conexión…" : "Descargando actualización…");
            if (!paused) handler.postDelayed(poll, 1000);
        } catch (Exception error) {
            emit("error", 0, "No se pudo completar la actualización. Pulsa Descargar para intentarlo otra vez.");
        }
    }

    void download() {
        try {
            // -1 means no download is recorded.
            long active = prefs().getLong("id", -1);
            if (active != -1) {
                // A download still in progress is only reported, not restarted.
                try (Cursor cursor = manager().query(new DownloadManager.Query().setFilterById(active))) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        if (state != DownloadManager.STATUS_FAILED && state != DownloadManager.STATUS_SUCCESSFUL) {
                            status();
                            return;
                        }
                    }
                }
            }
            // The old record is dropped and any leftover file deleted, so the new download lands
            // on the exact path `apk()` reads; if the delete fails, the download does not start.
            if (active != -1) manager().remove(active);
            File output = apk();
            output.getParentFile().mkdirs();
            if (output.exists() && !output.delete()) throw new Exception();
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse("https://studio.example/assets/apps/mobile-android.apk"));
            request.setTitle("Actualización de Mi Dinastía");
            request.setDescription("Vuelve a Mi Dinastía para instalarla.");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    "updates/Dinastia-update.apk");
            // Relies on `view`, which `action` sets before calling this method.
            request.addRequestHeader("User-Agent", view.getSettings().getUserAgentString());
            // The id is persisted, so later `status` calls can track the download.
            prefs().edit().putLong("id", manager().enqueue(request)).apply();
            status();
        } catch (Exception error) {
            emit("error", 0, "No se pudo iniciar la descarga. Comprueba la conexión y vuelve a intentarlo.");
        }
    }

    // Throws unless the downloaded APK is this app, not older, and signed by the same single signer.
    boolean verify() throws Exception {
        File file = apk();
        // The file must be between 1000 bytes and 64 MiB (67108864 bytes).
        if (!file.isFile() || file.length() < 1000 || file.length() > 64L * 1024L * 1024L) {
            throw new Exception();
        }
        PackageManager manager = activity.getPackageManager();
        PackageInfo downloaded = manager.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        // The package name must match and the version must not be lower; an equal version passes
        // these checks but makes the method return false.
        if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)
                || downloaded.getLongVersionCode() < installed.getLongVersionCode()
                || downloaded.signingInfo == null || installed.signingInfo == null) {
            throw new Exception();
        }
        Signature[] downloadedSigners = downloaded.signingInfo.getApkContentsSigners();
        Signature[] installedSigners = installed.signingInfo.getApkContentsSigners();
        // Each side must have exactly one signer, and the certificate bytes must be identical.
        if (downloadedSigners.length != 1 || installedSigners.length != 1
                || !Arrays.equals(downloadedSigners[0].toByteArray(), installedSigners[0].toByteArray())) {
            throw new Exception();
        }
        return downloaded.getLongVersionCode() > installed.getLongVersionCode();
    }

    void install() {
        try {
            if (!verify()) {
                emit("current", 100, "Tu aplicación ya tiene esta versión instalada.");
                return;
            }
            // Without permission to install packages, the user is sent to the settings screen and
            // `resume` picks up on return.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                awaitingPermission = true;
                emit("permission", 100,
                        "Permite instalar actualizaciones de esta aplicación y vuelve. Android te pedirá confirmar Actualizar.");
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            awaitingPermission = false;
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".channel-files", apk());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The ClipData and the read grant let the installer open the content URI.
            intent.setClipData(ClipData.newRawUri("Actualización DP Studio", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            emit("ready", 100, "Confirma Actualizar en la ventana de Android.");
        } catch (Exception error) {
            awaitingPermission = false;
            emit("error", 0, "No se pudo abrir la instalación. Descarga la actualización otra vez.");
        }
    }

    void resume() {
        paused = false;
        // After the settings screen, the install is retried once if permission was granted;
        // otherwise the flag is cleared and the current status is shown.
        if (awaitingPermission) {
            awaitingPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                install();
                return;
            }
        }
        status();
    }

    void pause() {
        paused = true;
        handler.removeCallbacks(poll);
    }

    /**
     * Stops polling and drops the stored view.
     */
    void close() {
        pause();
        view = null;
    }
}
