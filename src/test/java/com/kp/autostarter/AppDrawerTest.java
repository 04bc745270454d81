/*
 * Robolectric tests of the other-apps sheet as the home screen drives it: opening from the
 * control, label order and launching, search filtering, the long-press menu, and opening or
 * closing by swipe and scrim. Tests install fake packages through Host, launch the activity and
 * find views by their text. settle() idles the main looper for 500 ms so the sheet's animation
 * ends before progress or isOpen is read.
 */
package com.kp.autostarter;

import static com.kp.autostarter.Host.install;
import static com.kp.autostarter.Host.launch;
import static com.kp.autostarter.Host.tap;
import static com.kp.autostarter.Host.texts;
import static com.kp.autostarter.Host.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppDrawerTest {

    private LauncherActivity home;
    private View screen;
    private AppDrawer drawer;

    /**
     * Asserting progress 1 means each test that calls this starts from a fully open sheet.
     */
    private void open() throws Exception {
        home = launch();
        screen = home.getWindow().getDecorView();
        drawer = views(screen, AppDrawer.class).get(0);
        tap(screen, "Other apps");
        settle();
        assertEquals(1f, drawer.progress(), 0f);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void installOthers() {
        install("com.example.zeta", 1, "Zeta");
        install("com.example.alpha", 1, "alpha");
        install("com.example.mid", 1, "Mid");
        // The bundled catalog lists this package as the home-screen POS app, so the sheet must
        // leave it out.
        install("com.kwickpos.android", 410, "KwickPOS");
    }

    /**
     * Every event is at x 1000 and shares one down time; its event time is down time plus at,
     * which sets the speed that the velocity tracker sees.
     */
    private void finger(int action, float y, long downTime, long at) {
        MotionEvent e = MotionEvent.obtain(downTime, downTime + at, action, 1000, y, 0);
        // Dispatched at the decor view, the event reaches whichever view lies under it: the bare
        // stage or the open sheet.
        screen.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void otherAppsOpenFromTheControlSortedByLabelAndLaunchOnTap() throws Exception {
        installOthers();
        open();
        // Neither this launcher nor a home-screen app is among the others.
        assertEquals(Arrays.asList("Other apps", "", "alpha", "Mid", "Zeta",
                "Long-press an app for App info or Uninstall."), texts(drawer));

        // Launching goes through the Host launchApp path, which also closes the sheet after the
        // activity starts.
        tap(drawer, "Zeta");
        Intent started = shadowOf(home).getNextStartedActivity();
        // The assertion expects Host.install to give each fake package a launcher activity named
        // after the package plus ".Main".
        assertEquals("com.example.zeta.Main", started.getComponent().getClassName());
        settle();
        assertFalse(drawer.isOpen());
    }

    @Test
    public void searchFiltersAndSaysWhenNothingMatches() throws Exception {
        // Built through a controller rather than launch() so the test can pause and resume the
        // activity.
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        AppDrawer sheet = views(controller.get().getWindow().getDecorView(), AppDrawer.class).get(0);
        // Opened with no other apps installed, the sheet shows its empty message.
        sheet.open();
        settle();
        assertTrue(texts(sheet).contains("No other apps on this tablet."));

        // Apps installed meanwhile are there once the home screen shows again.
        installOthers();
        // Pausing and resuming runs onResume, which hands the sheet a fresh otherApps() list that
        // now holds the new packages.
        controller.pause().resume();
        EditText search = views(sheet, EditText.class).get(0);
        // Surrounding spaces and upper case still match "Zeta"; the field keeps the raw text,
        // shown as the second entry.
        search.setText("  ZE ");
        assertEquals(Arrays.asList("Other apps", "  ZE ", "Zeta",
                "Long-press an app for App info or Uninstall."), texts(sheet));
        search.setText("zz");
        assertTrue(texts(sheet).contains(
                "No apps match “zz”. Check the spelling or clear the search."));
    }

    @Test
    public void longPressOffersAppInfoAndUninstall() throws Exception {
        installOthers();
        open();
        String[][] options = {
            {"App info", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
            {"Uninstall", Intent.ACTION_DELETE},
        };
        for (String[] option : options) {
            ((View) Host.text(drawer, "Mid").getParent()).performLongClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            tap(popup.getContentView(), option[0]);
            assertFalse(popup.isShowing());
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(option[1], started.getAction());
            // Both options act on the long-pressed app, given as a package URI.
            assertEquals("package:com.example.mid", started.getDataString());
        }
    }

    @Test
    public void upwardSwipeOpensTheSheetAndScrimOrDownwardDragClosesIt() throws Exception {
        installOthers();
        open();
        // Search text is set before closing so the test can check that closing clears it.
        views(drawer, EditText.class).get(0).setText("zz");
        // The sheet's first child is tapped; per the test name this is the scrim, which closes the
        // sheet.
        drawer.getChildAt(0).performClick();
        settle();
        assertFalse(drawer.isOpen());
        assertEquals("", views(drawer, EditText.class).get(0).getText().toString());

        // Up from the bare home screen: the sheet follows, and a slow release past 30 % opens it.
        long t = SystemClock.uptimeMillis();
        // Down at 700 and a move to 600 after 200 ms give a 100px pull, so progress should be
        // about 100 / travel.
        finger(MotionEvent.ACTION_DOWN, 700, t, 0);
        finger(MotionEvent.ACTION_MOVE, 600, t, 200);
        assertEquals(100f / drawer.travel(), drawer.progress(), 0.02f);
        // The finger reaches 400, a 300px pull, and lifts a full second later, so the release is
        // slow and the pulled distance decides.
        finger(MotionEvent.ACTION_MOVE, 400, t, 1000);
        finger(MotionEvent.ACTION_UP, 400, t, 2000);
        settle();
        assertEquals(1f, drawer.progress(), 0f);

        // Down on the sheet, from where its list is at the top.
        t = SystemClock.uptimeMillis();
        // Moving 200px down in 60 ms is a fast downward fling that starts on the open sheet; it
        // lowers progress at once and closes the sheet on release.
        finger(MotionEvent.ACTION_DOWN, 300, t, 0);
        finger(MotionEvent.ACTION_MOVE, 340, t, 20);
        finger(MotionEvent.ACTION_MOVE, 500, t, 60);
        assertTrue(drawer.progress() < 1f);
        finger(MotionEvent.ACTION_UP, 500, t, 80);
        settle();
        assertFalse(drawer.isOpen());
    }
}
