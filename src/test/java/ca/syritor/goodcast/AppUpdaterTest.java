/*
 * Drives the update flow end to end by launching MainActivity against a local HTTPS server whose
 * dispatcher returns APK bytes for paths ending in .apk and the current feed otherwise. Each test
 * sets the feed through launch before the activity's creation starts the check. The test then
 * polls until the expected dialog appears. Install tests also shape the package manager so the
 * downloaded file reports a chosen version and signature. They then check that a session is
 * committed and confirmed, or that none is left after an error.
 */
package ca.syritor.goodcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;
import java.io.File;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the update jobs through MainActivity against a feed served over HTTPS as updates.example. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * The dialog texts the tests wait for, matched exactly against the latest dialog's message.
     */
    private static final String CHECK_FAILED = "Couldn't check for updates. Check your internet connection and try again.";
    private static final String INSTALL_FAILED = "Couldn't install the update. Check your connection and allow GoodCast"
        + " to install apps in Fire TV settings, then try again.";
    private static final String APK_URL = "https://updates.example/downloads/goodcast-update.apk";
    private static final ByteString APK = ByteString.encodeUtf8("GoodCast 0.1.3 package");
    /**
     * Signature given to the installed package, so an archive signed with anything else is a
     * mismatch.
     */
    private static final Signature INSTALLED = new Signature("0a0b");
    private final MockWebServer server = new MockWebServer();
    /**
     * Read by the dispatcher on the server's thread, so it must be set before the activity starts
     * its check.
     */
    private MockResponse feed;

    @Before
    public void serve() throws Exception {
        // The certificate names updates.example so hostname verification passes for the feed and
        // APK URLs.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request whose path does not end in .apk gets the feed, whatever its path.
                return request.getPath().endsWith(".apk") ? new MockResponse().setBody(new Buffer().write(APK)) : feed;
            }
        });
        // Binds the default HTTPS port, so URLs such as APK_URL that name no port use this
        // server's port.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        // Replaces the process-wide default socket factory with one that trusts only this
        // certificate, so HttpsURLConnection accepts the mock server.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    @After
    public void stop() throws Exception { server.shutdown(); }

    private MainActivity launch(MockResponse response) {
        feed = response;
        // setup() runs onCreate, which starts the check; this is why feed is assigned first.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Offers 0.1.3 from apkUrl, the device reading the download as signed with signature, and chooses to install. */
    private MainActivity install(String apkUrl, String sha256, Signature signature) {
        // versionCode 4 is one above the installed build, which reports version 3, as
        // launchChecksTheFeed shows, so an update is offered.
        MainActivity activity = launch(new MockResponse().setBody("{\"versionCode\":4,\"versionName\":\"0.1.3\",\"apkUrl\":\""
            + apkUrl + "\",\"sha256\":\"" + sha256 + "\"}"));
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionCode = 4;
        archive.signatures = new Signature[] {signature};
        // Any parse of the cached download path returns this archive, whatever bytes were written
        // there.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk(activity).getPath(), archive);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
            new Signature[] {INSTALLED};
        // Taps "Download and install" to start the download.
        awaitDialog("Install GoodCast 0.1.3?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    private static File apk(MainActivity activity) { return new File(activity.getCacheDir(), "goodcast-update.apk"); }

    private static AlertDialog awaitDialog(String message) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Polls for up to ten seconds, idling the main looper to run posted callbacks and yielding so
     * background work can progress.
     */
    private static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    @Test
    public void launchChecksTheFeed() throws Exception {
        // versionCode 3 equals the installed build, so no update is offered.
        launch(new MockResponse().setBody("{\"versionCode\":3}"));
        awaitDialog("You're up to date. GoodCast 0.1.2");
        assertEquals("/downloads/goodcast-update.json", server.takeRequest().getPath());

        launch(new MockResponse().setBody("{\"versionCode\":4,\"versionName\":\"0.1.3\"}"));
        AlertDialog offer = awaitDialog("Install GoodCast 0.1.3?");
        assertEquals("Later", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Download and install", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void checkErrorsEndInTheFailureMessage() {
        // The three feeds cover an HTTP 500, a body padded past 65536 characters and a feed
        // missing versionCode; each must end in the check failure dialog.
        launch(new MockResponse().setResponseCode(500).setBody("{\"versionCode\":4}"));
        awaitDialog(CHECK_FAILED);
        launch(new MockResponse().setBody("{\"versionCode\":4,\"pad\":\"" + "x".repeat(65536) + "\"}"));
        awaitDialog(CHECK_FAILED);
        launch(new MockResponse().setBody("{\"versionName\":\"0.1.3\"}"));
        awaitDialog(CHECK_FAILED);
    }

    @Test
    public void installCommitsASessionAndAsksToConfirm() throws Exception {
        // Hash and signature both match, so the install should go through.
        MainActivity activity = install(APK_URL, APK.sha256().hex(), INSTALLED);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Waits until a session exists and the cached APK has been deleted.
        await(() -> !installer.getAllSessions().isEmpty() && !apk(activity).exists());
        // The first request is the feed; the second must be the APK.
        server.takeRequest();
        assertEquals("/downloads/goodcast-update.apk", server.takeRequest().getPath());

        // FLAG_NO_CREATE returns the PendingIntent already registered with the session id as its
        // request code, or null if there is none.
        PendingIntent answer = PendingIntent.getBroadcast(activity, installer.getAllSessions().get(0).getSessionId(),
            new Intent(activity, UpdateReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Plays the installer's pending-user-action broadcast so UpdateReceiver acts on it.
        answer.send(activity, 0, new Intent().putExtra(Intent.EXTRA_INTENT, confirm)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void installErrorsLeaveNoSession() {
        // The cases are a hash that does not match the APK, a plain http URL and an archive signed
        // differently from the installed app.
        Object[][] cases = {{APK_URL, ByteString.encodeUtf8("other").sha256().hex(), INSTALLED},
            {"http://updates.example/downloads/goodcast-update.apk", APK.sha256().hex(), INSTALLED},
            {APK_URL, APK.sha256().hex(), new Signature("0c0d")}};
        for (Object[] offer : cases) {
            MainActivity activity = install((String) offer[0], (String) offer[1], (Signature) offer[2]);
            awaitDialog(INSTALL_FAILED);
            // Each failure must leave no open install session behind.
            assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        }
    }
}
