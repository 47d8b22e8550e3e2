package com.brirera.acsqzc.animator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A settings switch that turns itself on again and again, with a finger tapping it, showing the
 * user what to do.
 */
public class SwitchOnAnimView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean fingerVisible = true;
    private float progress;
    private ValueAnimator animator;

    public SwitchOnAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFingerVisible(boolean visible) {
        fingerVisible = visible;
        invalidate();
    }

    public void startAnim() {
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public boolean isRunning() {
        return animator != null && animator.isStarted();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = Math.min(getWidth(), h * 2);
        rect.set(0, 0, w, h);
        paint.setColor(progress > 0.5f ? Color.parseColor("#3ECDA1") : Color.LTGRAY);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        float x = h / 2 + (w - h) * Math.min(1f, progress * 2);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, h / 2, h / 2 - 4, paint);
        if (fingerVisible) {
            paint.setColor(Color.parseColor("#80FD5439"));
            canvas.drawCircle(x, h * 0.75f, h / 4, paint);
        }
    }
}
