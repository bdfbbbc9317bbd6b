/*
 * Draws a ring arc over the normal ImageView content, driven by a single shared fraction field.
 * showValue turns value/max into a clamped target and then either sets fraction at once or runs a
 * ValueAnimator that updates fraction and redraws on every frame. onDraw reads fraction,
 * startAngle and paint to size and place the arc inside the padding. Any running animator is
 * cancelled before a new one starts and when the view is detached.
 */
package it.h3g.mobileticketing.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws, over its background and image, a ring filled for value/max of the full
 * circle, starting at the start angle (0 is three o'clock, 270 the top) and going clockwise.
 */
public class CircleFillPercentageImageView extends ImageView {

    private static final long ANIMATION_DURATION_MS = 600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float startAngle = 0f;
    /**
     * Filled share of the circle, from 0 to 1.
     */
    private float fraction = 0f;
    private ValueAnimator animator;

    public CircleFillPercentageImageView(Context context) {
        super(context);
        init();
    }

    public CircleFillPercentageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleFillPercentageImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /**
     * Fills value/max of the ring, clamped to 0..1; a max of 0 or less fills nothing. With animate
     * the ring moves from the current fill to the new one.
     */
    public void showValue(float value, float max, boolean animate) {
        // Worked cases: value 3 with max 4 gives 0.75, value 5 with max 4 is clamped to 1, and max
        // 0 gives 0 without dividing by zero.
        float target = max > 0 ? Math.max(0f, Math.min(1f, value / max)) : 0f;
        // Cancelling first stops two animators from writing fraction at once, and the new fill
        // starts from wherever the old one stopped.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            fraction = target;
            invalidate();
            return;
        }
        // Starts from the current fraction, which may be a midway value left by a cancelled
        // animation, so the ring does not jump back to zero.
        animator = ValueAnimator.ofFloat(fraction, target);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fraction <= 0f) {
            return;
        }
        // Uses the smaller inner side so the ring stays circular and fits inside the padding of a
        // view that is not square.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0f) {
            return;
        }
        // The stroke is centred on the path, so the radius is reduced by half a stroke on each
        // side. For example, a size of 100 gives a stroke of 10 and a radius of 45, and the outer
        // edge then sits exactly 50 from the centre.
        float stroke = size / 10f;
        paint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The sweep is fraction times 360, so 0.75 draws 270 degrees. useCenter is false, so only
        // the arc is drawn, not a pie wedge.
        canvas.drawArc(oval, startAngle, fraction * 360f, false, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the update listener from changing fraction and invalidating a view that has left
        // the window.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
