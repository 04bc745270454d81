package com.kp.autostarter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher in its host, Robolectric, on the 1280×800 landscape tablet of
 * robolectric.properties, with the catalog server stand-in running. It saves a picture of the
 * screen. Not one of the tests; README.md gives the command and its settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        Host.startCatalogServer();
        // The tablet's clock is this machine's.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        for (String pkg : System.getProperty("installed", "").split(",")) {
            if (!pkg.isEmpty()) {
                Host.install(pkg, 1, pkg);
            }
        }
        String kwickDesk = System.getProperty("kwickdesk");
        if (kwickDesk != null) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(KwickDeskState.ACTION_STATE).putExtra(kwickDesk, true));
        }
        View screen = Host.launch().getWindow().getDecorView();
        // Time for the check at start to answer.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            Host.idle();
        }
        String tap = System.getProperty("tap");
        if (tap != null) {
            Host.tap(screen, tap);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File(System.getProperty("picture", "target/home.png"));
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + file.getAbsolutePath());
    }
}
