package ca.syritor.goodcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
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
    private static final String CHECK_FAILED = "Couldn't check for updates. Check your internet connection and try again.";
    private final MockWebServer server = new MockWebServer();
    private MockResponse feed;

    @Before
    public void serve() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) { return feed; }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    @After
    public void stop() throws Exception { server.shutdown(); }

    private MainActivity launch(MockResponse response) {
        feed = response;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog awaitDialog(String message) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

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
        launch(new MockResponse().setResponseCode(500).setBody("{\"versionCode\":4}"));
        awaitDialog(CHECK_FAILED);
        launch(new MockResponse().setBody("{\"versionCode\":4,\"pad\":\"" + "x".repeat(65536) + "\"}"));
        awaitDialog(CHECK_FAILED);
        launch(new MockResponse().setBody("{\"versionName\":\"0.1.3\"}"));
        awaitDialog(CHECK_FAILED);
    }
}
