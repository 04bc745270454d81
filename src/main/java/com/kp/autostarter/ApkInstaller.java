/*
 * Runs one app install at a time. install() queues a catalog entry, and next() starts the head of
 * the queue on a background thread that downloads the APK into the cache, checks its package name
 * and streams it into a committed PackageInstaller session. The system's answer comes back through
 * onUserActionRequired and onInstallResult, and each outcome ends in finish(), which clears that
 * package's state and calls next() so the queue keeps moving. Background work posts its changes to
 * the per-package maps through the main-looper handler. Only the cancel flags are read off that
 * thread, which is why that map is concurrent.
 */
package com.kp.autostarter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads APKs listed in the catalog and installs them through a
 * PackageInstaller session.
 *
 * The file is downloaded with HttpURLConnection into the app's own cache and
 * streamed into a PackageInstaller.Session. One install runs at a time; progress
 * and errors are reported through a listener.
 */
final class ApkInstaller
{
    private static final String TAG = "ApkInstaller";

    /** Receives progress and state. */
    interface Listener
    {
        /**
         * Called after any change to a state or a progress value, so the screen can re-read
         * state() and progress().
         */
        void onInstallerChanged();

        /** The installer could not continue - already worded for the user. */
        void onInstallerError(String message);
    }

    enum State
    {
        IDLE,
        /** Waiting behind another install. */
        QUEUED,
        DOWNLOADING,
        /** Handed to the system installer. */
        INSTALLING,
        /** The system wants a confirmation. */
        NEEDS_CONFIRM
    }

    /**
     * Created lazily by get() and kept for the rest of the process.
     */
    private static ApkInstaller instance;

    /**
     * Always the application context, as get() passes it in.
     */
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * A missing key means IDLE, so finish() can simply remove the key.
     */
    private final Map<String, State> states = new HashMap<>();
    /**
     * Download percent from 0 to 100, set only when the server sent a content length.
     */
    private final Map<String, Integer> progress = new HashMap<>();
    /**
     * Set by next() and cancel() and read by the download thread after every chunk, so it must be
     * safe across threads.
     */
    private final Map<String, Boolean> cancelled = new ConcurrentHashMap<>();
    /**
     * Entries waiting for their turn; the active entry has already been polled out.
     */
    private final ArrayDeque<AppCatalog.Entry> queue = new ArrayDeque<>();
    /**
     * Session id per package, recorded once createSession returns so cancel() can abandon a
     * session that is waiting for confirmation.
     */
    private final Map<String, Integer> sessions = new HashMap<>();
    /**
     * Kept so confirm() can show the same system prompt again later.
     */
    private final Map<String, Intent> confirmations = new HashMap<>();

    /**
     * Package now downloading or installing; it stays set until finish() runs for it, which blocks
     * next().
     */
    private String active;
    private Listener listener;

    private ApkInstaller(Context context)
    {
        this.context = context;
        // Sessions left behind by an earlier process are never resumed.
        abandonLeftoverSessions();
    }

    /**
     * Synchronized so two first calls cannot build two instances; the application context is kept
     * so the singleton holds no activity.
     */
    static synchronized ApkInstaller get(Context context)
    {
        if (instance == null)
        {
            instance = new ApkInstaller(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A session that fails to abandon is logged, and the loop still tries the rest.
     */
    private void abandonLeftoverSessions()
    {
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        for (final PackageInstaller.SessionInfo session : installer.getMySessions())
        {
            try
            {
                installer.abandonSession(session.getSessionId());
                Log.d(TAG, "Abandoned leftover install session for " + session.getAppPackageName());
            }
            catch (Exception e)
            {
                Log.w(TAG, "Could not abandon session " + session.getSessionId() + ": " + e.getMessage());
            }
        }
    }

    void setListener(Listener listener)
    {
        this.listener = listener;
    }

    State state(String packageName)
    {
        final State state = states.get(packageName);
        return state == null ? State.IDLE : state;
    }

    int progress(String packageName)
    {
        final Integer value = progress.get(packageName);
        return value == null ? 0 : value;
    }

    /**
     * Every non-IDLE state counts, QUEUED and NEEDS_CONFIRM included, so install() ignores a
     * repeat request until finish() runs.
     */
    boolean isBusy(String packageName)
    {
        return state(packageName) != State.IDLE;
    }

    /**
     * install() does not check this itself.
     */
    boolean canInstall()
    {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    void install(AppCatalog.Entry entry)
    {
        if (isBusy(entry.packageName))
        {
            return;
        }
        // If nothing is active, next() moves this entry straight on to DOWNLOADING.
        states.put(entry.packageName, State.QUEUED);
        queue.add(entry);
        changed();
        next();
    }

    private void next()
    {
        // One install at a time: finish() clears active and then calls next() again.
        if (active != null || queue.isEmpty())
        {
            return;
        }
        final AppCatalog.Entry entry = queue.poll();
        active = entry.packageName;
        states.put(entry.packageName, State.DOWNLOADING);
        progress.put(entry.packageName, 0);
        // The flag is reset for this run, since a stale true would stop the new download at once.
        cancelled.put(entry.packageName, false);
        changed();
        new Thread(() ->
        {
            try
            {
                // Null means the user cancelled, and download() has already posted finish().
                final File apk = download(entry);
                if (apk == null)
                {
                    return;
                }
                // Runs before any session exists, so a wrong file never reaches the installer.
                verify(apk, entry);
                // Posted because the state maps are only changed on the main thread.
                main.post(() ->
                {
                    states.put(entry.packageName, State.INSTALLING);
                    changed();
                });
                // The thread ends after commit. active stays set until the receiver calls
                // onInstallResult, so queued installs wait for the system's answer.
                commit(apk, entry);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Install of " + entry.packageName + " failed: " + e.getMessage());
                // A wrong date gets its own message, since retrying cannot help.
                final String reason;
                if (isClockProblem(e))
                {
                    reason = "This tablet's date is wrong, so tillpoint.example can't be checked. "
                            + "Turn on automatic date & time in Settings, then try again.";
                }
                else
                {
                    reason = "Couldn't install " + entry.name + ": " + e.getMessage();
                }
                // finish() clears active, so a failed install lets the next queued one start.
                main.post(() -> finish(entry.packageName, reason));
            }
        }).start();
    }

    /**
     * True when the failure looks like the tablet's clock rather than the
     * network or the server: a certificate was rejected as expired or not yet
     * valid somewhere in the cause chain.
     */
    static boolean isClockProblem(Throwable t)
    {
        // Walks the cause chain, so a wrapper whose cause is a CertificateExpiredException returns
        // true on the second step.
        while (t != null)
        {
            if (t instanceof CertificateExpiredException
                    || t instanceof CertificateNotYetValidException)
            {
                return true;
            }
            // Some failures only name the date problem in their text, so the messages are checked
            // as well.
            final String message = t.getMessage();
            if (message != null && (message.contains("verifyTimestamp")
                    || message.contains("not yet valid") || message.contains("expired")))
            {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    void cancel(String packageName)
    {
        switch (state(packageName))
        {
            case QUEUED:
                // Removed from the queue first so the next() call inside finish() cannot start it.
                queue.removeIf(e -> e.packageName.equals(packageName));
                finish(packageName, null);
                break;
            // The download thread sees the flag at its next chunk and posts finish() itself, so
            // the state stays DOWNLOADING until then. Once an install is INSTALLING, cancel does
            // nothing.
            case DOWNLOADING:
                cancelled.put(packageName, true);
                break;
            case NEEDS_CONFIRM:
                // May be null if the posted sessions.put has not run yet; finish() still runs.
                final Integer session = sessions.get(packageName);
                if (session != null)
                {
                    try
                    {
                        context.getPackageManager().getPackageInstaller().abandonSession(session);
                    }
                    catch (Exception e)
                    {
                        // Already gone; nothing left to clean up.
                    }
                }
                finish(packageName, null);
                break;
            default:
                break;
        }
    }

    /** The system wants a confirmation, so it is shown right away. */
    void onUserActionRequired(String packageName, Intent intent)
    {
        // Stored before confirm() so the prompt can be shown again if the user leaves it.
        states.put(packageName, State.NEEDS_CONFIRM);
        confirmations.put(packageName, intent);
        changed();
        confirm(packageName);
    }

    /** Shows the system's confirmation for a pending install. */
    void confirm(String packageName)
    {
        final Intent intent = confirmations.get(packageName);
        if (intent == null)
        {
            return;
        }
        try
        {
            // A copy with NEW_TASK, because the context is the application context rather than an
            // activity.
            context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (Exception e)
        {
            Log.w(TAG, "Could not show install confirmation for " + packageName + ": " + e.getMessage());
        }
    }

    /** Downloads to our own cache, straight over HTTP - no browser involved. */
    private File download(AppCatalog.Entry entry) throws Exception
    {
        final File dir = new File(context.getCacheDir(), "apk");
        if (!dir.exists() && !dir.mkdirs())
        {
            throw new Exception("no space for the download");
        }
        // Named after the package so onInstallResult can find it for deletion; a second download
        // of the same package overwrites it.
        final File file = new File(dir, entry.packageName + ".apk");

        final HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
        // 10 seconds to connect and 20 seconds of silence between reads before the read fails.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new Exception("download failed (HTTP " + connection.getResponseCode() + ")");
            }
            // Is -1 when the server sends no length; the total > 0 check below then skips
            // progress.
            final long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) > 0)
                {
                    // Checked once per 64 KB chunk, so a cancel takes effect within one read.
                    if (Boolean.TRUE.equals(cancelled.get(entry.packageName)))
                    {
                        main.post(() -> finish(entry.packageName, null));
                        return null;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0)
                    {
                        // For example, 3,276,800 of 10,000,000 bytes gives 32. A post goes out
                        // only when the whole percent changes, so there are about 101 posts at
                        // most.
                        final int percent = (int) (done * 100 / total);
                        if (percent != lastPercent)
                        {
                            lastPercent = percent;
                            main.post(() -> {
                                progress.put(entry.packageName, percent);
                                changed();
                            });
                        }
                    }
                }
            }
            return file;
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** Refuse a file that is not the app we were asked for before anything runs. */
    private void verify(File file, AppCatalog.Entry entry) throws Exception
    {
        // Parses the APK's manifest from the file; null when it cannot be read as an app.
        final PackageInfo info = context.getPackageManager()
                .getPackageArchiveInfo(file.getPath(), 0);
        if (info == null)
        {
            throw new Exception("the downloaded file isn't a valid app");
        }
        if (!entry.packageName.equals(info.packageName))
        {
            throw new Exception("the downloaded file is " + info.packageName
                    + ", not " + entry.packageName);
        }
    }

    /** Stream the APK into a PackageInstaller session and commit it. */
    private void commit(File apk, AppCatalog.Entry entry) throws Exception
    {
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // A full install replaces the whole app rather than adding split parts.
        final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(entry.packageName);
        // Gives the system the total size before any bytes are written.
        params.setSize(apk.length());
        // Ask the system to skip its confirmation where it allows that; if it
        // still asks, the request arrives through onUserActionRequired.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

        // The session stays staged until commit or abandon, which is why the constructor cleans up
        // leftovers.
        final int sessionId = installer.createSession(params);
        // Posted to the main thread like the other map writes; until it runs, cancel() cannot find
        // this session.
        main.post(() -> sessions.put(entry.packageName, sessionId));
        final PackageInstaller.Session session = installer.openSession(sessionId);
        try
        {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length()))
            {
                final byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, read);
                }
                // Flushes the staged bytes to storage before commit hands them to the system.
                session.fsync(out);
            }

            // FLAG_MUTABLE because the system fills in STATUS and, for a
            // STATUS_PENDING_USER_ACTION install, the EXTRA_INTENT that carries
            // the confirmation.
            final Intent callback = new Intent(context, InstallStatusReceiver.class)
                    .putExtra(InstallStatusReceiver.EXTRA_APP_PACKAGE, entry.packageName)
                    .putExtra(InstallStatusReceiver.EXTRA_APP_NAME, entry.name);
            // The sessionId as request code keeps each install's PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT cannot overwrite another install's package extras.
            session.commit(PendingIntent.getBroadcast(context, sessionId, callback,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
        catch (Exception e)
        {
            // Nothing will be installed, so the staged session and its space go too.
            session.abandon();
            // Rethrown so next() reports the error and posts finish().
            throw e;
        }
        finally
        {
            // Closing only releases this handle; a committed session carries on in the system.
            session.close();
        }
        Log.d(TAG, "Install session committed for " + entry.packageName);
    }

    /** Called from InstallStatusReceiver once the system has decided. */
    void onInstallResult(String packageName, boolean success, String message)
    {
        // The downloaded file is no longer needed either way.
        new File(new File(context.getCacheDir(), "apk"), packageName + ".apk").delete();
        // A null error means success, so finish() reports nothing; a failure message goes to the
        // listener.
        finish(packageName, success ? null : message);
    }

    /**
     * Each outcome ends here for its package: completed, failed, cancelled, or a queued entry
     * removed.
     */
    private void finish(String packageName, String error)
    {
        states.remove(packageName);
        progress.remove(packageName);
        cancelled.remove(packageName);
        sessions.remove(packageName);
        confirmations.remove(packageName);
        // A queued package that is cancelled is not active, so its finish() must not free the
        // running install's slot.
        if (packageName.equals(active))
        {
            active = null;
        }
        changed();
        if (error != null && listener != null)
        {
            listener.onInstallerError(error);
        }
        // Runs last, after the state is cleared, so the freed slot goes to the next queued entry.
        next();
    }

    private void changed()
    {
        if (listener != null)
        {
            listener.onInstallerChanged();
        }
    }
}
