package com.kp.autostarter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * The "other apps" sheet. A grid of the tablet's launchable apps sliding up from the bottom edge,
 * with a search field (filters as you type) and long-press → App info / Uninstall.
 *
 * The open sheet closes on a tap on the scrim, or on a downward drag or fling started anywhere
 * on the sheet while its list is scrolled to the top.
 */
final class AppDrawer extends FrameLayout {

    /** Launches apps and shows the long-press options for them. */
    interface Host {
        void launchApp(LauncherApp app);
        void showAppOptions(View anchor, LauncherApp app);
    }

    /**
     * A release above 30 % open settles open, unless a downward fling overrides it.
     */
    private static final float OPEN_THRESHOLD = 0.30f;
    /**
     * Fling threshold in dp per second, compared with tracker output computed in px per second
     * after conversion via dp().
     */
    private static final float FLING_VELOCITY_DP = 800f;

    private final Host host;
    private final int touchSlop;
    private final View scrim;
    private final LinearLayout sheet;
    private final EditText searchInput;
    private final ScrollView scroll;
    private final GridLayout grid;
    private final TextView emptyText;
    /**
     * Full travel in px: progress 0 puts the sheet this far below its resting place. For example,
     * screenH 800 gives 680.
     */
    private final int sheetHeight;

    /**
     * 0 = closed … 1 = open. Always clamped to that range by applyProgress.
     */
    private float progress;
    private ValueAnimator settle;
    private VelocityTracker velocity;
    /**
     * downY is re-anchored when a drag is claimed, so after the claim it no longer holds the DOWN
     * position.
     */
    private float downX, downY, dragStartProgress;
    private boolean draggingClosed;
    private List<LauncherApp> apps;
    private String query = "";

    // Keyboard avoidance: how much of this view the keyboard currently covers.
    private int keyboardInset;
    private final Rect visibleFrame = new Rect();
    private final int[] onScreen = new int[2];

    AppDrawer(Context ctx, Host host, List<LauncherApp> apps, int screenW, int screenH) {
        super(ctx);
        this.host = host;
        this.apps = apps;
        this.touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();

        scrim = new View(ctx);
        scrim.setBackgroundColor(Ui.SCRIM);
        // The scrim is clickable only while the sheet is at least partly open (see applyProgress).
        scrim.setOnClickListener(v -> close());
        scrim.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Sides inset from the tablet's edges, wider on large screens.
        int pad = screenW < dp(900) ? dp(24) : dp(40);

        sheet = new LinearLayout(ctx);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(pad, 0, pad, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        float r = dp(28);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        sheet.setBackground(bg);
        sheet.setElevation(dp(16));
        // Tapping the sheet must not fall through to (and close) the scrim behind it.
        sheet.setClickable(true);
        sheet.setAccessibilityPaneTitle("Other apps");

        View handle = new View(ctx);
        handle.setBackground(Ui.rounded(Color.parseColor("#BDBDB9"), dp(3), 0, 0));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(44), dp(5));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.topMargin = dp(14);
        handleLp.bottomMargin = dp(18);
        sheet.addView(handle, handleLp);

        // Heading + search on one row. The search field is min(340 dp, a third of the width).
        LinearLayout titleRow = new LinearLayout(ctx);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(ctx, "Other apps", 34, 800, Ui.INK);
        title.setLetterSpacing(-0.02f);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Created here rather than in searchField() because it is a final field; searchField()
        // only configures it.
        searchInput = new EditText(ctx);
        titleRow.addView(searchField(ctx), new LinearLayout.LayoutParams(
                Math.min(dp(340), screenW / 3), dp(48)));
        sheet.addView(titleRow);

        scroll = new ScrollView(ctx);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, dp(24), 0, dp(32));
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        grid = new GridLayout(ctx);
        // Column count from the padded content width, at least 4.
        int columns = Math.max(4, (screenW - pad * 2) / dp(120));
        grid.setColumnCount(columns);
        content.addView(grid, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        emptyText = Ui.text(ctx, "", 17, 500, Ui.MUTED);
        content.addView(emptyText);

        TextView hint = Ui.text(ctx, "Long-press an app for App info or Uninstall.", 14,
                500, Ui.MUTED);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(28);
        content.addView(hint, hintLp);

        scroll.addView(content);
        sheet.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        sheetHeight = Math.round(screenH * 0.85f);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, sheetHeight);
        lp.gravity = Gravity.BOTTOM;
        addView(sheet, lp);

        // Fill the grid first, then start fully closed, which also makes this view INVISIBLE.
        populate();
        applyProgress(0f);
    }

    /** Magnifier + a hairline-bordered field. Filters the grid live as the user types. */
    private View searchField(Context ctx) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(16), 0, dp(16), 0);
        box.setBackground(Ui.rounded(Ui.SOFT, dp(24), dp(1), Ui.LINE));
        box.addView(Ui.icon(ctx, R.drawable.ic_search, 18, Ui.MUTED));

        searchInput.setHint("Search apps");
        searchInput.setHintTextColor(Ui.MUTED);
        searchInput.setTextColor(Ui.INK);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        searchInput.setTypeface(Ui.font(ctx, 500));
        searchInput.setBackground(null);                 // the field draws the border
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setPadding(dp(10), 0, 0, 0);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Trimming means a whitespace-only query shows every app.
                query = s.toString().trim();
                populate();
            }
        });
        box.addView(searchInput, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return box;
    }

    // ---- grid -------------------------------------------------------------------------------------

    void setApps(List<LauncherApp> apps) {
        this.apps = apps;
        populate();
    }

    private void populate() {
        grid.removeAllViews();
        // Both sides are lowercased with the same default locale, so matching ignores case. An
        // empty query matches all apps.
        String q = query.toLowerCase(Locale.getDefault());
        int shown = 0;
        for (LauncherApp app : apps) {
            if (!q.isEmpty()
                    && !app.label.toLowerCase(Locale.getDefault()).contains(q)) continue;
            // Column weight 1 with width 0 makes every cell share the row width equally.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            lp.setMargins(dp(4), dp(6), dp(4), dp(6));
            grid.addView(cell(app), lp);
            shown++;
        }
        if (shown == 0) {
            emptyText.setText(q.isEmpty()
                    ? "No other apps on this tablet."
                    : "No apps match “" + query + "”. Check the spelling or clear the search.");
            emptyText.setVisibility(VISIBLE);
        } else {
            emptyText.setVisibility(GONE);
        }
    }

    private View cell(LauncherApp app) {
        Context ctx = getContext();
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(0, dp(6), 0, dp(6));
        cell.setBackground(Ui.pressable(new ColorDrawable(Color.TRANSPARENT),
                Color.parseColor("#14000000")));
        cell.setClickable(true);
        cell.setFocusable(true);
        cell.setContentDescription(app.label);

        ImageView icon = new ImageView(ctx);
        icon.setImageDrawable(app.icon);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        cell.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));

        TextView label = Ui.singleLine(Ui.text(ctx, app.label, 14, 500, Ui.INK));
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        cell.addView(label, lp);

        cell.setOnClickListener(v -> host.launchApp(app));
        cell.setOnLongClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Options are anchored to the icon, not the whole cell.
            host.showAppOptions(icon, app);
            return true;
        });
        return cell;
    }

    // ---- open / drag / settle ---------------------------------------------------------------------

    boolean isOpen() { return progress > 0f; }

    /** Full travel distance in px. */
    int travel() { return sheetHeight; }

    private void applyProgress(float p) {
        // Clamped here, so dragTo() and the animator can pass values outside 0..1.
        progress = Math.max(0f, Math.min(1f, p));
        sheet.setTranslationY((1f - progress) * sheetHeight);
        scrim.setAlpha(progress);
        boolean any = progress > 0f;
        scrim.setClickable(any);
        // INVISIBLE rather than GONE, so the sheet keeps its layout while closed.
        setVisibility(any ? VISIBLE : INVISIBLE);
    }

    /** Stops any settle animation and gives the sheet a hardware layer for the drag. */
    void beginDrag() {
        // Cancel first: cancelling still calls onAnimationEnd, which drops the layer. Setting the
        // layer after it keeps the layer for this drag.
        if (settle != null) settle.cancel();
        sheet.setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /** @param p 0 = closed … 1 = open; clamped to that range. */
    void dragTo(float p) {
        applyProgress(p);
    }

    float progress() {
        return progress;
    }

    /** Finger lifted: snap by velocity + position, then ease out. */
    void release(float velocityY) {
        float flingPx = dp(FLING_VELOCITY_DP);
        // velocityY is px/s, positive downward. A fast upward fling opens; otherwise the sheet
        // stays open only if it is not flung down fast and is past 30 %.
        boolean open = velocityY < -flingPx
                || (velocityY <= flingPx && progress > OPEN_THRESHOLD);
        settleTo(open ? 1f : 0f, velocityY);
    }

    void open() {
        beginDrag();
        settleTo(1f, 0f);
    }

    void close() {
        // No-op when already closed, so no animation or keyboard call is started.
        if (!isOpen()) return;
        beginDrag();
        settleTo(0f, 0f);
    }

    /** Animate to a settled state, inheriting the current velocity for a natural feel. */
    private void settleTo(float target, float velocityY) {
        // Only one settle animation runs at a time.
        if (settle != null) settle.cancel();
        if (target == 0f) hideKeyboard();

        float distance = Math.abs(target - progress) * sheetHeight;
        float speed = Math.max(Math.abs(velocityY), dp(FLING_VELOCITY_DP * 2));
        // Duration = distance / speed × 1.6 s, clamped to 120–320 ms. At density 1, a full 680 px
        // close with no fling gives 680 / 1600 × 1600 = 680 ms, clamped to 320. A 340 px move at
        // 8000 px/s gives 68 ms, raised to 120.
        long duration = Math.max(120L, Math.min(320L, (long) (distance / speed * 1000f * 1.6f)));

        settle = ValueAnimator.ofFloat(progress, target);
        settle.setDuration(duration);
        settle.setInterpolator(new DecelerateInterpolator(1.8f));
        settle.addUpdateListener(a -> applyProgress((float) a.getAnimatedValue()));
        // The layer exists for animation smoothness only; drop it once the sheet rests.
        settle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sheet.setLayerType(LAYER_TYPE_NONE, null);
                // A closed sheet reopens scrolled to the top with an empty search.
                if (target == 0f) resetToTop();
            }
        });
        settle.start();
    }

    private void resetToTop() {
        scroll.scrollTo(0, 0);
        // The guard skips a needless grid rebuild when the search is already empty.
        if (!query.isEmpty()) searchInput.setText("");   // fires the watcher → populate()
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides whatever keyboard belongs to this window, not just the search field's.
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Route vertical drags on the open sheet to the close gesture. This is claimed in the
     * *intercept* pass, not onTouch: the grid is a child, and a touch that was handed to it arrives
     * already delivered, so nothing the sheet does afterwards could have made it a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A closed sheet never takes touches from its children.
        if (!isOpen()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                draggingClosed = false;
                // Starts a fresh velocity tracker for each gesture.
                trackVelocity(ev, true);
                // DOWN is never intercepted, so taps and long-presses still reach the cells.
                return false;
            case MotionEvent.ACTION_MOVE: {
                trackVelocity(ev, false);
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                // Down inside the sheet (a tap on the scrim already closes it), list already at
                // the top, and a clearly vertical, clearly downward pull.
                boolean insideSheet = downY >= sheet.getY();
                // canScrollVertically(-1) is false only when the list cannot scroll further up.
                boolean listAtTop = !scroll.canScrollVertically(-1);
                if (insideSheet && listAtTop && dy > touchSlop && dy > Math.abs(dx)) {
                    draggingClosed = true;
                    dragStartProgress = progress;
                    // Anchor here, not at DOWN, so the sheet doesn't jump by the slop distance
                    // the moment it is claimed.
                    downY = ev.getRawY();
                    beginDrag();
                    return true;    // steal: this touch is the sheet's now
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Without a claimed drag, touches get the default handling.
        if (!draggingClosed) return super.onTouchEvent(e);   // super() keeps performClick()

        // Runs only once this drag has been stolen: follow the finger and let it go.
        trackVelocity(e, false);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Anchored at claim time, so the sheet is exactly where the finger already is.
                dragTo(dragStartProgress - (e.getRawY() - downY) / sheetHeight);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give px per second, matching release().
                velocity.computeCurrentVelocity(1000);
                release(velocity.getYVelocity());
                velocity.recycle();
                velocity = null;
                // Cleared so the next gesture starts unclaimed.
                draggingClosed = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * first = true drops the previous gesture's samples.
     */
    private void trackVelocity(MotionEvent e, boolean first) {
        if (first && velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        if (velocity == null) velocity = VelocityTracker.obtain();
        // Feed raw screen coordinates, so the velocity doesn't depend on which view's
        // coordinate space the event arrived in, nor on the sheet moving under the finger.
        MotionEvent copy = MotionEvent.obtain(e);
        copy.setLocation(e.getRawX(), e.getRawY());
        velocity.addMovement(copy);
        copy.recycle();
    }

    // ---- keyboard avoidance -----------------------------------------------------------------------

    private final ViewTreeObserver.OnGlobalLayoutListener keyboardWatcher = this::updateKeyboardInset;

    /**
     * How far this view's bottom reaches below the window's visible frame, i.e. how much of it the
     * keyboard covers. The list gets that much extra bottom padding so every row can be scrolled
     * into view above the keyboard.
     */
    private void updateKeyboardInset() {
        getWindowVisibleDisplayFrame(visibleFrame);
        getLocationOnScreen(onScreen);
        // Example: view top 0, height 800, visible frame bottom 500, so 300 px are hidden. Zero
        // when nothing is covered.
        int hidden = Math.max(0, onScreen[1] + getHeight() - visibleFrame.bottom);
        // setPadding causes another layout pass, which calls this listener again. Returning when
        // nothing changed stops that repeating.
        if (hidden == keyboardInset) return;
        keyboardInset = hidden;
        // Base paddings must match those set in the constructor.
        scroll.setPadding(0, dp(24), 0, dp(32) + hidden);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Watch every layout pass of the window to catch the keyboard appearing or going away.
        getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching, so the window's observer no longer calls into a detached view.
        getViewTreeObserver().removeOnGlobalLayoutListener(keyboardWatcher);
        super.onDetachedFromWindow();
    }

    private int dp(float v) { return Ui.dp(getContext(), v); }
}
