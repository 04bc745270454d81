/*
 * Runs a foreground service that, once a minute, checks whether the Termux package is installed
 * and sends a HEAD probe to a local web endpoint on port 8888, logging whether it answers.
 * onCreate starts a private HandlerThread and the notification channel. onStartCommand starts
 * monitoring once, posting a runnable that reposts itself after each check, so the blocking HTTP
 * call stays off the main thread. onDestroy removes the pending runnable and quits the thread,
 * ending the cycle.
 */
package com.kp.autostarter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;

public class TermuxKeepAliveService extends Service {
    private static final String TAG = "TermuxKeepAlive";
    private static final String CHANNEL_ID = "TermuxMonitorChannel";
    private static final int NOTIFICATION_ID = 2;
    private static final long CHECK_INTERVAL = 60000; // Check every 1 minute
    private static final String TERMUX_PACKAGE = "com.termux";

    /**
     * This handler uses the looper of its own thread, so every check, and its network probe, runs
     * off the main thread.
     */
    private final HandlerThread checkThread = new HandlerThread(TAG);
    private Handler checkHandler;
    /**
     * Stops a repeated onStartCommand from starting a second self-posting chain; it is only read
     * and written in main-thread lifecycle callbacks.
     */
    private boolean isMonitoring = false;

    /**
     * The next run is scheduled only after the check returns, so a slow probe (up to about 6
     * seconds with both timeouts) delays later checks instead of overlapping them.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkAndRestartTermux();
            // Schedule next check
            checkHandler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        checkThread.start();
        checkHandler = new Handler(checkThread.getLooper());
        createNotificationChannel();
        Log.d(TAG, "TermuxKeepAliveService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isMonitoring) {
            startMonitoring();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with isMonitoring false and so begins monitoring again.
        return START_STICKY;
    }

    private void startMonitoring() {
        // The first check is posted with no delay, then repeats every CHECK_INTERVAL.
        isMonitoring = true;
        
        // Start as foreground service (minimal impact)
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("KwickPOS Monitor")
            .setContentText("Monitoring backend services")
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setPriority(NotificationCompat.PRIORITY_MIN) // Minimal priority
            .setOngoing(false) // Can be dismissed if needed
            .setSilent(true) // No sound
            .build());
        
        // Start periodic checks
        checkHandler.post(checkRunnable);
        
        Log.d(TAG, "Started monitoring Termux");
    }

    private void checkAndRestartTermux() {
        try {
            // Check if Termux is installed
            PackageManager pm = getPackageManager();
            try {
                pm.getPackageInfo(TERMUX_PACKAGE, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "Termux not installed, skipping check");
                // The runnable still reschedules after this return, so a later install is picked
                // up by the next check.
                return;
            }

            // Check if services are running by checking web port
            boolean isRunning = isServiceRunning();

            if (!isRunning) {
                Log.d(TAG, "Services not responding");
            } else {
                Log.d(TAG, "Services are running normally");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error in checkAndRestartTermux: " + e.getMessage());
        }
    }

    private boolean isServiceRunning() {
        try {
            URL url = new URL("http://127.0.0.1:8888/index.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            
            // Any status counts: a 404 or 500 gives true because the server answered; only -1 (a
            // reply that is not valid HTTP) or an exception gives false.
            return responseCode > 0; // Any response means service is running
        } catch (Exception e) {
            return false; // Connection failed = service not running
        }
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Termux Monitor",
            NotificationManager.IMPORTANCE_MIN // Minimal importance
        );
        channel.setDescription("Monitors Termux backend services");
        channel.setSound(null, null);
        channel.enableVibration(false);
        
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isMonitoring = false;
        // Removing the pending callback and quitting the thread end the self-posting chain.
        checkHandler.removeCallbacks(checkRunnable);
        // quit discards queued messages; a check already running finishes its current probe first.
        checkThread.quit();
        Log.d(TAG, "TermuxKeepAliveService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
