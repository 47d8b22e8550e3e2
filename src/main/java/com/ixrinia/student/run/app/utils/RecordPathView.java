/*
 * Draws a ColoredPath progressively. setPath starts a 1.5 s linear animator whose value from 0 to
 * 1 is kept in progress, and each update redraws the view. onDraw maps progress onto the segment
 * list, so segments are completed in order and the current one is drawn partly. setPath calls
 * clear first, so only one tracing runs at a time.
 */
package com.ixrinia.student.run.app.utils;

import android.animation.AnimatorListenerAdapter;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.List;

/**
 * Traces a {@link ColoredPath} segment by segment, then tells the {@link AnimEndListener}.
 */
public class RecordPathView extends View {

    /** Called once the path has been traced in full. */
    public interface AnimEndListener {
        void onAnimEnd();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColoredPath path;
    private float progress;
    private ValueAnimator animator;
    private AnimEndListener animEndListener;

    public RecordPathView(Context context) {
        this(context, null);
    }

    public RecordPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 5 dp stroke converted to pixels, for example 15 px at density 3.
        paint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
    }

    /** Shows the path and traces it over 1.5 s; the end listener may be set after this call. */
    public void setPath(ColoredPath path) {
        clear();
        this.path = path;
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1500);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // cancel also delivers onAnimationEnd. Comparing with the current animator drops
                // that event for a cleared or replaced tracing, so the listener hears only of a
                // tracing that ran to its end.
                if (a == animator && animEndListener != null) {
                    animEndListener.onAnimEnd();
                }
            }
        });
        animator.start();
    }

    public void setOnAnimEnd(AnimEndListener listener) {
        animEndListener = listener;
    }

    /** Stops the tracing without calling the listener and removes the path. */
    public void clear() {
        // animator is nulled before cancel, so the identity check in onAnimationEnd already fails
        // when cancel reports the end.
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
        path = null;
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (path == null) {
            return;
        }
        List<ColoredPath.Segment> segments = path.getSegments();
        // traced is the number of segments done. With 4 segments and progress 0.6 it is 2.4, so
        // segments 0 and 1 are drawn whole and segment 2 to 40% of its length.
        float traced = progress * segments.size();
        for (int i = 0; i < segments.size() && i < traced; i++) {
            ColoredPath.Segment s = segments.get(i);
            float part = Math.min(1f, traced - i);
            float endX = s.start.x + (s.end.x - s.start.x) * part;
            float endY = s.start.y + (s.end.y - s.start.y) * part;
            paint.setColor(s.startColor);
            // The gradient spans the whole segment, not just the drawn part, so a partly drawn
            // segment shows only the colours of its first stretch. Equal colours drop the shader
            // and use the plain paint colour.
            paint.setShader(s.startColor == s.endColor ? null : new LinearGradient(s.start.x, s.start.y,
                    s.end.x, s.end.y, s.startColor, s.endColor, Shader.TileMode.CLAMP));
            canvas.drawLine(s.start.x, s.start.y, endX, endY, paint);
        }
    }
}
