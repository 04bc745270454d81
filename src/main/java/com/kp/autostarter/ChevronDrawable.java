package com.kp.autostarter;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A right-pointing chevron shape as a path drawable: either with rounded left corners or with a
 * V notch cut into its left edge. It switches to a separate fill color while pressed.
 */
class ChevronDrawable extends Drawable {

    /**
     * @param notchPx        length of the right-hand tip in pixels (capped at half the width)
     * @param leftCornerPx   radius of the left corners of the standard shape
     * @param bigNotch       render the notched variant: a V cut into the left edge,
     *                       no corner arcs
     */
    ChevronDrawable(int color, float notchPx, float leftCornerPx, boolean bigNotch) {
        this.color = color;
        // Until setPressedColor is called, the pressed state draws the same as the normal state.
        pressedColor = color;
        notch = notchPx;
        corner = leftCornerPx;
        bigNotchShape = bigNotch;
    }

    /**
     * No invalidate here: the new pressed color shows on the next draw.
     */
    void setPressedColor(int color) {
        pressedColor = color;
    }

    /** Recolors the shape, for both normal and pressed state. */
    void setColor(int color) {
        this.color = color;
        // This also overwrites any pressed color set earlier, so call setPressedColor after
        // setColor.
        pressedColor = color;
        invalidateSelf();
    }

    /** Length of the right-hand tip, in pixels. */
    private final float notch;
    /** Left corner radius; 0 = square left corners. */
    private final float corner;
    /** Whether the left edge has a V notch instead of rounded corners. */
    private final boolean bigNotchShape;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** Normal and pressed fill. */
    private int color;
    private int pressedColor;
    private boolean pressed;
    /** Set by setAlpha; draw applies it after the fill color, which carries its own alpha. */
    private int alpha = 255;

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        float w = bounds.width();
        float h = bounds.height();
        // The tip is capped at half the width so its base never crosses the left edge. For
        // example, w = 100 and notch = 80 give spine = 50 and right = 50.
        float spine = Math.min(notch, w / 2f);

        path.reset();
        if (bigNotchShape) {
            // Outline: top-left -> top-right -> tip -> bottom-right -> bottom-left -> notch point.
            float right = w - spine;
            path.moveTo(0, 0);
            path.lineTo(right, 0);
            path.lineTo(w, h / 2f);
            path.lineTo(right, h);
            path.lineTo(0, h);
            // The notch point sits as deep as the tip is long, at the vertical middle.
            path.lineTo(spine, h / 2f);
        } else {
            // Outline: left corner -> top-right -> tip -> bottom-right -> rounded corner -> left.
            float right = w - spine;
            // Capped at half the height so the two corner arcs cannot overlap. For example, h = 40
            // and corner = 30 give rx = 20, making a semicircular left end.
            float rx = Math.min(corner, h / 2f);
            path.moveTo(rx, 0);
            path.lineTo(right, 0);
            path.lineTo(w, h / 2f);
            path.lineTo(right, h);
            path.lineTo(rx, h);
            // Rounded left corners: arcs from the bottom edge to the left edge, then up to the top.
            RectF leftCorner = new RectF(0, h - 2 * rx, 2 * rx, h);
            // The arc starts at 90° (the bottom of the oval, at (rx, h)) and sweeps to 180° (the
            // left point, at (0, h - rx)). arcTo joins it to the current point with a line.
            path.arcTo(leftCorner, 90, 90);
            path.lineTo(0, rx);
            leftCorner.set(0, 0, 2 * rx, 2 * rx);
            path.arcTo(leftCorner, 180, 90);
        }
        path.close();
        // The outline is built from (0,0) and then moved to the bounds, because draw paints the
        // path in canvas coordinates as it is.
        path.offset(bounds.left, bounds.top);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(pressed ? pressedColor : color);
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawPath(path, paint);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean down = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) down = true;
        }
        if (down != pressed) {
            pressed = down;
            invalidateSelf();
            // Returns true only when the pressed flag actually flips, so the view redraws only
            // then.
            return true;
        }
        return false;
    }

    @Override
    public boolean isStateful() {
        // Without this, the framework never calls onStateChange and the pressed color never shows.
        return true;
    }

    @Override
    public int getOpacity() {
        // The area outside the chevron is left transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }
}
