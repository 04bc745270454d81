/*
 * Robolectric tests of installing catalog apps from the store panel: download, package check,
 * session commit, and the end of the job once SystemInstaller delivers the system's status. Each
 * test opens the launcher through Host, waits for the catalog that the start check fetched, taps a
 * row's button and waits until ApkInstaller reports the expected state. It then feeds a status and
 * asserts the toast text, the state and the files left behind. The static ShadowToast count spans
 * the whole test, so the per-status table relies on one toast per failing answer.
 */
package com.kp.autostarter;

import static com.kp.autostarter.Host.launch;
import static com.kp.autostarter.Host.tap;
import static com.kp.autostarter.Host.texts;
import static com.kp.autostarter.Host.views;
import static com.kp.autostarter.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.SystemInstaller;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private static final String POS = "com.kwickpos.android";
    private final Application app = RuntimeEnvironment.getApplication();
    private StorePanel panel;

    @Before
    public void allowInstalls() {
        // With this permission granted, Install goes straight to the job; StorePanelTest shows
        // that without it, Install opens the settings screen instead.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private void openPanel() throws Exception {
        View screen = launch().getWindow().getDecorView();
        tap(screen, "KwickPOS apps");
        // The first StorePanel in pre-order is taken to be the panel that the tap just opened.
        panel = views(screen, StorePanel.class).get(0);
    }

    /** The panel once the launcher's check at start has fetched the stand-in's catalog. */
    private void openPanelOnTheStandInsCatalog() throws Exception {
        Host.startCatalogServer();
        openPanel();
        // The row reads 4.2.0 only once the server's catalog has replaced the built-in list, which
        // shows 4.1.0 (see StorePanelTest).
        waitFor(() -> texts(panel).contains("Point of sale · 4.2.0 · Not installed"));
    }

    /** The row of the app named name. */
    private View row(String name) {
        // The name label sits two levels below the row view, so its grandparent is the whole row
        // with its status text and button.
        return (View) Host.text(panel, name).getParent().getParent();
    }

    private ApkInstaller.State state(String pkg) {
        return ApkInstaller.get(app).state(pkg);
    }

    /** Installs the POS app from its row, up to the committed session. */
    private void installPos() throws Exception {
        tap(row("KwickPOS"), "Install");
        // INSTALLING is reached after the download and the commit. The row then reads "Installing
        // 4.2.0…" and its button is disabled, so a second tap can't start the job again.
        waitFor(() -> state(POS) == ApkInstaller.State.INSTALLING);
        assertTrue(texts(row("KwickPOS")).contains("Installing 4.2.0…"));
        assertFalse(Host.text(row("KwickPOS"), "Installing").isEnabled());
    }

    @Test
    public void installDownloadsVerifiesCommitsAndTheSystemsAnswerEndsIt() throws Exception {
        openPanelOnTheStandInsCatalog();
        installPos();
        // The first session is the one this install committed; the APK stays in
        // cache/apk/<package>.apk until the system answers.
        PackageInstaller.SessionInfo session =
                app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(POS, session.getAppPackageName());
        File download = new File(app.getCacheDir(), "apk/" + POS + ".apk");
        assertTrue(download.exists());

        // On success the job ends quietly: state returns to IDLE, the cached APK is deleted, and
        // no toast appears.
        SystemInstaller.answer(PackageInstaller.STATUS_SUCCESS, null, null);
        Host.idle();
        assertEquals(ApkInstaller.State.IDLE, state(POS));
        assertFalse(download.exists());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void eachFailureReachesTheOperatorInWords() throws Exception {
        openPanelOnTheStandInsCatalog();
        // Each row holds a status, the system's message and the expected toast. STATUS_FAILURE
        // with a message appends that message, STATUS_FAILURE_INVALID with none gets the generic
        // text, and STATUS_PENDING_USER_ACTION with no intent to show gets its own wording.
        Object[][] answers = {
            {PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_OLDER_SDK",
                "Couldn't install KwickPOS: INSTALL_FAILED_OLDER_SDK"},
            {PackageInstaller.STATUS_FAILURE_INVALID, null, "Couldn't install KwickPOS."},
            {PackageInstaller.STATUS_FAILURE_CONFLICT, null, "KwickPOS couldn't be updated: the"
                + " installed copy was signed differently. Uninstall it first, then install again."},
            {PackageInstaller.STATUS_FAILURE_STORAGE, null, "Not enough storage to install KwickPOS."},
            {PackageInstaller.STATUS_PENDING_USER_ACTION, null,
                "Couldn't show the install screen for KwickPOS"},
        };
        for (Object[] answer : answers) {
            installPos();
            SystemInstaller.answer((Integer) answer[0], (String) answer[1], null);
            Host.idle();
            assertEquals(answer[2], ShadowToast.getTextOfLatestToast());
            assertEquals(ApkInstaller.State.IDLE, state(POS));
            // reset is called before the next round's install commits a fresh session.
            SystemInstaller.reset();
        }
        // Aborted by the operator: no message.
        installPos();
        SystemInstaller.answer(PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        Host.idle();
        // Five toasts for five table rows, so the abort added none.
        assertEquals(answers.length, ShadowToast.shownToastCount());

        // A file that holds another app is refused before any session.
        tap(row("KwickDesk"), "Install");
        waitFor(() -> state(KwickDeskState.PACKAGE) == ApkInstaller.State.IDLE);
        assertEquals("Couldn't install KwickDesk: the downloaded file is"
                + " com.kwickpos.support.beta, not com.kwickpos.support",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSessionThatWaitsForTheUserShowsConfirm() throws Exception {
        openPanelOnTheStandInsCatalog();
        installPos();
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        SystemInstaller.answer(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirmation);
        Host.idle();
        // Shown at once, and again from the row's Confirm.
        assertEquals(confirmation.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(texts(row("KwickPOS")).contains("Tap Confirm, then Install on the Android screen"));
        tap(row("KwickPOS"), "Confirm");
        assertEquals(confirmation.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        SystemInstaller.answer(PackageInstaller.STATUS_SUCCESS, null, null);
        Host.idle();
        assertEquals(ApkInstaller.State.IDLE, state(POS));
    }

    @Test
    public void cancelWhileQueuedOrDownloadingEndsTheJobWithNoMessage() throws Exception {
        // A download that stops a quarter of the way until the test lets it go on.
        CountDownLatch goOn = new CountDownLatch(1);
        // The server promises 4 × 64 KiB = 256 KiB and sends 64 KiB before it blocks on the latch,
        // so progress stops at 64 / 256 = 25%.
        int part = 64 * 1024;
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4 * part);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[part]);
                out.flush();
                goOn.await();
                out.write(new byte[3 * part]);
            } catch (Exception closed) {
                // The app hung up.
            }
        });
        slow.start();
        String at = "http://localhost:" + slow.getAddress().getPort() + "/";
        // Written as the saved catalog in the files directory, which the panel lists while the
        // server answers 404; its URLs point at the slow local server.
        Files.write(new File(app.getFilesDir(), "apps.json").toPath(), ("{\"apps\":["
                + "{\"package\":\"" + POS + "\",\"name\":\"KwickPOS\",\"versionName\":\"4.2.0\","
                + "\"url\":\"" + at + "pos.apk\"},"
                + "{\"package\":\"com.kwickpos.support\",\"name\":\"KwickDesk\",\"category\":"
                + "\"support\",\"url\":\"" + at + "kwickdesk.apk\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        try (AutoCloseable missing = Host.catalogMissing()) {
            openPanel();
            tap(row("KwickPOS"), "Install");
            waitFor(() -> texts(row("KwickPOS")).contains("Downloading 4.2.0 · 25%"));
            tap(row("KwickDesk"), "Install");
            // One job runs at a time, so the second Install waits in the queue behind the
            // download.
            assertTrue(texts(row("KwickDesk")).contains("Waiting for the install ahead of it…"));

            tap(row("KwickDesk"), "Cancel");
            // A queued job ends as soon as it is cancelled, with no need to run the looper.
            assertEquals(ApkInstaller.State.IDLE, state(KwickDeskState.PACKAGE));
            tap(row("KwickPOS"), "Cancel");
            // Releasing the latch lets the server's handler finish once the downloading job has
            // been cancelled; the job then reaches IDLE with no toast.
            goOn.countDown();
            waitFor(() -> state(POS) == ApkInstaller.State.IDLE);
            assertTrue(texts(row("KwickPOS")).contains("Install"));
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            // Released again in finally so that a failing test doesn't leave a server thread
            // blocked forever; countDown on a latch already at zero does nothing.
            goOn.countDown();
            slow.stop(0);
        }
    }
}
