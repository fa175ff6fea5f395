/*
 * Runs an in-app update flow for one activity. check() fetches a small JSON feed on a worker
 * thread and compares its versionCode with the built-in one; when the feed is newer, a confirm
 * dialog on the UI thread hands the parsed metadata to download(). download() streams the APK to
 * the cache directory while hashing it, compares the hash, package name, version and signatures
 * against the installed package, then copies the file into a PackageInstaller session and commits
 * it. Every user-facing text goes through message(), and both fetches share open(), which returns
 * only connected HTTP 200 connections.
 */
package ca.syritor.goodcast;

import android.app.Activity;
import android.app.AlertDialog;

/** Checks update metadata over HTTPS and installs APKs whose checksum, version and signing match the installed app. */
final class AppUpdater {
    /**
     * Held for the object's lifetime and used for dialogs, the cache directory, the package
     * manager and the install broadcast.
     */
    private final Activity activity;

    AppUpdater(Activity activity) { this.activity = activity; }

    /**
     * Callable from any thread, since it posts to the UI thread. Each call shows a new dialog
     * without dismissing earlier ones, and nothing is shown once the activity is finishing.
     */
    private void message(String text) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity).setTitle("GoodCast updates")
                    .setMessage(text).setPositiveButton("OK", null).show();
            }
        });
    }

    void check() {
        message("Checking for updates…");
        // Network I/O runs off the main thread, where Android rejects it.
        new Thread(() -> {
            try {
                java.net.HttpURLConnection con = open("https://updates.example/downloads/goodcast-update.json");
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                try (java.io.InputStream in = con.getInputStream()) {
                    byte[] buf = new byte[4096]; int n;
                    while ((n = in.read(buf)) != -1) {
                        body.write(buf, 0, n);
                        // The size is checked after each write, so a 65,536-byte feed passes and a
                        // 65,537-byte one fails.
                        if (body.size() > 65536) throw new java.io.IOException("Invalid feed");
                    }
                } finally { con.disconnect(); }
                // A missing or non-numeric versionCode makes getInt throw, which the catch below
                // turns into the generic error dialog.
                org.json.JSONObject metadata = new org.json.JSONObject(body.toString("UTF-8"));
                // A feed value of 3 against VERSION_CODE 3 reports up to date, while 4 offers the
                // update.
                if (metadata.getInt("versionCode") <= BuildConfig.VERSION_CODE) {
                    message("You're up to date. GoodCast " + BuildConfig.VERSION_NAME); return;
                }
                activity.runOnUiThread(() -> {
                    // The button callback runs on the UI thread, and download() starts its own
                    // worker thread.
                    if (!activity.isFinishing()) new AlertDialog.Builder(activity)
                        .setTitle("GoodCast update available")
                        .setMessage("Install GoodCast " + metadata.optString("versionName") + "?")
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Download and install", (dialog, which) -> download(metadata))
                        .show();
                });
            } catch (Exception e) { message("Couldn't check for updates. Check your internet connection and try again."); }
        }, "GoodCast-update-check").start();
    }

    private java.net.HttpURLConnection open(String url) throws Exception {
        if (!url.startsWith("https://")) throw new java.io.IOException("HTTPS required");
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        con.setConnectTimeout(15000); con.setReadTimeout(30000);
        // getResponseCode sends the request. On failure the connection is closed here; on success
        // the caller must disconnect.
        if (con.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) { con.disconnect(); throw new java.io.IOException("Server unavailable"); }
        return con;
    }

    private void download(org.json.JSONObject metadata) {
        message("Downloading the update… You'll be asked to confirm installation when it's ready.");
        new Thread(() -> {
            // The fixed name means each attempt overwrites the previous file. The finally block
            // deletes it whether installation succeeds or fails, since the committed session
            // already holds the bytes.
            java.io.File apk = new java.io.File(activity.getCacheDir(), "goodcast-update.apk");
            // -1 means no session exists yet, so the catch only abandons real sessions.
            int sessionId = -1;
            android.content.pm.PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            try {
                java.net.HttpURLConnection con = open(metadata.getString("apkUrl"));
                java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (java.io.InputStream in = con.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(apk)) {
                    byte[] buf = new byte[32768]; int n;
                    while ((n = in.read(buf)) != -1) {
                        // The limit is 104,857,600 bytes and is checked before writing, so the
                        // chunk that crosses it never reaches the file.
                        total += n; if (total > 100L * 1024 * 1024) throw new java.io.IOException("Too large");
                        out.write(buf, 0, n); sha.update(buf, 0, n);
                    }
                } finally { con.disconnect(); }
                StringBuilder actual = new StringBuilder();
                // Masking gives 0–255 (byte -1 prints "ff"), producing 64 lowercase hex
                // characters; equalsIgnoreCase below also accepts an uppercase feed value.
                for (byte b : sha.digest()) actual.append(String.format("%02x", b & 255));
                if (!actual.toString().equalsIgnoreCase(metadata.getString("sha256"))) throw new java.io.IOException("Checksum mismatch");
                android.content.pm.PackageManager pm = activity.getPackageManager();
                android.content.pm.PackageInfo pending = pm.getPackageArchiveInfo(apk.getPath(), android.content.pm.PackageManager.GET_SIGNATURES);
                android.content.pm.PackageInfo current = pm.getPackageInfo(activity.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                // The version must equal the feed's and exceed the installed one, and the
                // signature arrays must match element by element in order.
                if (pending == null || !activity.getPackageName().equals(pending.packageName)
                    || pending.versionCode != metadata.getInt("versionCode") || pending.versionCode <= current.versionCode
                    || !java.util.Arrays.equals(pending.signatures, current.signatures)) throw new java.io.IOException("Invalid update signing or version");
                android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                    android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                // sessionId is set before any session I/O, so failures from here on abandon the
                // session.
                sessionId = installer.createSession(params);
                try (android.content.pm.PackageInstaller.Session session = installer.openSession(sessionId)) {
                    try (java.io.InputStream in = new java.io.FileInputStream(apk)) {
                        // The known length lets the installer preallocate, and fsync flushes the
                        // bytes before the stream closes.
                        try (java.io.OutputStream sessionOut = session.openWrite("base.apk", 0, apk.length())) {
                            byte[] buf = new byte[32768]; int n;
                            while ((n = in.read(buf)) != -1) sessionOut.write(buf, 0, n);
                            session.fsync(sessionOut);
                        }
                    }
                    // Commit only after the session streams are closed
                    int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                        ? android.app.PendingIntent.FLAG_MUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        : android.app.PendingIntent.FLAG_UPDATE_CURRENT;
                    // The session id as request code gives each session its own PendingIntent.
                    // Android 12+ requires a mutability flag, and FLAG_MUTABLE lets the installer
                    // add status extras to the broadcast.
                    session.commit(android.app.PendingIntent.getBroadcast(activity, sessionId,
                        new android.content.Intent(activity, UpdateReceiver.class), flags).getIntentSender());
                }
            } catch (Exception e) {
                // Discards partially written session data so it isn't left behind.
                if (sessionId >= 0) installer.abandonSession(sessionId);
                message("Couldn't install the update. Check your connection and allow GoodCast to install apps in Fire TV settings, then try again.");
            } finally { apk.delete(); }
        }, "GoodCast-update-download").start();
    }
}
