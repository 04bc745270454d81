/*
 * Test helper that sets up the simulated tablet and drives the launcher's views under Robolectric.
 * launch clears static state left by earlier tests before it builds the activity. install
 * registers packages with the shadow package manager. startCatalogServer runs a catalog server in
 * a separate JVM, shared by the whole test JVM through the static process field, and
 * catalogMissing hides that server's apps.json until it is closed. The view helpers walk the view
 * tree in pre-order, and idle and waitFor run the main looper so that work posted from background
 * threads lands before a test asserts.
 */
package com.kp.autostarter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part around the app: the tablet's apps, the catalog server stand-in, and time. */
final class Host {

    /**
     * Read once when the class loads; if the stubs.dir property is absent, new File(null) throws a
     * NullPointerException and the class fails to initialize.
     */
    static final File STUBS = new File(System.getProperty("stubs.dir"));
    /**
     * Null until the first startCatalogServer call, then the one child process for this JVM; the
     * method is synchronized, so two callers can't both start it.
     */
    private static Process catalogServer;

    private Host() {}

    /** The launcher as the tablet starts it, with nothing left over from an earlier test. */
    static LauncherActivity launch() throws Exception {
        // Nulls the private static field instance by reflection, so nothing held by an earlier
        // test's ApkInstaller carries into this test.
        Field instance = ApkInstaller.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppCatalog.lastFetchClockProblem = false;
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // those steps posted to the main looper.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Puts an app on the tablet; a label makes it launchable. */
    static void install(String pkg, long versionCode, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(versionCode);
        // A version code of 420 gives versionName "v420", which is the text StorePanelTest expects
        // in a row.
        info.versionName = "v" + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // With a null label the package is installed but has no launcher activity. Otherwise it
        // gets a MAIN/LAUNCHER activity named pkg + ".Main", such as com.kwickpos.android.Main,
        // which the Open test checks.
        if (label != null) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
            try {
                pm.addIntentFilterForActivity(main, filter);
            } catch (Exception e) {
                // addIntentFilterForActivity declares a checked exception, so it is rethrown as a
                // test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the catalog server stand-in (stubs/) once for this JVM. */
    static synchronized void startCatalogServer() throws Exception {
        // Runs the server on the same java.home, with the classpath from stubs.classes and
        // STUBS/www as the folder to serve; the shutdown hook destroys it when this JVM exits.
        if (catalogServer == null) {
            catalogServer = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("stubs.classes"),
                    "stubs.CatalogServer", new File(STUBS, "www").getPath())
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(catalogServer::destroy));
        }
        // Probes port 443 even when the process already exists, until a connection succeeds. That
        // is up to 101 tries 100 ms apart, about 10 s, after which the last connect error is
        // rethrown.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), 443)) {
                return;
            } catch (Exception notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The stand-in answers 404 for apps.json until closed. */
    static AutoCloseable catalogMissing() throws Exception {
        startCatalogServer();
        File served = new File(STUBS, "www/download/apps.json");
        File aside = new File(STUBS, "apps.json.aside");
        // Moving the file out of www makes the server's regular-file check fail, so it answers
        // 404. The failure message fires if apps.json is already absent.
        if (!served.renameTo(aside)) {
            throw new AssertionError("apps.json not served");
        }
        // Closing moves the file back; the result of that rename is not checked.
        return () -> aside.renameTo(served);
    }

    static void idle() {
        // Runs the tasks that are due on the main looper now, including those posted from other
        // threads before this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while other threads do their work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with 10 ms of sleep each, about 10 s in all; the check runs after each
        // idle so that posted results are seen.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Every shown text under root, in layout order. */
    static List<String> texts(View root) {
        // Order is pre-order, as in views; isShown drops views that are hidden themselves or
        // through an ancestor.
        List<String> out = new ArrayList<>();
        for (TextView t : views(root, TextView.class)) {
            if (t.isShown()) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /** The shown view whose text is exactly text. */
    static TextView text(View root, String text) {
        // The first match in pre-order wins; the failure message lists every shown text to help
        // diagnose a miss.
        for (TextView t : views(root, TextView.class)) {
            if (t.isShown() && t.getText().toString().equals(text)) {
                return t;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + texts(root));
    }

    /** Taps text, or the nearest clickable view that holds it. */
    static void tap(View root, String label) {
        View v = text(root, label);
        // Climbs from the label to its nearest clickable ancestor, such as a button's container,
        // then idles so that the click's posted work runs.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /**
     * Recursive pre-order: root comes before its children, and children come in index order.
     * views(panel, View.class) therefore lists every view.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(views(group.getChildAt(i), type));
            }
        }
        return out;
    }
}
