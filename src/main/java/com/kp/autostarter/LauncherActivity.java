/*
 * Builds the home screen as one BrandStage: a top bar with the remote-support status and a clock,
 * a row of chevron buttons for installed catalog apps that belong on the home screen, and two
 * controls that open the other-apps sheet and the apps panel. The activity is host to both
 * overlays and listener to the installer, so catalog fetches, install changes and status
 * broadcasts all end in redrawing the home buttons, an open panel or the status row. onResume
 * attaches the status callback and rebuilds the buttons and the sheet's app list; onPause detaches
 * the callback, so a hidden screen gets no status updates.
 */
package com.kp.autostarter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The home screen: the brand stage with the clock and KwickDesk's status, a button for each
 * installed home-screen app, and the controls that open the "other apps" sheet and the KwickPOS
 * apps panel.
 */
public class LauncherActivity extends Activity
        implements AppDrawer.Host, StorePanel.Host, ApkInstaller.Listener {

    /**
     * Loaded at start from the saved copy, or the bundled one when none parses; replaced on the UI
     * thread only when a background fetch returns a non-null catalog.
     */
    private AppCatalog catalog;
    private ApkInstaller installer;
    /**
     * Holds at most one overlay at a time: the drawer normally, the store panel while it is open,
     * and the drawer again once the panel reports it closed.
     */
    private BrandStage stage;
    private AppDrawer drawer;
    /** The open KwickPOS apps panel; null while it is closed. */
    private StorePanel store;
    private LinearLayout status;
    private LinearLayout homeButtons;

    // The upward swipe on the home screen that pulls the sheet up.
    private VelocityTracker swipe;
    /**
     * Raw screen Y of the gesture's ACTION_DOWN; each later event measures its upward pull from
     * here.
     */
    private float swipeStartY;
    /**
     * Becomes true once an upward pull passes the touch slop; it alone decides whether MOVE and UP
     * events drive the drawer.
     */
    private boolean swiping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catalog = AppCatalog.load(this);
        installer = ApkInstaller.get(this);
        // Registering this activity routes install progress to onInstallerChanged and failures to
        // onInstallerError.
        installer.setListener(this);

        stage = new BrandStage(this);
        status = new LinearLayout(this);
        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.addView(status);
        topBar.addView(Ui.gap(this, 32, 0));
        topBar.addView(Ui.clock(this, 48, 18));
        stage.setTopBar(topBar);

        homeButtons = new LinearLayout(this);
        stage.setBelow(homeButtons);

        LinearLayout bottom = new LinearLayout(this);
        // The lambda reads the drawer field at click time, so it is fine that the drawer is only
        // created further down.
        bottom.addView(control(R.drawable.ic_chevron_up, "Other apps", v -> drawer.open()));
        bottom.addView(Ui.gap(this, 16, 0));
        bottom.addView(control(R.drawable.ic_download, "KwickPOS apps", v -> openStore()));
        stage.setBottom(bottom);

        // The drawer gets the display size because the stage has no measured size until layout
        // runs after onCreate.
        DisplayMetrics screen = getResources().getDisplayMetrics();
        // Its apps come in onResume.
        drawer = new AppDrawer(this, this, Collections.emptyList(), screen.widthPixels,
                screen.heightPixels);
        stage.setOverlay(drawer);
        // Touches that reach the stage itself, not a child that takes them, go to swipeUp.
        stage.setOnTouchListener(this::swipeUp);
        setContentView(stage);

        // The wallpaper and edge-panel steps run on every onCreate and decide for themselves
        // whether to act: the tests show the wallpaper set only while no version is stored and the
        // edge setting changed only with the secure-settings permission.
        BrandWallpaper.applyOnceToLockScreen(this);
        DeviceTweaks.hideSamsungEdgePanel(this);
        // Started on every onCreate; the background tests show that a repeated start adds no
        // second chain of checks.
        startForegroundService(new Intent(this, TermuxKeepAliveService.class));
        // Checked once at start, so the panel's footer tells whether the server answers.
        refreshCatalog(() -> {});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A single static callback, so only the resumed screen redraws on a state broadcast; it is
        // cleared in onPause.
        KwickDeskState.onChange = this::showStatus;
        showStatus();
        // Rebuilt on every resume so apps installed or removed while another screen showed appear
        // or vanish here.
        showHomeButtons();
        drawer.setApps(otherApps());
    }

    @Override
    protected void onPause() {
        KwickDeskState.onChange = null;
        super.onPause();
    }

    // ---- home screen ------------------------------------------------------------------------------

    /** Nothing while KwickDesk is unknown; otherwise its state in words. */
    private void showStatus() {
        // Cleared first, so the unknown state falls through to the default case and leaves the row
        // empty.
        status.removeAllViews();
        switch (KwickDeskState.get(this)) {
            case OFF:
                status.addView(Ui.iconLabel(this, R.drawable.ic_circle, 18,
                        "Remote support off", 16, Ui.MUTED));
                break;
            case ON:
                status.addView(Ui.iconLabel(this, R.drawable.ic_circle, 18,
                        "Remote support ready", 16, Ui.GREEN));
                break;
            case CONNECTED:
                status.addView(Ui.iconLabel(this, R.drawable.ic_check_circle, 18,
                        "Remote support connected", 16, Ui.GREEN));
                break;
            default:
                break;
        }
    }

    /** A chevron for each installed home-screen app: the POS app, then the payment apps. */
    private void showHomeButtons() {
        homeButtons.removeAllViews();
        List<AppCatalog.Entry> apps = new ArrayList<>();
        for (AppCatalog.Entry e : catalog.apps) {
            // An entry needs both tests, so a catalog app that is not installed gets no button and
            // a non-home-screen app never gets one.
            if (e.isOnHomeScreen() && AppCatalog.isInstalled(this, e.packageName)) {
                apps.add(e);
            }
        }
        // false sorts before true, and the sort is stable.
        apps.sort(Comparator.comparing(AppCatalog.Entry::isPayment));
        for (int i = 0; i < apps.size(); i++) {
            AppCatalog.Entry e = apps.get(i);
            TextView button = Ui.singleLine(Ui.text(this, e.name, 22, 700, Color.WHITE));
            button.setGravity(Gravity.CENTER);
            button.setPadding(dp(28), 0, dp(28), 0);
            // The first has a rounded end; each one after it nests into the one before.
            ChevronDrawable art = new ChevronDrawable(Ui.RED, dp(28), dp(16), i > 0);
            art.setPressedColor(Ui.RED_PRESSED);
            button.setBackground(art);
            button.setClickable(true);
            button.setOnClickListener(v -> openPackage(e.packageName));
            // Zero width with weight 1 makes the buttons share the row equally at a fixed 88dp
            // height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(88), 1);
            // A negative 20dp left margin pulls each later button over the right end of the one
            // before it, which the nested chevron shape is drawn to meet.
            lp.leftMargin = i > 0 ? -dp(20) : 0;
            homeButtons.addView(button, lp);
        }
    }

    /**
     * Builds an outlined, clickable and focusable icon-and-label pill; both bottom controls use
     * it.
     */
    private LinearLayout control(int icon, String label, View.OnClickListener onClick) {
        LinearLayout control = Ui.iconLabel(this, icon, 22, label, 18, Ui.INK);
        control.setPadding(dp(20), dp(14), dp(24), dp(14));
        control.setBackground(Ui.outlined(this, 16));
        control.setClickable(true);
        control.setFocusable(true);
        control.setOnClickListener(onClick);
        return control;
    }

    /** An upward swipe that starts on the bare home screen pulls the sheet up under the finger. */
    private boolean swipeUp(View v, MotionEvent e) {
        // The tracker is created lazily and dropped at UP or CANCEL, so each gesture starts with
        // empty velocity history.
        if (swipe == null) {
            swipe = VelocityTracker.obtain();
        }
        // Screen coordinates, as in AppDrawer, so the moving sheet doesn't skew the velocity.
        MotionEvent raw = MotionEvent.obtain(e);
        raw.setLocation(e.getRawX(), e.getRawY());
        swipe.addMovement(raw);
        raw.recycle();
        // Positive when the finger has moved up: a DOWN at 700 and a MOVE at 600 give 100. On
        // ACTION_DOWN it is computed from the previous start but not used.
        float pulled = swipeStartY - e.getRawY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swipeStartY = e.getRawY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only an upward pull beyond the slop starts a drag; downward or small movements
                // leave swiping false and never touch the drawer.
                if (!swiping && pulled > ViewConfiguration.get(this).getScaledTouchSlop()) {
                    swiping = true;
                    drawer.beginDrag();
                }
                if (swiping) {
                    // The pull is passed as a fraction of the drawer's travel, so a 100px pull on
                    // a 1000px travel gives 0.1.
                    drawer.dragTo(pulled / drawer.travel());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    // Units of 1000 give pixels per second; upward motion gives a negative Y
                    // velocity, which release uses to decide between opening and closing.
                    swipe.computeCurrentVelocity(1000);
                    drawer.release(swipe.getYVelocity());
                }
                swipe.recycle();
                swipe = null;
                break;
            default:
                break;
        }
        // Returning true claims the gesture from its DOWN, so its MOVE and UP events keep arriving
        // here.
        return true;
    }

    private void openStore() {
        // A fresh panel is made on each open, sized to the stage's current width.
        store = new StorePanel(this, this, stage.getWidth());
        // Clearing the field on close stops refresh() from rendering a panel that is gone, and the
        // drawer becomes the overlay again.
        store.setOnClosed(() -> {
            store = null;
            stage.setOverlay(drawer);
        });
        stage.setOverlay(store);
        store.open();
    }

    /** The state of the apps changed: the home buttons and an open panel show it. */
    private void refresh() {
        showHomeButtons();
        if (store != null) {
            store.render();
        }
    }

    /** Every launchable activity other than this launcher and the home-screen apps. */
    private List<LauncherApp> otherApps() {
        PackageManager pm = getPackageManager();
        // Every activity that answers MAIN with the LAUNCHER category is listed, so a package with
        // two such activities gives two entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<LauncherApp> apps = new ArrayList<>();
        for (ResolveInfo r : pm.queryIntentActivities(main, 0)) {
            String pkg = r.activityInfo.packageName;
            AppCatalog.Entry entry = catalog.find(pkg);
            // Skips this launcher and any package the catalog puts on the home screen; packages
            // missing from the catalog are kept.
            if (pkg.equals(getPackageName()) || (entry != null && entry.isOnHomeScreen())) {
                continue;
            }
            apps.add(new LauncherApp(r.loadLabel(pm).toString(), r.loadIcon(pm),
                    new ComponentName(pkg, r.activityInfo.name)));
        }
        // Case-insensitive, so "alpha" sorts before "Mid" and "Zeta" rather than after the
        // capitals.
        apps.sort(Comparator.comparing(a -> a.label, String.CASE_INSENSITIVE_ORDER));
        return apps;
    }

    // ---- AppDrawer.Host ---------------------------------------------------------------------------

    @Override
    public void launchApp(LauncherApp app) {
        // NEW_TASK with RESET_TASK_IF_NEEDED starts or brings up the app as its own task, as a
        // launcher would; the sheet is then closed behind it.
        startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(app.component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        drawer.close();
    }

    @Override
    public void showAppOptions(View anchor, LauncherApp app) {
        String pkg = app.component.getPackageName();
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(0, dp(8), 0, dp(8));
        menu.setBackground(Ui.rounded(Color.WHITE, dp(16), dp(1), Ui.LINE));
        // The last argument makes the popup focusable, so it takes input while shown.
        PopupWindow popup = new PopupWindow(menu, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popup.setElevation(dp(8));
        menu.addView(option(R.drawable.ic_info, "App info", v -> {
            // Each option dismisses the popup before acting, so the menu is gone when the settings
            // or uninstall screen appears.
            popup.dismiss();
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", pkg, null)));
        }));
        menu.addView(option(R.drawable.ic_trash, "Uninstall", v -> {
            popup.dismiss();
            uninstallPackage(pkg, app.label);
        }));
        popup.showAsDropDown(anchor);
    }

    private LinearLayout option(int icon, String label, View.OnClickListener onClick) {
        LinearLayout option = Ui.iconLabel(this, icon, 20, label, 17, Ui.INK);
        option.setPadding(dp(20), dp(12), dp(32), dp(12));
        option.setBackground(Ui.pressable(Ui.rounded(Color.WHITE, 0, 0, 0),
                Color.parseColor("#14000000")));
        option.setClickable(true);
        option.setOnClickListener(onClick);
        return option;
    }

    // ---- StorePanel.Host --------------------------------------------------------------------------

    @Override
    public AppCatalog catalog() {
        return catalog;
    }

    @Override
    public void refreshCatalog(Runnable onDone) {
        // The background fetch is given the application context rather than the activity.
        Context app = getApplicationContext();
        // The fetch runs on a plain thread; its result is applied on the UI thread, where all
        // views and the catalog field are touched.
        new Thread(() -> {
            AppCatalog fetched = AppCatalog.fetch(app);
            runOnUiThread(() -> {
                // A failed fetch leaves the old catalog in place, yet refresh and onDone still
                // run, so the caller always learns that the check ended.
                if (fetched != null) {
                    catalog = fetched;
                }
                refresh();
                onDone.run();
            });
        }).start();
    }

    @Override
    public void installFromCatalog(AppCatalog.Entry entry) {
        // Without the unknown-sources grant the operator is sent to that setting for this package
        // and the install is dropped; they must start it again after allowing it.
        if (!installer.canInstall()) {
            // Android lets an app install others only once the operator allows it there.
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", getPackageName(), null)));
            return;
        }
        installer.install(entry);
    }

    @Override
    public void uninstallPackage(String pkg, String name) {
        // Hands the package to the system's uninstall confirmation; the display name is not used.
        startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pkg, null)));
    }

    @Override
    public void openPackage(String pkg) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        // A package with no launcher activity gives no intent, and the tap then does nothing.
        if (launch != null) {
            startActivity(launch);
        }
    }

    @Override
    public void showPaymentChooser() {
        // The chooser's pick goes through installFromCatalog, so it meets the same
        // install-permission check.
        PaymentChooser.show(this, catalog.payments(), this::installFromCatalog);
    }

    // ---- ApkInstaller.Listener --------------------------------------------------------------------

    @Override
    public void onInstallerChanged() {
        // Any installer change re-renders the home buttons and an open panel.
        refresh();
    }

    @Override
    public void onInstallerError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts density-independent pixels to pixels for this screen through Ui.dp.
     */
    private int dp(float value) {
        return Ui.dp(this, value);
    }
}
