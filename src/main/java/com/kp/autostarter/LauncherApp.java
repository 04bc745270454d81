package com.kp.autostarter;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/** One launchable activity on the tablet, as the "other apps" sheet shows it. */
final class LauncherApp {

    final String label;
    final Drawable icon;
    /** The activity that a tap starts. */
    final ComponentName component;

    LauncherApp(String label, Drawable icon, ComponentName component) {
        this.label = label;
        this.icon = icon;
        this.component = component;
    }
}
