/*
 * Robolectric tests of the store panel: its rows, its footer, the catalog refresh, the payment-app
 * chooser and the banner shown when two payment apps are installed. Each test installs packages
 * through Host, opens the panel from the launcher's button and waits for the footer to show the
 * start check's result. It then asserts the shown texts in layout order, or the intents started
 * from the home activity.
 */
package com.kp.autostarter;

import static com.kp.autostarter.Host.install;
import static com.kp.autostarter.Host.launch;
import static com.kp.autostarter.Host.tap;
import static com.kp.autostarter.Host.text;
import static com.kp.autostarter.Host.texts;
import static com.kp.autostarter.Host.views;
import static com.kp.autostarter.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StorePanelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tests can read the intents the activity started, with shadowOf(home).
     */
    private LauncherActivity home;
    private StorePanel panel;

    /** Opens the panel once the launcher's check at start has answered. */
    private void openPanel() throws Exception {
        Host.startCatalogServer();
        home = launch();
        View screen = home.getWindow().getDecorView();
        tap(screen, "KwickPOS apps");
        panel = views(screen, StorePanel.class).get(0);
        // Waits for a successful check; the failed-fetch test opens the panel itself because its
        // footer text differs.
        waitFor(() -> footer().startsWith("Checked catalog.example at "));
    }

    private String footer() {
        List<String> shown = texts(panel);
        // The footer is the second-to-last shown text, because the Check again button comes last;
        // fewer than two texts throws IndexOutOfBoundsException.
        return shown.get(shown.size() - 2);
    }

    @Test
    public void rowsShowEachAppsStateBetweenDividersAboveTheFooter() throws Exception {
        install("com.kwickpos.android", 420, "KwickPOS");
        install("com.tillpoint.pay.ttp", 100, "Tap to Pay");
        // Gives the launcher's own package version 2, "1.1", so that its row reads "1.1 · Up to
        // date".
        PackageInfo self = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        self.setLongVersionCode(2);
        self.versionName = "1.1";
        openPanel();

        // An installed version that matches the catalog reads Up to date with Open. An older one
        // shows "v100 → 1.3.0" with Update. A missing app shows Not installed with Install, and
        // the launcher's own row has a disabled Installed.
        assertEquals(Arrays.asList("KwickPOS apps",
                "Install and update the apps this tablet needs to run KwickPOS.",
                "KwickPOS", "Point of sale · v420 · Up to date", "Open",
                "Tap to Pay", "Payment app · v100 → 1.3.0", "Update",
                "KwickDesk", "Remote support · 2.2 · Not installed", "Install",
                "KwickPOS Home", "Home screen · 1.1 · Up to date", "Installed",
                footer(), "Check again"), texts(panel));
        // Counts the views whose background is a ColorDrawable of Ui.DIVIDER: three dividers
        // between four rows.
        int dividers = 0;
        for (View v : views(panel, View.class)) {
            if (v.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) v.getBackground()).getColor() == Ui.DIVIDER) {
                dividers++;
            }
        }
        assertEquals(3, dividers);
        assertFalse(text(panel, "Installed").isEnabled());

        // Open starts the app; Install first asks Android to let this app install others.
        tap(panel, "Open");
        assertEquals("com.kwickpos.android.Main",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // With the permission withdrawn, Install starts the unknown-sources settings screen for
        // this package and queues no job.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        tap(panel, "Install");
        Intent prompt = shadowOf(home).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, prompt.getAction());
        assertEquals("package:com.kp.autostarter", prompt.getDataString());
        assertFalse(ApkInstaller.get(app).isBusy(KwickDeskState.PACKAGE));

        // Closing by the scrim puts the other-apps sheet back as the stage's overlay.
        panel.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(views(home.getWindow().getDecorView(), StorePanel.class).isEmpty());
        assertEquals(1, views(home.getWindow().getDecorView(), AppDrawer.class).size());
    }

    @Test
    public void checkAgainFetchesTheServersCatalogOrSaysItCouldNotReachIt() throws Exception {
        // With apps.json hidden the start check fails: the footer says so, the built-in list shows
        // 4.1.0, and no catalog is saved.
        try (AutoCloseable missing = Host.catalogMissing()) {
            home = launch();
            View screen = home.getWindow().getDecorView();
            tap(screen, "KwickPOS apps");
            panel = views(screen, StorePanel.class).get(0);
            waitFor(() -> footer().startsWith("Couldn't reach"));
            assertEquals("Couldn't reach catalog.example. Showing the built-in app list.", footer());
            assertTrue(texts(panel).contains("Point of sale · 4.1.0 · Not installed"));
            assertFalse(new File(app.getFilesDir(), "apps.json").exists());
        }

        text(panel, "Check again").performClick();
        // The footer changes to the checking text as soon as the click returns, before any answer;
        // the file is back in place by then, so the fetch succeeds.
        assertEquals("Checking catalog.example…", footer());
        waitFor(() -> footer().startsWith("Checked catalog.example at "));
        assertTrue(texts(panel).contains("Point of sale · 4.2.0 · Not installed"));
        // Saved for the next start.
        assertEquals(420, AppCatalog.load(app).find("com.kwickpos.android").versionCode);
    }

    @Test
    public void emptyPaymentSlotChoosesAndInstallsOnePaymentApp() throws Exception {
        // The chooser's install has to queue a job, so the permission is granted here rather than
        // relying on the default.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        openPanel();
        assertTrue(texts(panel).contains("Not set up · choose the one this tablet uses"));
        tap(panel, "Choose");

        Dialog chooser = ShadowDialog.getLatestDialog();
        View dialog = chooser.getWindow().getDecorView();
        assertTrue(texts(dialog).contains(
                "This tablet uses one payment app. Tap to Pay and Card Reader can't be installed"
                        + " together."));
        // text() fails if the button is absent, so this asserts that it first offers the other
        // payment app before Card Reader is picked.
        text(dialog, "Install Tap to Pay");
        tap(dialog, "Card Reader");
        tap(dialog, "Install Card Reader");
        // The chosen app's job is queued and the dialog is dismissed; the payment app that wasn't
        // chosen gets no job.
        assertFalse(chooser.isShowing());
        assertTrue(ApkInstaller.get(app).isBusy("com.tillpoint.pay.reader"));
        assertFalse(ApkInstaller.get(app).isBusy("com.tillpoint.pay.ttp"));
    }

    @Test
    public void twoPaymentAppsShowAConflictBannerWithAnUninstallForEach() throws Exception {
        install("com.tillpoint.pay.ttp", 130, "Tap to Pay");
        install("com.tillpoint.pay.reader", 310, "Card Reader");
        openPanel();
        List<String> shown = texts(panel);
        // The banner's four texts follow the panel's title and subtitle, at positions 2 to 5,
        // ahead of the rows.
        assertEquals(Arrays.asList("Two payment apps are installed",
                "Tap to Pay and Card Reader can't run together, so one of them won't take"
                        + " payments. Uninstall the one this tablet doesn't use.",
                "Uninstall Tap to Pay", "Uninstall Card Reader"), shown.subList(2, 6));
        assertTrue(shown.contains("Payment app · v310 · Up to date"));
        assertFalse(shown.contains("Choose"));

        tap(panel, "Uninstall Card Reader");
        Intent uninstall = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.tillpoint.pay.reader", uninstall.getDataString());
        // Only the one uninstall intent is started, for the package that was tapped.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
