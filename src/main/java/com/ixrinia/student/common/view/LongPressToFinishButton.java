/*
 * Touch events drive a two-second linear ValueAnimator whose value, progress, sets the ring's
 * drawn sweep and also triggers completion. Reaching 1 calls onFinish, while an up or cancel event
 * during the run stops it and calls onCancel. onTouchEvent, start and the animator's update
 * callback share the animator and progress fields, and onDraw only reads progress.
 */
package com.ixrinia.student.common.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A round button that must be held down until its ring fills (2 s) to finish; letting go earlier
 * cancels.
 */
public class LongPressToFinishButton extends AppCompatTextView {
    private static final long HOLD_MILLIS = 2000;

    public interface OnFinishListener {
        /** The press began. */
        default void onStart() {
        }

        /** Let go before the ring filled. */
        default void onCancel() {
        }

        /** Held until the ring filled. */
        void onFinish();
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private OnFinishListener onFinishListener;
    private ValueAnimator animator;
    private float progress;

    public LongPressToFinishButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.parseColor("#F44336"));
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring stroke is 6 dp converted to pixels, for example 18 px at density 3, and onDraw
        // also uses it as the ring's inset from the circle's edge.
        ringPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, so the view keeps receiving the gesture until its up or cancel
        // event.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a still-running animator counts as an early release; after completion the
                // animator is null, so the final up event reports no onCancel.
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                    if (onFinishListener != null) {
                        onFinishListener.onCancel();
                    }
                }
                // Progress is reset and redrawn in every case, which empties the ring.
                progress = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void start() {
        if (onFinishListener != null) {
            onFinishListener.onStart();
        }
        // Animates from 0 to 1 over HOLD_MILLIS with linear timing, so progress grows evenly and
        // is 0.5 after one second.
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(HOLD_MILLIS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
            if (progress >= 1f) {
                // Clearing the field before onFinish marks the hold as complete, so the later up
                // event is not treated as a cancel.
                animator = null;
                progress = 0;
                if (onFinishListener != null) {
                    onFinishListener.onFinish();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth();
        // The radius is half the shorter side so the circle fits the view; for example, a 200×160
        // view gives a radius of 80.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        // The ring's rectangle is the circle's bounds shrunk by the stroke width on each side,
        // which keeps the stroke inside the filled circle.
        ringBounds.set(getWidth() / 2f - radius + inset, getHeight() / 2f - radius + inset,
                getWidth() / 2f + radius - inset, getHeight() / 2f + radius - inset);
        // The sweep starts at -90 degrees, the top, and runs clockwise by 360 × progress, for
        // example 180 degrees at 0.5.
        canvas.drawArc(ringBounds, -90, 360 * progress, false, ringPaint);
        // The text is drawn last, so it sits above the circle and the ring.
        super.onDraw(canvas);
    }
}
