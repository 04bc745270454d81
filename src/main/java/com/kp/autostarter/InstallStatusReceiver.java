/*
 * Turns each install session's result broadcast into a call on ApkInstaller. The package and app
 * names come from extras put on the install intent; the status and the installer's message come
 * from PackageInstaller extras. Success, and each failure kind with its own text, goes to
 * onInstallResult as a success flag plus an optional message. A pending user action passes the
 * system's confirmation intent to onUserActionRequired instead.
 */
package com.kp.autostarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Receives the outcome of each APK install session and hands it to ApkInstaller.
 */
public class InstallStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallStatusReceiver";

    /** Extras carried through from the install intent. */
    static final String EXTRA_APP_NAME = "com.kp.autostarter.APP_NAME";
    static final String EXTRA_APP_PACKAGE = "com.kp.autostarter.APP_PACKAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_APP_PACKAGE);
        String appName = intent.getStringExtra(EXTRA_APP_NAME);
        // Defaulting to STATUS_FAILURE means a broadcast without a status extra falls to the
        // default branch and is reported as a failed install.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.d(TAG, packageName + " install status " + status + " " + statusMessage);
        ApkInstaller installer = ApkInstaller.get(context);

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                installer.onInstallResult(packageName, true, null);
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // For STATUS_PENDING_USER_ACTION the system puts the confirmation screen's intent
                // in EXTRA_INTENT; it is passed on, not started here.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    installer.onUserActionRequired(packageName, confirm);
                } else {
                    // Without that intent there is nothing to show, so the install is reported as
                    // failed.
                    installer.onInstallResult(packageName, false,
                            "Couldn't show the install screen for " + appName);
                }
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                // The installed copy conflicts with the new one, e.g. a different signature.
                installer.onInstallResult(packageName, false, appName + " couldn't be updated"
                        + ": the installed copy was signed differently. Uninstall it first,"
                        + " then install again.");
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // The install was cancelled; report it without a message.
                installer.onInstallResult(packageName, false, null);
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                installer.onInstallResult(packageName, false,
                        "Not enough storage to install " + appName + ".");
                break;
            default:
                // Any other failure, with the installer's message if there is one.
                installer.onInstallResult(packageName, false, "Couldn't install " + appName
                        + (statusMessage != null ? ": " + statusMessage : "."));
                break;
        }
    }
}
