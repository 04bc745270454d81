/*
 * Builds a payment-app chooser dialog entirely in code: a title, a note naming every app, one
 * tappable row per app, and Cancel and Install buttons. The first app starts selected. The current
 * choice lives in a one-element array shared by the row click listeners, the refresh runnable and
 * the Install listener. Refresh restyles every row and its radio and relabels the Install button,
 * so it runs once after all rows exist and again on each tap. Install dismisses the dialog and
 * hands the chosen entry to the callback; Cancel only dismisses.
 */
package com.kp.autostarter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

/**
 * Dialog for picking one payment app from a list. The choice is handed to a callback; the
 * dialog never installs anything itself.
 */
final class PaymentChooser {

    private PaymentChooser() {}

    /**
     * @param paymentApps the payment apps to choose from (nothing is shown if empty)
     * @param onInstall   receives the entry the operator chose and clicked install
     */
    static void show(Context context, List<AppCatalog.Entry> paymentApps,
                     Consumer<AppCatalog.Entry> onInstall) {
        // Besides showing nothing, this guard keeps paymentApps.get(0) below from throwing on an
        // empty list.
        if (paymentApps.isEmpty()) return;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(context, 32), dp(context, 32), dp(context, 32), dp(context, 28));
        panel.setBackground(Ui.rounded(Color.WHITE, dp(context, 24), 0, 0));

        TextView title = Ui.text(context, "Choose a payment app", 28, 800, Ui.INK);
        title.setLetterSpacing(-0.02f);
        panel.addView(title);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < paymentApps.size(); i++) {
            if (i > 0) {
                // Joins names with commas and "and" before the last: [A] gives "A", [A, B] gives
                // "A and B", [A, B, C] gives "A, B and C".
                names.append(i == paymentApps.size() - 1 ? " and " : ", ");
            }
            names.append(paymentApps.get(i).name);
        }
        TextView note = Ui.text(context, "This tablet uses one payment app. "
                + names + " can't be installed together.", 16, 500, Ui.MUTED);
        note.setLineSpacing(0, 1.3f);
        note.setPadding(0, dp(context, 8), 0, dp(context, 20));
        panel.addView(note);

        // The chosen row is drawn in red; tapping another row changes the choice.
        TextView install = Ui.button(context, "", true);
        // One-element arrays let the lambdas change shared state while the captured locals stay
        // effectively final.
        final AppCatalog.Entry[] selected = {paymentApps.get(0)};
        final LinearLayout[] rowViews = new LinearLayout[paymentApps.size()];
        // Shared row-look re-render -- called on each selection and once initially.
        Runnable refresh = () -> {
            for (int i = 0; i < paymentApps.size(); i++) {
                // Rows are matched by object identity, so only the exact entry instance from the
                // list counts as selected.
                boolean on = paymentApps.get(i) == selected[0];
                rowViews[i].setBackground(on
                        ? Ui.rounded(Color.parseColor("#FDF3F2"), dp(context, 16), dp(context, 2), Ui.RED)
                        : Ui.rounded(Color.WHITE, dp(context, 16), dp(context, 1), Ui.LINE_STRONG));
                rowViews[i].setSelected(on);
                // Relies on child order badge, labels, radio; adding a child earlier in the row
                // would restyle the wrong view.
                rowViews[i].getChildAt(2).setBackground(on
                        ? radioOn(context) : Ui.rounded(Color.WHITE, dp(context, 12),
                                dp(context, 2), Color.parseColor("#BDBDB9")));
            }
            install.setText("Install " + selected[0].name);
        };
        for (int i = 0; i < paymentApps.size(); i++) {
            AppCatalog.Entry app = paymentApps.get(i);
            // Row: app badge, name / description and version, radio.
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16));
            row.setClickable(true);
            row.setFocusable(true);
            row.setContentDescription(app.name + ", " + app.description);
            row.addView(Ui.appBadge(context, app.packageName, 52),
                    new LinearLayout.LayoutParams(dp(context, 52), dp(context, 52)));
            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(Ui.text(context, app.name, 18, 700, Ui.INK));
            // An empty description falls back to "Payment app"; the version follows a middle dot,
            // e.g. "Payment app · 3.2".
            TextView meta = Ui.text(context, (app.description.isEmpty()
                    ? "Payment app" : app.description) + " \u00b7 " + app.versionName,
                    15, 500, Ui.MUTED);
            meta.setPadding(0, dp(context, 4), 0, 0);
            labels.addView(meta);
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            labelParams.leftMargin = dp(context, 16);
            row.addView(labels, labelParams);
            // The radio is the row's third child; refresh finds it with getChildAt(2).
            View radio = new View(context);
            row.addView(radio, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));
            // Each tap stores this row's entry and restyles all rows, so exactly one row looks
            // selected.
            row.setOnClickListener(v -> { selected[0] = app; refresh.run(); });
            rowViews[i] = row;
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only rows after the first get a top margin, giving 12dp gaps between rows and none
            // above the first.
            if (i > 0) rowParams.topMargin = dp(context, 12);
            panel.addView(row, rowParams);
        }

        // Actions: Cancel and Install, right-aligned.
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END);
        TextView cancel = Ui.button(context, "Cancel", false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(context, 48)));
        LinearLayout.LayoutParams installParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(context, 48));
        installParams.leftMargin = dp(context, 12);
        // The dialog is dismissed before the callback runs, so anything the callback opens is not
        // shown behind it.
        install.setOnClickListener(v -> {
            dialog.dismiss();
            onInstall.accept(selected[0]);
        });
        actions.addView(install, installParams);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dp(context, 24);
        panel.addView(actions, actionsParams);

        // Must run after the loop: before then rowViews holds nulls and refresh would throw.
        refresh.run();
        dialog.setContentView(panel);
        // At most 600dp wide, keeping a margin on narrower screens.
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets only the panel's own rounded background show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is min(600dp, screen width − 32dp); e.g. at density 2 on a 1000px-wide screen,
            // 1200 vs 936, so 936px.
            window.setLayout(Math.min(dp(context, 600),
                    context.getResources().getDisplayMetrics().widthPixels - dp(context, 32)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /** The selected radio: a red ring with a red center dot. */
    private static Drawable radioOn(Context context) {
        GradientDrawable ring =
                Ui.rounded(Color.WHITE, dp(context, 12), dp(context, 2), Ui.RED);
        GradientDrawable dot =
                Ui.rounded(Ui.RED, dp(context, 6), 0, 0);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{ring, dot});
        int inset = dp(context, 6);
        // Insetting the dot layer 6dp on every side of the 24dp radio leaves a 12dp dot centered
        // inside the ring.
        layers.setLayerInset(1, inset, inset, inset, inset);
        return layers;
    }

    private static int dp(Context context, float value) {
        return Ui.dp(context, value);
    }
}
