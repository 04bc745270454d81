/*
 * Robolectric tests of how AppCatalog.load prefers a saved catalog file to the bundled one and
 * what defaults its entries take, plus the installer's check that tells a wrong device clock from
 * other network failures.
 */
package com.kp.autostarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateExpiredException;
import javax.net.ssl.SSLHandshakeException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private File save(String json) throws IOException {
        // Writes apps.json in the app's files directory, the file that load reads first.
        File saved = new File(context.getFilesDir(), "apps.json");
        Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return saved;
    }

    @Test
    public void savedCatalogComesFirstAndEntriesTakeDefaults() throws Exception {
        // Four entries: one with only package and URL, one with the remote-support category, one
        // with an empty package and one without a URL; only the first two survive.
        File saved = save("{\"apps\":[{\"package\":\"com.example.a\",\"url\":\"https://x/a.apk\"},"
                + "{\"package\":\"com.example.b\",\"category\":\"KwickDesk\",\"url\":\"https://x/b.apk\"},"
                + "{\"package\":\"\",\"url\":\"https://x/c.apk\"},{\"package\":\"com.example.d\"}]}");
        AppCatalog catalog = AppCatalog.load(context);
        // A saved catalog's checkedAt is the file's last-modified time.
        assertEquals(saved.lastModified(), catalog.checkedAt);
        // Without a package or a URL an entry is left out.
        assertEquals(2, catalog.apps.size());
        AppCatalog.Entry a = catalog.apps.get(0);
        // With no name the package stands in, and with no category the entry is a home-screen
        // point-of-sale app.
        assertEquals("com.example.a", a.name);
        assertTrue(a.isOnHomeScreen());
        assertEquals("Point of sale", a.kindLabel());
        assertEquals(0, a.versionCode);
        assertEquals("", a.versionName + a.description);
        // That category string gives the remote-support label and keeps the entry off the home
        // screen.
        assertEquals("Remote support", catalog.find("com.example.b").kindLabel());
        assertFalse(catalog.find("com.example.b").isOnHomeScreen());

        // A saved file that doesn't parse gives way to the bundled one.
        save("{\"apps\":");
        assertEquals(5, AppCatalog.load(context).apps.size());
        assertEquals(0, AppCatalog.load(context).checkedAt);
    }

    @Test
    public void aWrongClockIsToldApartFromOtherFailures() {
        // An expired certificate found as the cause of a wrapping IOException counts as a clock
        // problem.
        assertTrue(ApkInstaller.isClockProblem(
                new IOException("handshake", new CertificateExpiredException())));
        // A handshake failure whose message says the certificate is not yet valid also counts.
        assertTrue(ApkInstaller.isClockProblem(
                new SSLHandshakeException("certificate not yet valid")));
        // An ordinary connection failure does not.
        assertFalse(ApkInstaller.isClockProblem(new IOException("Connection refused")));
    }
}
