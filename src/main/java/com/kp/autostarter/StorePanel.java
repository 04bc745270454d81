package com.kp.autostarter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The "KwickPOS apps" panel, slid in from the right edge of whichever surface
 * opened it, over a scrim that closes it when tapped.
 *
 * It draws all of its own rows against one fixed set of colors and sizes rather
 * than asking the theme.
 */
final class StorePanel extends FrameLayout {

  /** The surface that opened the panel, and does the work when the operator acts. */
  interface Host {
    AppCatalog catalog();

    void refreshCatalog(Runnable onDone);

    void installFromCatalog(AppCatalog.Entry entry);

    void uninstallPackage(String pkg, String name);

    void openPackage(String pkg);

    void showPaymentChooser();
  }

  private final Host host;
  private final ApkInstaller installer;
  private final View scrim;
  private final LinearLayout panel;
  private final LinearLayout content;

  private boolean checking;
  private Runnable onClosed;

  /**
   * hostWidth is in pixels, like the dp() values it is compared with. At density 1: a 1280 host
   * gives 1280 - 240 = 1040; a 1400 host gives 1160, capped to 1040; a 900 host gives 660, which
   * is under 720, so the sheet is 900 wide.
   */
  StorePanel(Context context, Host host, int hostWidth) {
    super(context);
    this.host = host;
    installer = ApkInstaller.get(context);

    scrim = new View(context);
    scrim.setBackgroundColor(Ui.SCRIM);
    scrim.setOnClickListener(v -> close());
    // It's a way to get out, not something a user needs announced.
    scrim.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // A side sheet that leaves 240dp of the host visible, capped at 1040dp;
    // when that would leave it under 720dp wide, it fills the host instead.
    int width =
        hostWidth - dp(240) >= dp(720) ? Math.min(hostWidth - dp(240), dp(1040)) : hostWidth;
    // Narrower panels get less padding.
    int pad = width < dp(800) ? dp(28) : dp(40);
    panel = new LinearLayout(context);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(pad, pad, pad, dp(24));
    GradientDrawable sheet = new GradientDrawable();
    sheet.setColor(Color.WHITE);
    // Square to the edge it slides in from, rounded on the outside, so the sheet
    // reads as anchored to the screen margin rather than floating in it.
    float r = width < hostWidth ? dp(28) : 0;
    // GradientDrawable radii come as x,y pairs clockwise from top-left, so only the two left
    // corners are rounded. A full-width sheet gets r = 0 and has no rounded corners.
    sheet.setCornerRadii(new float[] {r, r, 0, 0, 0, 0, r, r});
    panel.setBackground(sheet);
    panel.setElevation(dp(16));
    // Taps on the panel must not reach the scrim beneath it.
    panel.setClickable(true);
    panel.setAccessibilityPaneTitle("KwickPOS apps");

    // Header. The close affordance is a 48dp target and says what it does.
    LinearLayout header = new LinearLayout(context);
    header.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout titles = new LinearLayout(context);
    titles.setOrientation(LinearLayout.VERTICAL);
    TextView title = Ui.text(context, "KwickPOS apps", 34, 800, Ui.INK);
    title.setLetterSpacing(-0.02f);
    titles.addView(title);
    TextView sub =
        Ui.text(
            context,
            "Install and update the apps this tablet needs to run KwickPOS.",
            16,
            500,
            Ui.MUTED);
    sub.setPadding(0, dp(6), 0, 0);
    titles.addView(sub);
    // Zero width with weight 1 gives the titles whatever is left, so a long subtitle wraps instead
    // of squeezing the 48dp close button.
    header.addView(titles, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

    ImageView close = new ImageView(context);
    close.setImageResource(R.drawable.ic_close);
    close.setImageTintList(ColorStateList.valueOf(Ui.INK));
    close.setScaleType(ImageView.ScaleType.CENTER);
    close.setBackground(
        Ui.pressable(
            Ui.rounded(Ui.SOFT, dp(24), dp(1), Ui.LINE), Color.parseColor("#14000000")));
    close.setContentDescription("Close KwickPOS apps");
    close.setClickable(true);
    close.setFocusable(true);
    close.setOnClickListener(v -> close());
    header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
    panel.addView(header);

    ScrollView scroll = new ScrollView(context);
    content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(0, dp(24), 0, dp(8));
    scroll.addView(content);
    // Zero height with weight 1 fills the space below the header, so only the rows scroll and the
    // header stays in place.
    panel.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

    // Pinned to the end edge of the host.
    LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.END;
    addView(panel, lp);

    // Built once here so the sheet already has rows when open() measures and slides it.
    render();
  }

  /**
   * Rebuilt on every catalog/installer change so the rows reflect live state.
   * More than one installed payment app shows a conflict banner above the rows.
   */
  void render() {
    Context c = getContext();
    // Everything is cleared first, so calling render() repeatedly replaces the rows instead of
    // adding to them.
    content.removeAllViews();
    AppCatalog catalog = host.catalog();

    List<AppCatalog.Entry> pays = new ArrayList<>();
    for (AppCatalog.Entry p : catalog.payments()) {
      if (AppCatalog.isInstalled(c, p.packageName)) {
        pays.add(p);
      }
    }

    // The banner appears only when two or more catalog payment apps are installed at once; a
    // single one is the normal case.
    if (pays.size() > 1) {
      content.addView(conflictBanner(pays), blockLp(0, 8));
    }

    // POS apps first.
    List<View> rows = new ArrayList<>();
    for (AppCatalog.Entry e : catalog.apps) {
      if (AppCatalog.Entry.POS.equals(e.category)) {
        rows.add(appRow(e));
      }
    }
    // Every installed payment app gets a row. An empty slot shows instead when
    // nothing is set up yet, because that state has a next step.
    if (pays.isEmpty()) {
      // A catalog that lists no payment apps gets no payment slot at all, not even the empty one.
      if (!catalog.payments().isEmpty()) {
        rows.add(emptyPaymentRow());
      }
    } else {
      for (AppCatalog.Entry p : pays) {
        rows.add(appRow(p));
      }
    }
    // Then everything that isn't on the home screen, other than the launcher.
    for (AppCatalog.Entry e : catalog.apps) {
      if (!e.isOnHomeScreen() && !e.isLauncher()) {
        rows.add(appRow(e));
      }
    }
    // The launcher comes last.
    for (AppCatalog.Entry e : catalog.apps) {
      if (e.isLauncher()) {
        rows.add(appRow(e));
      }
    }
    // Dividers go only between rows: none after the last row, and none when there are no rows.
    for (int i = 0; i < rows.size(); i++) {
      content.addView(rows.get(i));
      if (i < rows.size() - 1) {
        content.addView(divider());
      }
    }

    // The footer always comes last, even when there are no rows.
    content.addView(footer(catalog), blockLp(20, 0));
  }

  /**
   * Installer state is checked before the installed version, so a queued, downloading or
   * installing job replaces the Install, Update or Open choice. After that, a negative installed
   * version means not installed. A catalog version higher than the installed one means Update.
   * Equal or lower means Up to date.
   */
  private View appRow(AppCatalog.Entry e) {
    Context c = getContext();
    LinearLayout row = rowShell(Ui.appBadge(c, e.packageName, 56));

    LinearLayout text = new LinearLayout(c);
    text.setOrientation(LinearLayout.VERTICAL);
    text.addView(Ui.singleLine(Ui.text(c, e.name, 18, 700, Ui.INK)));

    ApkInstaller.State state = installer.state(e.packageName);
    long installed = AppCatalog.installedVersion(c, e.packageName);
    String installedName = AppCatalog.installedVersionName(c, e.packageName);
    String kind = e.kindLabel();
    TextView action;

    if (state == ApkInstaller.State.DOWNLOADING) {
      // progressBar treats this as a percentage of its 240dp track.
      int pct = installer.progress(e.packageName);
      LinearLayout progress = new LinearLayout(c);
      progress.setOrientation(LinearLayout.HORIZONTAL);
      progress.setGravity(Gravity.CENTER_VERTICAL);
      progress.setPadding(0, dp(8), 0, 0);
      progress.addView(progressBar(pct), new LinearLayout.LayoutParams(dp(240), dp(6)));
      TextView pctText =
          Ui.text(c, "Downloading " + e.versionName + " · " + pct + "%", 15, 600, Ui.MUTED);
      pctText.setPadding(dp(12), 0, 0, 0);
      progress.addView(pctText);
      text.addView(progress);
      action = Ui.button(c, "Cancel", false);
      action.setOnClickListener(v -> installer.cancel(e.packageName));
    } else if (state == ApkInstaller.State.QUEUED) {
      text.addView(caption("Waiting for the install ahead of it…"));
      action = Ui.button(c, "Cancel", false);
      action.setOnClickListener(v -> installer.cancel(e.packageName));
    } else if (state == ApkInstaller.State.NEEDS_CONFIRM) {
      text.addView(caption("Tap Confirm, then Install on the Android screen"));
      action = Ui.button(c, "Confirm", true);
      action.setOnClickListener(v -> installer.confirm(e.packageName));
    } else if (state == ApkInstaller.State.INSTALLING) {
      text.addView(caption("Installing " + e.versionName + "…"));
      action = Ui.button(c, "Installing", false);
      // Disabled with no listener; the half alpha is the only visual cue that it can't be tapped.
      action.setEnabled(false);
      action.setAlpha(0.5f);
    } else if (installed < 0) {
      text.addView(caption(kind + " · " + e.versionName + " · Not installed"));
      action = Ui.button(c, "Install", true);
      action.setOnClickListener(v -> host.installFromCatalog(e));
    } else if (e.versionCode > installed) {
      // The newer catalog version is shown in red.
      SpannableStringBuilder line = new SpannableStringBuilder(kind + " · " + installedName + " → ");
      // The span starts after the arrow, so only the catalog version name is red. Exclusive bounds
      // keep text appended later uncolored.
      int at = line.length();
      line.append(e.versionName);
      line.setSpan(new ForegroundColorSpan(Ui.RED), at, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.addView(caption(line));
      action = Ui.button(c, "Update", true);
      action.setOnClickListener(v -> host.installFromCatalog(e));
    } else {
      text.addView(caption(kind + " · " + installedName + " · Up to date"));
      // The app you are running should not invite you to open it.
      if (e.packageName.equals(c.getPackageName())) {
        action = Ui.button(c, "Installed", false);
        action.setEnabled(false);
        action.setAlpha(0.5f);
      } else {
        action = Ui.button(c, "Open", false);
        action.setOnClickListener(v -> host.openPackage(e.packageName));
      }
    }

    row.addView(text, textLp());
    // Every action is the same 132x48dp, so buttons line up down the list whatever their label.
    row.addView(action, new LinearLayout.LayoutParams(dp(132), dp(48)));
    return row;
  }

  /** The payment slot when nothing is installed: it has to be possible to act. */
  private View emptyPaymentRow() {
    Context c = getContext();
    // A null package is what makes appBadge draw the dashed empty-slot badge.
    LinearLayout row = rowShell(Ui.appBadge(c, null, 56));
    LinearLayout text = new LinearLayout(c);
    text.setOrientation(LinearLayout.VERTICAL);
    text.addView(Ui.text(c, "Payment app", 18, 700, Ui.INK));
    text.addView(caption("Not set up · choose the one this tablet uses"));
    row.addView(text, textLp());
    TextView action = Ui.button(c, "Choose", true);
    action.setOnClickListener(x -> host.showPaymentChooser());
    row.addView(action, new LinearLayout.LayoutParams(dp(132), dp(48)));
    return row;
  }

  private View conflictBanner(List<AppCatalog.Entry> pays) {
    Context c = getContext();
    LinearLayout banner = new LinearLayout(c);
    banner.setOrientation(LinearLayout.VERTICAL);
    banner.setPadding(dp(20), dp(18), dp(20), dp(18));
    banner.setBackground(Ui.rounded(Color.parseColor("#FDF3F2"), dp(16), dp(1.5f), Ui.RED));
    // Polite live region: screen readers announce the banner when a re-render adds it, without
    // interrupting speech.
    banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

    LinearLayout head = new LinearLayout(c);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(Ui.icon(c, R.drawable.ic_warning, 26, Ui.RED));
    String count = pays.size() == 2 ? "Two" : String.valueOf(pays.size());
    TextView headText =
        Ui.text(c, count + " payment apps are installed", 18, 700, Ui.INK);
    headText.setPadding(dp(12), 0, 0, 0);
    head.addView(headText);
    banner.addView(head);

    StringBuilder names = new StringBuilder();
    // Joins names as "A and B" for two and "A, B and C" for three.
    for (int i = 0; i < pays.size(); i++) {
      if (i > 0) {
        names.append(i == pays.size() - 1 ? " and " : ", ");
      }
      names.append(pays.get(i).name);
    }
    TextView body =
        Ui.text(
            c,
            names
                + " can't run together, so one of them won't take payments. Uninstall the one"
                + " this tablet doesn't use.",
            15,
            500,
            Ui.MUTED);
    body.setLineSpacing(0, 1.2f);
    // 38dp indent = 26dp warning icon + 12dp gap, so the body lines up with the heading text, not
    // the icon.
    body.setPadding(dp(38), dp(6), 0, dp(14));
    banner.addView(body);

    LinearLayout actions = new LinearLayout(c);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setPadding(dp(38), 0, 0, 0);
    for (AppCatalog.Entry p : pays) {
      TextView uninstall = Ui.button(c, "Uninstall " + p.name, false);
      // Each button captures its own entry, so it uninstalls only that app.
      uninstall.setOnClickListener(v -> host.uninstallPackage(p.packageName, p.name));
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(48));
      lp.rightMargin = dp(12);
      actions.addView(uninstall, lp);
    }
    banner.addView(actions);
    return banner;
  }

  private View footer(AppCatalog catalog) {
    Context c = getContext();
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    String status;
    // Priority: an in-flight check first, then the last successful check time, then a device-clock
    // problem, then the plain unreachable message. A checkedAt of zero or less counts as never
    // checked.
    if (checking) {
      status = "Checking catalog.example…";
    } else if (catalog.checkedAt > 0) {
      status =
          "Checked catalog.example at "
              + DateFormat.getTimeFormat(c).format(new Date(catalog.checkedAt));
    } else if (AppCatalog.lastFetchClockProblem) {
      // Never say "couldn't reach" when the device's own clock is to blame:
      // tell the operator the thing actually worth fixing.
      status =
          "This tablet's date is wrong. Turn on automatic date & time to check catalog.example.";
    } else {
      status = "Couldn't reach catalog.example. Showing the built-in app list.";
    }
    TextView statusText = Ui.text(c, status, 15, 500, Ui.MUTED);
    row.addView(statusText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    TextView again = Ui.text(c, "Check again", 15, 700, Ui.RED);
    again.setGravity(Gravity.CENTER);
    // Keeps the text link a usable touch target though the text itself is only 15sp.
    again.setMinHeight(dp(44));
    again.setPadding(dp(8), 0, dp(4), 0);
    again.setClickable(!checking);
    again.setFocusable(true);
    again.setAlpha(checking ? 0.4f : 1f);
    again.setOnClickListener(v -> checkAgain());
    row.addView(again);
    return row;
  }

  /** Refreshes the catalog, showing the checking state until the host reports back. */
  void checkAgain() {
    // Taps while a refresh is outstanding are ignored. The host must run onDone, on success or
    // failure, or the panel stays in the checking state.
    if (checking) {
      return;
    }
    checking = true;
    // Rendered before the request so the footer shows the checking text straight away.
    render();
    host.refreshCatalog(
        () -> {
          checking = false;
          render();
        });
  }

  private LinearLayout rowShell(View badge) {
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(16), 0, dp(16));
    row.addView(badge, new LinearLayout.LayoutParams(dp(56), dp(56)));
    return row;
  }

  private LinearLayout.LayoutParams textLp() {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    // Margins keep the text 18dp off the badge and 16dp off the button. Zero width with weight 1
    // makes a long name ellipsize instead of pushing the button out.
    lp.leftMargin = dp(18);
    lp.rightMargin = dp(16);
    return lp;
  }

  private LinearLayout.LayoutParams blockLp(int top, int bottom) {
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(top);
    lp.bottomMargin = dp(bottom);
    return lp;
  }

  private TextView caption(CharSequence s) {
    TextView t = Ui.text(getContext(), s, 15, 500, Ui.MUTED);
    t.setPadding(0, dp(4), 0, 0);
    return t;
  }

  private View divider() {
    View d = new View(getContext());
    d.setBackgroundColor(Ui.DIVIDER);
    d.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
    return d;
  }

  private View progressBar(int pct) {
    FrameLayout track = new FrameLayout(getContext());
    track.setBackground(Ui.rounded(Color.parseColor("#EDEDED"), dp(3), 0, 0));
    View fill = new View(getContext());
    fill.setBackground(Ui.rounded(Ui.RED, dp(3), 0, 0));
    // Integer pixels: at density 2 and 45%, 480 * 45 / 100 = 216px of fill.
    track.addView(fill, new LayoutParams(dp(240) * pct / 100, dp(6)));
    return track;
  }

  /** Slides in from the edge, fading the host behind it. */
  void open() {
    scrim.setAlpha(0f);
    scrim.animate().alpha(1f).setDuration(220).start();
    // Posted so the panel has been laid out. Before layout getWidth() is 0, and the sheet would
    // start at rest instead of off the edge.
    panel.post(
        () -> {
          panel.setTranslationX(panel.getWidth());
          panel
              .animate()
              .translationX(0f)
              .setDuration(260)
              .setInterpolator(new DecelerateInterpolator(2f))
              .setListener(null)
              .start();
        });
  }

  void setOnClosed(Runnable r) {
    onClosed = r;
  }

  /** Slides out and reports back so the host can drop its reference. */
  void close() {
    scrim.animate().alpha(0f).setDuration(180).start();
    panel
        .animate()
        .translationX(panel.getWidth())
        .setDuration(200)
        .setListener(
            new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                if (onClosed != null) {
                  onClosed.run();
                }
              }
            })
        .start();
  }

  /**
   * Rounded to the nearest pixel, like every size in the panel.
   */
  private int dp(float value) {
    return Ui.dp(getContext(), value);
  }
}
