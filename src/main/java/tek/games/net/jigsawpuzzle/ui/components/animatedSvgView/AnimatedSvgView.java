/*
 * Draws a ring whose arc grows clockwise from the top during the first half of one 1200 ms
 * animation, then fades in a filled disc during the second half. An optional listener hears when
 * the trace starts, when the fill starts and when the run finishes. start() cancels any earlier
 * run, resets progress and reports the trace state before the animator begins. The update listener
 * stores each animated value in progress, which onDraw reads, and reports the fill state when the
 * value crosses 1. stop() cancels the run, and no finish is reported after a cancel.
 */
package tek.games.net.jigsawpuzzle.ui.components.animatedSvgView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator that traces a ring and then fills it. The listener hears each state:
 * STATE_TRACE_STARTED, STATE_FILL_STARTED and STATE_FINISHED (3).
 */
public class AnimatedSvgView extends View {

    public static final int STATE_TRACE_STARTED = 1;
    public static final int STATE_FILL_STARTED = 2;
    public static final int STATE_FINISHED = 3;

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private OnStateChangeListener listener;
    /**
     * Null when no run is active; stop() clears it and start() replaces it.
     */
    private ValueAnimator animator;
    private float progress;

    public AnimatedSvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFC107);
        paint.setStrokeWidth(6f);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void start() {
        stop();
        // One value covers both phases: 0 to 1 traces the arc and 1 to 2 fades in the fill.
        animator = ValueAnimator.ofFloat(0f, 2f);
        animator.setDuration(1200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Computed before progress is overwritten, so it is true only on the frame where
                // the value first reaches 1 from below (for example 0.98 then 1.01), and the fill
                // state fires once per run.
                boolean filling = progress < 1f && (Float) animation.getAnimatedValue() >= 1f;
                progress = (Float) animation.getAnimatedValue();
                if (filling) {
                    changeState(STATE_FILL_STARTED);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each start() makes a new adapter, so this flag belongs to one run only.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() also ends the animation, so without this check a stop() would report
                // STATE_FINISHED.
                if (!cancelled) {
                    changeState(STATE_FINISHED);
                }
            }
        });
        // Reset before the trace state is reported, so the fill check in the update listener
        // starts from below 1.
        progress = 0f;
        changeState(STATE_TRACE_STARTED);
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            // The field is cleared before cancel() runs the cancel and end callbacks.
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    private void changeState(int state) {
        if (listener != null) {
            listener.onStateChange(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the full stroke width keeps the stroke, which is centred on the bounds,
        // inside the view.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.STROKE);
        // The sweep starts at the top (-90 degrees) and stops at a full circle once progress
        // passes 1.
        canvas.drawArc(bounds, -90, 360 * Math.min(progress, 1f), false, paint);
        if (progress > 1f) {
            paint.setStyle(Paint.Style.FILL);
            // Alpha rises over the second half: progress 1.5 gives 255 * 0.5 = 127 after
            // truncation.
            paint.setAlpha((int) (255 * (progress - 1f)));
            canvas.drawOval(bounds, paint);
            // The paint is shared with the arc drawn on the next frame, so full alpha is restored
            // here.
            paint.setAlpha(255);
        }
    }
}
