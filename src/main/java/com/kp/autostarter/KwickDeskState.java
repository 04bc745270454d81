package com.kp.autostarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Mirrors the KwickDesk companion app's state in our own shared preferences, fed by its
 * com.kwickpos.support.action.STATE broadcasts.
 */
public class KwickDeskState extends BroadcastReceiver {

    private static final String TAG = "KwickDeskState";

    /** What the broadcast's ready/connected flags map to. */
    enum State { UNKNOWN, OFF, ON, CONNECTED }

    /** KwickDesk's own package. */
    static final String PACKAGE = "com.kwickpos.support";

    /** The broadcast action KwickDesk reports its state with. */
    static final String ACTION_STATE = "com.kwickpos.support.action.STATE";

    /** Run after each received state, if set; null when nobody is listening. */
    static Runnable onChange;

    private static final String PREFS = "launcher_prefs";
    private static final String KEY_STATE = "kwickdesk_state";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored and leaves the stored state untouched.
        if (!ACTION_STATE.equals(intent.getAction())) return;
        boolean ready = intent.getBooleanExtra("ready", false);
        // "connected" takes precedence: connected gives CONNECTED whatever ready is, ready alone
        // gives ON, and neither gives OFF. A broadcast never produces UNKNOWN.
        State state = intent.getBooleanExtra("connected", false) ? State.CONNECTED
                : ready ? State.ON : State.OFF;
        Log.d(TAG, "KwickDesk reported " + state);
        prefs(context).edit().putString(KEY_STATE, state.name()).apply();
        // Read into a local first, so clearing onChange between the null check and run() cannot
        // throw.
        Runnable wired = onChange;
        if (wired != null) wired.run();
    }

    /**
     * KwickDesk's state — UNKNOWN if it isn't installed, otherwise whatever state it last sent
     * (UNKNOWN until it's said anything).
     */
    static State get(Context context) {
        // Checked before the stored value, so a state left behind by an uninstalled copy reads as
        // UNKNOWN.
        if (!AppCatalog.isInstalled(context, PACKAGE)) return State.UNKNOWN;
        try {
            return State.valueOf(prefs(context).getString(KEY_STATE, State.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            // A stored name that matches no State constant reads as UNKNOWN instead of throwing.
            return State.UNKNOWN;
        }
    }

    /** Clears the stored state. */
    static void reset(Context context) {
        prefs(context).edit().remove(KEY_STATE).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
