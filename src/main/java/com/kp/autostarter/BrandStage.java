package com.kp.autostarter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The branded backdrop: corner chevron art and the logo lockup, scaled from the design's
 * 1280×800 artboard with one uniform scale, plus optional chrome views and a full-stage overlay.
 *
 * Children are positioned in design units mapped through that one scale, so the background
 * never stretches at any tablet aspect ratio.
 */
class BrandStage extends ViewGroup {

    // Source geometry on the 2000×1250 art canvas.
    private static final float ART_W = 2000f, ART_H = 1250f;
    private static final float TL_W = 544f, TL_H = 666f;
    private static final float BR_W = 600f, BR_H = 665f;
    /**
     * The left 35 art px of the bottom-right art are left out of its visible width (dockR).
     */
    private static final float BR_VISIBLE_LEFT = 35f;
    // Logo lockup bounds on the art canvas.
    private static final float LOGO_X = 546f, LOGO_Y = 517f, LOGO_W = 911f, LOGO_H = 221f;
    // Design artboard, in dp.
    private static final float DESIGN_W = 1280f, DESIGN_H = 800f;
    // Art canvas px → design units.
    private static final float ART_TO_DESIGN = DESIGN_W / ART_W;   // 0.64

    private final ImageView topLeft, bottomRight, logo;
    // Optional chrome elements:
    //   below  — directly under the logo, aligned with its left edge
    //   bottom — anchored to the bottom edge, aligned with the logo's left edge
    //   topBar — top-right corner, pivot at its right edge → grows leftward
    private View below, bottom, topBar;
    // Fills the whole stage as an overlay — laid out by onLayout.
    private View overlay;

    BrandStage(Context c) {
        super(c);
        setBackgroundColor(Color.WHITE);
        topLeft     = art(R.drawable.bg_chevrons_top_left);
        bottomRight = art(R.drawable.bg_chevrons_bottom_right);
        logo        = art(R.drawable.kwickpos_lockup);
        logo.setContentDescription("Acme Register");
        logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private ImageView art(int res) {
        ImageView v = new ImageView(getContext());
        v.setImageResource(res);
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        // Decorative backdrop only — not announced by accessibility services.
        v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(v);
        return v;
    }

    /** Supply/replace the chrome elements (null clears). */
    void setTopBar(View v)     { topBar = swap(topBar, v); }
    void setBelow(View v)      { below = swap(below, v); }
    void setBottom(View v)     { bottom = swap(bottom, v); }

    /** Covers the whole stage, above everything. */
    void setOverlay(View v)    { overlay = swap(overlay, v); }
    /** The current overlay (may be null). */
    View getOverlayView()      { return overlay; }

    private View swap(View old, View nu) {
        if (old != null) removeView(old);
        if (nu != null) addView(nu);
        // A newly-added element must not land ON TOP of an already-present overlay.
        if (overlay != null && nu != overlay && overlay.getParent() == this) overlay.bringToFront();
        return nu;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private float scale;      // art canvas px → device px
    private float designScale; // stage size relative to the design artboard

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Takes the spec sizes whatever the mode; all art and chrome sizes derive from them.
        int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
        setMeasuredDimension(w, h);
        final float density = getResources().getDisplayMetrics().density;
        // Uniform fit of the 1280×800 dp artboard. A 1024×768 dp screen gives min(0.8, 0.96) =
        // 0.8.
        this.designScale = Math.min(w / density / DESIGN_W, h / density / DESIGN_H);
        // Example: designScale 1 at density 2 gives 1.28 device px per art px, so the top-left art
        // is 696×852.
        scale = designScale * density * ART_TO_DESIGN;   // → device px
        exact(topLeft,     TL_W * scale, TL_H * scale);
        exact(bottomRight, BR_W * scale, BR_H * scale);
        // Logo: source placement taken about the canvas centre, then the same uniform map as the
        // artwork.
        logoW = Math.round(LOGO_W * scale);
        logoH = Math.round(LOGO_H * scale);
        exact(logo, logoW, logoH);
        // Offset from the canvas centre, scaled, added to the stage centre. At scale 0.64 on
        // 1280×800 px: logoL = 640 − 454 × 0.64 ≈ 349, logoT = 400 − 108 × 0.64 ≈ 331.
        logoL = Math.round(w / 2f + (LOGO_X - ART_W / 2f) * scale);
        logoT = Math.round(h / 2f + (LOGO_Y - ART_H / 2f) * scale);
        // Chrome elements are measured unscaled: constrained width, height free
        // (content-determined). They are scaled by designScale in onLayout.
        float dockR = (BR_W - BR_VISIBLE_LEFT) * scale;  // visible width of the bottom-right art
        float belowMax = dp(LOGO_W * ART_TO_DESIGN);     // logo width in design dp
        // Heights are capped in unscaled px, so after scaling by designScale they fit in h.
        int wrapH = Math.round(h / designScale);
        if (below != null)  below.measure(
                MeasureSpec.makeMeasureSpec(Math.round(belowMax), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(wrapH, MeasureSpec.AT_MOST));
        if (bottom != null) {
            float freeR = w - dockR - logoL;            // room from the logo's left to the art
            // Converts the free width back to unscaled px before subtracting the clearance,
            // because the bar is scaled up again in onLayout.
            float beside = freeR / designScale - dp(DOCK_CLEARANCE);
            float barW = Math.min(belowMax, beside);
            bottom.measure(
                    MeasureSpec.makeMeasureSpec(Math.round(barW), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(wrapH, MeasureSpec.AT_MOST));
        }
        if (topBar != null) topBar.measure(
                MeasureSpec.makeMeasureSpec(Math.round(w / designScale), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(wrapH, MeasureSpec.AT_MOST));
        if (overlay != null) overlay.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    private void exact(View v, float pw, float ph) {
        v.measure(
                MeasureSpec.makeMeasureSpec(Math.round(pw), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(ph), MeasureSpec.EXACTLY));
    }

    private static final float GAP_BELOW_LOGO = 40f;   // design dp
    private static final float BOTTOM_MARGIN = 40f;    // design dp
    private static final float DOCK_CLEARANCE = 20f;   // design dp
    private int logoL, logoT, logoW, logoH;   // device px, computed at measure

    private static final float TOP_BAR_RIGHT = 40f;                   // design dp
    private static final float TOP_BAR_TOP = 32f;

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        topLeft.layout(0, 0, topLeft.getMeasuredWidth(), topLeft.getMeasuredHeight());
        bottomRight.layout(w - bottomRight.getMeasuredWidth(),
                h - bottomRight.getMeasuredHeight(), w, h);
        logo.layout(logoL, logoT, logoL + logoW, logoT + logoH);
        // Scaled about its top edge, a fixed gap below the logo.
        if (below != null) {
            int top = logoT + logoH + Math.round(dp(GAP_BELOW_LOGO) * designScale);
            placeScaled(below, logoL, top, 0f);
        }
        if (bottom != null) {
            int bh = Math.round(bottom.getMeasuredHeight() * designScale);
            int top = h - Math.round(dp(BOTTOM_MARGIN) * designScale) - bh;
            // Pivot top-left, so it stays aligned with the logo's left edge.
            placeScaled(bottom, logoL, top, 0f);
        }
        if (topBar != null) {
            int dR = Math.round(dp(TOP_BAR_RIGHT) * designScale);
            int top = Math.round(dp(TOP_BAR_TOP) * designScale);
            // Pivot top-right, so the bar is anchored at its end and can only grow leftward.
            placeScaled(topBar, w - dR - topBar.getMeasuredWidth(), top, topBar.getMeasuredWidth());
        }
        // The overlay is laid out unscaled across the whole stage.
        if (overlay != null) overlay.layout(0, 0, w, h);
    }

    /**
     * Lay a child out at (x, y) with its measured size, then scale it by the design scale about
     * {@code pivotX} on its top edge.
     */
    private void placeScaled(View v, int x, int y, float pivotX) {
        // Layout bounds stay unscaled. Scaling only transforms drawing and touch, about the top
        // edge.
        v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        v.setPivotX(pivotX);
        v.setPivotY(0f);
        v.setScaleX(designScale);
        v.setScaleY(designScale);
    }

}
