package com.kp.autostarter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * The toolkit every screen of the apk uses, so there is one place that decides
 * what the product looks like. Views are built in code.
 */
final class Ui {
  static final int RED = Color.parseColor("#C22A27");
  static final int RED_PRESSED = Color.parseColor("#9E1F1C");
  static final int INK = Color.parseColor("#1B1B19");
  static final int MUTED = Color.parseColor("#5F5F5B");
  static final int FAINT = Color.parseColor("#8A8A86");
  static final int LINE = Color.parseColor("#E2E2E2");
  static final int LINE_STRONG = Color.parseColor("#DADADA");
  static final int DIVIDER = Color.parseColor("#E8E8E8");
  static final int SOFT = Color.parseColor("#F4F4F4");
  static final int GREEN = Color.parseColor("#1F8A4C");
  static final int DANGER = Color.parseColor("#B0231F");

  static final int SCRIM = Color.parseColor("#6B1B1B19"); // 42% of INK

  private Ui() {}

  /**
   * Rounds to whole pixels: at density 1.5, dp(1.5f) = 2.25 gives 2; at 2.625, dp(1) gives 3.
   */
  static int dp(Context c, float value) {
    return Math.round(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, c.getResources().getDisplayMetrics()));
  }

  /**
   * Keyed by weight and held for the whole process. A SparseArray has no locking, so the cache
   * relies on calls from a single thread.
   */
  private static final SparseArray<Typeface> FONTS = new SparseArray<>();

  /**
   * Urbanist from the bundled variable font, with the weight set on its axis.
   * Falls back to the system sans-serif at that weight if it can't be built.
   * Cached per weight.
   */
  static Typeface font(Context c, int weight) {
    Typeface cached = FONTS.get(weight);
    if (cached != null) {
      return cached;
    }
    Typeface face;
    try {
      face =
          new Typeface.Builder(c.getAssets(), "fonts/Urbanist.ttf")
              .setFontVariationSettings("'wght' " + weight)
              .setWeight(weight)
              .build();
    } catch (Exception e) {
      face = null;
    }
    // Either an exception or a null result from build() ends up here.
    if (face == null) {
      face = Typeface.create(Typeface.SANS_SERIF, weight, false);
    }
    FONTS.put(weight, face);
    return face;
  }

  static TextView text(Context c, CharSequence s, float sp, int weight, int color) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTypeface(font(c, weight));
    t.setTextColor(color);
    // Without font padding a view's height hugs the glyphs, so callers' dp paddings are the real
    // spacing.
    t.setIncludeFontPadding(false);
    return t;
  }

  /** One line, ellipsized: for text that must survive an oversized font scale. */
  static TextView singleLine(TextView t) {
    t.setSingleLine(true);
    t.setEllipsize(TextUtils.TruncateAt.END);
    return t;
  }

  static GradientDrawable rounded(int fill, float radiusPx, int strokePx, int stroke) {
    GradientDrawable d = new GradientDrawable();
    d.setShape(GradientDrawable.RECTANGLE);
    d.setColor(fill);
    d.setCornerRadius(radiusPx);
    // Pass 0 for no border; the stroke color is then ignored.
    if (strokePx > 0) {
      d.setStroke(strokePx, stroke);
    }
    return d;
  }

  /** A pressed-state ripple over a drawable. */
  static Drawable pressable(Drawable base, int rippleColor) {
    // The base also serves as the mask, so the ripple is clipped to its rounded shape.
    return new RippleDrawable(ColorStateList.valueOf(rippleColor), base, base);
  }

  static Drawable outlined(Context c, float radiusDp) {
    GradientDrawable card =
        rounded(Color.WHITE, dp(c, radiusDp), dp(c, 1), LINE);
    return pressable(card, Color.parseColor("#14000000"));
  }

  /** A monochrome icon, tinted unless the tint is 0. */
  static ImageView icon(Context c, int res, int sizeDp, int tint) {
    ImageView v = new ImageView(c);
    v.setImageResource(res);
    // Zero is also Color.TRANSPARENT, so a fully transparent tint can't be asked for; 0 keeps the
    // drawable's own colors.
    if (tint != 0) {
      v.setImageTintList(ColorStateList.valueOf(tint));
    }
    v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
    // Decorative; the text beside it carries the meaning.
    v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return v;
  }

  /** An icon followed by its label, both in the same color. */
  static LinearLayout iconLabel(
      Context c, int res, int sizeDp, String label, float sp, int color) {
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(icon(c, res, sizeDp, color));
    TextView t = text(c, label, sp, 600, color);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.leftMargin = dp(c, 8);
    row.addView(t, lp);
    return row;
  }

  /** Fixed space, as a view, for callers that build with addView. */
  static View gap(Context c, int widthDp, int heightDp) {
    View v = new View(c);
    v.setLayoutParams(
        new LinearLayout.LayoutParams(dp(c, widthDp), dp(c, heightDp)));
    return v;
  }

  /** The tablet's wall clock: the time above the date, aligned to the end. */
  static LinearLayout clock(Context c, float timeSp, float dateSp) {
    LinearLayout col = new LinearLayout(c);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.END);
    TextClock time = new TextClock(c);
    time.setFormat12Hour("h:mm");
    time.setFormat24Hour("H:mm");
    styleClock(c, time, timeSp, 700, INK);
    // Tabular digits keep every digit the same width, so the time doesn't shift as minutes change.
    time.setFontFeatureSettings("tnum");
    time.setLetterSpacing(-0.02f);
    col.addView(
        time, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    TextClock date = new TextClock(c);
    date.setFormat12Hour("EEE, MMM d");
    // The date has no hour, so both formats are identical.
    date.setFormat24Hour("EEE, MMM d");
    styleClock(c, date, dateSp, 500, MUTED);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // The gap scales with the date size but is applied as dp: 20sp gives 6dp.
    lp.topMargin = dp(c, dateSp * 0.3f);
    col.addView(date, lp);
    return col;
  }

  private static void styleClock(Context c, TextClock t, float sp, int weight, int color) {
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTypeface(font(c, weight));
    t.setTextColor(color);
    t.setIncludeFontPadding(false);
  }

  /**
   * A rounded-square badge for an app row. KwickPOS itself gets the brand K;
   * no package (an empty payment slot) gets a red card mark in a dashed red
   * outline; anything else a white tap-to-pay, NFC or card mark on red.
   */
  static View appBadge(Context c, String packageName, int sizeDp) {
    FrameLayout badge = new FrameLayout(c);
    badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    if ("com.kwickpos.android".equals(packageName)) {
      ImageView mark = new ImageView(c);
      mark.setImageResource(R.drawable.ic_k_mark);
      badge.addView(mark, new FrameLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
      return badge;
    }
    boolean emptySlot = packageName == null;
    boolean ttp = false;
    int glyph;
    if (emptySlot) {
      glyph = R.drawable.ic_card;
      GradientDrawable tile =
          rounded(Color.WHITE, dp(c, sizeDp * 0.26f), 0, 0);
      tile.setStroke(
          dp(c, 1.5f),
          RED,
          dp(c, 5),
          dp(c, 3));
      badge.setBackground(tile);
    } else {
      // Locale.US keeps lowercasing stable under any device locale, so "TTP" and "ttp" both match.
      String pkg = packageName.toLowerCase(Locale.US);
      ttp = pkg.contains("ttp");
      glyph = ttp ? R.drawable.ic_tap_phone : pkg.contains("nfc") ? R.drawable.ic_nfc : R.drawable.ic_card;
      badge.setBackground(rounded(RED, dp(c, sizeDp * 0.26f), 0, 0));
    }
    ImageView mark = new ImageView(c);
    mark.setImageResource(glyph);
    mark.setImageTintList(ColorStateList.valueOf(emptySlot ? RED : Color.WHITE));
    // The glyph fills 52% of the badge: 29.12dp inside a 56dp badge.
    int inner = dp(c, sizeDp * 0.52f);
    badge.addView(mark, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
    // A fixed square: the badge must not reflow with the label at a large font scale.
    badge.setMinimumWidth(dp(c, sizeDp));
    badge.setMinimumHeight(dp(c, sizeDp));
    return badge;
  }

  /** A button with 12dp corners and 700 weight: filled red, or white and outlined. */
  static TextView button(Context c, String label, boolean filled) {
    TextView b = text(c, label, 16, 700, filled ? Color.WHITE : INK);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(c, 20), 0, dp(c, 20), 0);
    // The ripple is 20% white on the red button and 8% black on the white one. The height comes
    // from the caller's layout params, since no vertical padding is set.
    b.setBackground(
        filled
            ? pressable(rounded(RED, dp(c, 12), 0, 0), Color.parseColor("#33FFFFFF"))
            : pressable(
                rounded(Color.WHITE, dp(c, 12), dp(c, 1), LINE_STRONG),
                Color.parseColor("#14000000")));
    b.setClickable(true);
    b.setFocusable(true);
    return b;
  }
}
