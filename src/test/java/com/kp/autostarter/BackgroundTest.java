/*
 * Robolectric tests of the parts that run without the home screen: the screensaver's content once
 * attached, its check of the system's chosen screensavers, and the keep-alive service's probe of a
 * local web port each minute. The keep-alive test runs a real HTTP server on loopback and steps
 * two loopers by hand: the main looper advances time, the service's checker looper runs the
 * probes, and a semaphore holds each reply until the main looper has moved on.
 */
package com.kp.autostarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextClock;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** What runs without the home screen: the screensaver and the keep-alive monitor. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screensaverShowsTheBrandBackgroundAndTheClock() throws Exception {
        // Only created; Robolectric does not attach a dream to a window, so the test builds one
        // itself.
        KwickposScreenSaver dream = Robolectric.buildService(KwickposScreenSaver.class).create().get();
        // The system's part: the window that it attaches a dream to.
        Window window = (Window) Class.forName("com.android.internal.policy.PhoneWindow")
                .getConstructor(Context.class).newInstance(dream);
        // The window is given the dream's window manager and its decor view added to it, then set
        // into the dream's private mWindow field so onAttachedToWindow finds a real window.
        window.setWindowManager(dream.getSystemService(WindowManager.class), null, null);
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        ReflectionHelpers.setField(dream, "mWindow", window);
        dream.onAttachedToWindow();

        assertFalse(dream.isInteractive());
        assertTrue(dream.isFullscreen());
        View content = window.getDecorView();
        ImageView background = Host.views(content, ImageView.class).get(0);
        assertEquals(R.drawable.screensaver_background,
                shadowOf(background.getDrawable()).getCreatedFromResId());
        assertEquals(ImageView.ScaleType.CENTER_CROP, background.getScaleType());
        // The content holds exactly two TextClock views.
        assertEquals(2, Host.views(content, TextClock.class).size());
    }

    @Test
    public void screensaverKnowsWhetherItIsTheSelectedOne() {
        // With nothing stored in the setting, the screensaver is not selected.
        assertFalse(KwickposScreenSaver.isSelected(app));
        String key = "screensaver_components";
        // A comma-separated list with a space after the comma still matches, so entries are read
        // without that leading space.
        Settings.Secure.putString(app.getContentResolver(), key,
                "com.other/.Dream, com.kp.autostarter/.KwickposScreenSaver");
        assertTrue(KwickposScreenSaver.isSelected(app));
        // An entry that is no component name is passed over without an error and gives false.
        Settings.Secure.putString(app.getContentResolver(), key, "com.other/.Dream,not a name");
        assertFalse(KwickposScreenSaver.isSelected(app));
    }

    @Test
    public void keepAliveProbesTheLocalWebPortEveryMinuteWhileTermuxIsInstalled() throws Exception {
        ServiceController<TermuxKeepAliveService> monitor =
                Robolectric.buildService(TermuxKeepAliveService.class).create().startCommand(0, 1);
        // The private checkHandler is read by reflection; its looper is separate from the main one
        // and is idled by hand.
        Looper checker = ReflectionHelpers.<Handler>getField(monitor.get(), "checkHandler").getLooper();
        shadowOf(checker).idle();
        assertEquals(2, shadowOf(monitor.get()).getLastForegroundNotificationId());
        // With the watched package absent, the first check only logs that it skips and sends no
        // probe.
        assertEquals(List.of("Termux not installed, skipping check"), checks());

        Host.install("com.termux", 118, null);
        AtomicInteger probes = new AtomicInteger();
        // The web port answers once the main thread has gone on, so a probe that holds the main
        // thread times out.
        Semaphore mainFree = new Semaphore(0);
        // The handler counts each probe, holds its reply for up to five seconds for a permit, then
        // answers 500 with no body; the expected log shows such a reply still counts as running
        // normally.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8888), 0);
        web.createContext("/index.php", exchange -> {
            probes.incrementAndGet();
            try {
                mainFree.tryAcquire(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        web.start();
        try {
            // A second start adds no second chain of checks.
            monitor.startCommand(0, 2);
            minute(checker, mainFree);
            assertEquals(1, probes.get());
            minute(checker, mainFree);
            assertEquals(2, probes.get());
        } finally {
            // With the server stopped, the third minute's probe finds nothing listening and logs
            // that the services are not responding.
            web.stop(0);
        }
        minute(checker, mainFree);
        assertEquals(List.of("Termux not installed, skipping check", "Services are running normally",
                "Services are running normally", "Services not responding"), checks());

        monitor.destroy();
        // Five more minutes after destroy add no check, so destroy stops the chain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(4, checks().size());
    }

    /** A minute passes on the main thread; then the web port may answer and the check ends. */
    private static void minute(Looper checker, Semaphore mainFree) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Permits accumulate, so releasing one each minute frees exactly one held reply, or waits
        // for the next probe if none is held.
        mainFree.release();
        shadowOf(checker).idle();
    }

    private static List<String> checks() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TermuxKeepAlive")) {
            // Keeps only check outcomes from the tag's log lines, dropping any other messages
            // logged under it.
            if (item.msg.contains("Termux not") || item.msg.startsWith("Services")) {
                out.add(item.msg);
            }
        }
        return out;
    }
}
