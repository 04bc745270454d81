/*
 * Robolectric tests, with native graphics, of the home screen: what it shows, the pressed chevron
 * colour, opening a home button's app, the live remote-support status and the rules behind it, and
 * the start-up work for wallpaper, edge panel and keep-alive service. Status changes are driven by
 * broadcasting the state action with boolean extras, then idling so the receiver runs.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void kwickDeskSays(String flag) {
        // One flag extra set true per broadcast; Host.idle lets the receiver store the state
        // before the next step.
        app.sendBroadcast(new Intent(KwickDeskState.ACTION_STATE).putExtra(flag, true));
        Host.idle();
    }

    @Test
    public void homeScreenShowsArtClockStatusAppButtonsAndControls() throws Exception {
        install("com.tillpoint.pay.ttp", 120, "Tap to Pay");
        install("com.kwickpos.android", 410, "KwickPOS");
        // The remote-support package must be installed, or its state reads as unknown and no
        // status shows.
        install(KwickDeskState.PACKAGE, 21, null);
        // Sent before launch, so the state is stored and read when the activity first resumes.
        kwickDeskSays("ready");
        View home = launch().getWindow().getDecorView();

        List<String> shown = texts(home);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                "Remote support ready", "Other apps", "KwickPOS apps")));
        // The whole time shows on one line, however much wider than the date it is.
        TextClock time = views(home, TextClock.class).get(0);
        assertEquals(1, time.getLineCount());
        // The clock's width covers the measured width of its current text, so nothing is cut off.
        assertTrue(time.getWidth() >= time.getPaint().measureText(time.getText().toString()));
        // The POS app first, then the payment app, each on a chevron.
        List<String> buttons = new ArrayList<>();
        // Home buttons are told apart from other text views by their chevron background.
        for (TextView t : views(home, TextView.class)) {
            if (t.getBackground() instanceof ChevronDrawable) {
                buttons.add(t.getText().toString());
            }
        }
        assertEquals(Arrays.asList("KwickPOS", "Tap to Pay"), buttons);
        // The logo sits where the 1280×800 design puts it.
        ImageView logo = null;
        for (ImageView v : views(home, ImageView.class)) {
            if (shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.kwickpos_lockup) {
                logo = v;
            }
        }
        // The logo's top-left corner must be at 349, 331 on the test screen; if no view showed the
        // logo, logo stays null and this line fails.
        assertEquals(349, logo.getLeft());
        assertEquals(331, logo.getTop());
    }

    @Test
    public void chevronButtonTurnsDarkerWhilePressed() throws Exception {
        install("com.kwickpos.android", 410, "KwickPOS");
        TextView button = text(launch().getWindow().getDecorView(), "KwickPOS");
        // At (40, 10) the button shows the chevron's normal colour, and the pressed colour once
        // setPressed(true) is called.
        assertEquals(Ui.RED, pixel(button, 40, 10));
        button.setPressed(true);
        assertEquals(Ui.RED_PRESSED, pixel(button, 40, 10));
    }

    /** As the parent draws it: a centred single line scrolls its text, not its background. */
    private static int pixel(View view, int x, int y) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Shifting by the scroll lines up the bitmap with what the parent draws, so a single line
        // that has scrolled its text still samples the chevron.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return shot.getPixel(x, y);
    }

    @Test
    public void tappingAHomeButtonOpensThatApp() throws Exception {
        install("com.kwickpos.android", 410, "KwickPOS");
        LauncherActivity home = launch();
        tap(home.getWindow().getDecorView(), "KwickPOS");
        Intent started = shadowOf(home).getNextStartedActivity();
        // The tap uses the package's launch intent, which points at its ".Main" activity.
        assertEquals("com.kwickpos.android.Main", started.getComponent().getClassName());
    }

    @Test
    public void kwickDeskStateIsShownLiveWhileTheHomeScreenShows() throws Exception {
        install(KwickDeskState.PACKAGE, 21, null);
        // A controller, so the test can pause and resume the same activity.
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        View home = controller.get().getWindow().getDecorView();
        // Installed but with no state broadcast yet, the status is unknown and the row stays
        // empty.
        assertFalse(texts(home).toString(), texts(home).toString().contains("Remote support"));

        kwickDeskSays("connected");
        // While resumed, the status row changes straight from the broadcast, with no resume.
        assertTrue(texts(home).contains("Remote support connected"));

        controller.pause();
        kwickDeskSays("ready");
        // Pausing cleared the callback, so the row keeps its old "connected" text until the next
        // resume.
        assertNull(KwickDeskState.onChange);
        assertTrue(texts(home).contains("Remote support connected"));
        controller.resume();
        assertTrue(texts(home).contains("Remote support ready"));
    }

    @Test
    public void kwickDeskStateRules() {
        // Nothing is known of an app that isn't installed, whatever was stored.
        kwickDeskSays("connected");
        assertEquals(KwickDeskState.State.UNKNOWN, KwickDeskState.get(app));
        install(KwickDeskState.PACKAGE, 21, null);
        assertEquals(KwickDeskState.State.CONNECTED, KwickDeskState.get(app));
        // Connected wins over ready; neither is off; another action changes nothing.
        app.sendBroadcast(new Intent(KwickDeskState.ACTION_STATE)
                .putExtra("ready", true).putExtra("connected", true));
        Host.idle();
        assertEquals(KwickDeskState.State.CONNECTED, KwickDeskState.get(app));
        // A state broadcast with neither extra means off.
        app.sendBroadcast(new Intent(KwickDeskState.ACTION_STATE));
        Host.idle();
        assertEquals(KwickDeskState.State.OFF, KwickDeskState.get(app));
        // Called directly with another action, the receiver ignores it and the state stays off.
        new KwickDeskState().onReceive(app, new Intent("com.kwickpos.support.action.OTHER")
                .putExtra("ready", true));
        assertEquals(KwickDeskState.State.OFF, KwickDeskState.get(app));
        // A stored name that is no state reads as unknown.
        app.getSharedPreferences("launcher_prefs", 0).edit()
                .putString("kwickdesk_state", "PAUSED").commit();
        assertEquals(KwickDeskState.State.UNKNOWN, KwickDeskState.get(app));
    }

    @Test
    public void atStartWallpaperEdgePanelAndKeepAliveAreSetUp() throws Exception {
        // Granting the secure-settings permission lets the start-up code turn the edge panel off.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Settings.Secure.putInt(app.getContentResolver(), "edge_enable", 1);
        launch();

        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "edge_enable"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TermuxKeepAliveService.class.getName(), service.getComponent().getClassName());
        // The wallpaper is set in the background, so the test polls until version 2 is stored,
        // then expects both the lock and home bitmaps.
        waitFor(() -> app.getSharedPreferences("launcher_prefs", 0)
                .getInt("lock_wallpaper_version", 0) == 2);
        WallpaperManager wallpaper = WallpaperManager.getInstance(app);
        assertNotNull(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_LOCK));
        assertNotNull(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void wallpaperIsSetOnceAndEdgePanelOnlyWithPermission() throws Exception {
        // Storing version 2 first makes start-up skip the wallpaper, and without the permission
        // the edge setting stays 1.
        app.getSharedPreferences("launcher_prefs", 0).edit()
                .putInt("lock_wallpaper_version", 2).commit();
        Settings.Secure.putInt(app.getContentResolver(), "edge_enable", 1);
        launch();
        // A short wait gives any background work time to run before the test checks that nothing
        // changed.
        Thread.sleep(300);
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "edge_enable"));
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK));
    }
}
