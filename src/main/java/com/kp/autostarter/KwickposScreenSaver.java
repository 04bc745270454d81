/*
 * Shows a screensaver as a dream: a full-screen brand background with a clock in the top-right
 * corner, built in code when the dream's window attaches. A separate static check reads the secure
 * screensaver setting and reports whether this service is one of the configured components.
 */
package com.kp.autostarter;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The KwickPOS screensaver: the brand background with a clock in the top-right corner.
 */
public class KwickposScreenSaver extends DreamService {

    private static final String SCREENSAVER_COMPONENTS = "screensaver_components";

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A non-interactive dream ends on user input, so a touch dismisses the screensaver instead
        // of reaching the views.
        setInteractive(false);
        setFullscreen(true);
        // Keeps the screen at normal brightness rather than dimmed while the dream runs.
        setScreenBright(true);

        FrameLayout root = new FrameLayout(this);
        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.screensaver_background);
        // CENTER_CROP fills the whole screen while keeping the image's aspect ratio, cropping
        // whatever overflows.
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setContentDescription("KwickPOS");
        root.addView(background, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Clock in the top-right corner, over the background.
        LinearLayout clock = Ui.clock(this, 48, 18);
        FrameLayout.LayoutParams clockPlacement = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        clockPlacement.topMargin = Ui.dp(this, 32);
        clockPlacement.rightMargin = Ui.dp(this, 40);
        root.addView(clock, clockPlacement);

        setContentView(root);
    }

    /** Whether KwickPOS is the selected screensaver. */
    static boolean isSelected(Context context) {
        // The setting holds a comma-separated list of flattened component names; a null value
        // means none is set.
        String configured = Settings.Secure.getString(
                context.getContentResolver(), SCREENSAVER_COMPONENTS);
        if (configured == null) return false;
        ComponentName ours = new ComponentName(context, KwickposScreenSaver.class);
        for (String flattened : configured.split(",")) {
            // trim allows spaces after commas; a malformed entry unflattens to null, which never
            // equals our component, so it is skipped.
            if (ours.equals(ComponentName.unflattenFromString(flattened.trim()))) return true;
        }
        return false;
    }
}
