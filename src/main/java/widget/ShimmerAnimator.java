/*
 * Drives one ReflectionTextView with a ValueAnimator running from 0 to 1, scaled to twice the
 * view's width and passed on as the reflection position. Each sweep therefore carries the band
 * from left of the text to past its right edge. When a sweep ends without a cancel, the same
 * animator restarts with the end delay as its start delay, so the loop runs until stop(). The
 * setters take effect at the next start().
 */
package widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Sweeps the reflection of a ReflectionTextView across its width, waiting the start delay before
 * the first sweep and the end delay between sweeps, until stopped.
 */
public class ShimmerAnimator {

    private long duration = 1000;
    private long startDelay;
    private long endDelay;
    private ValueAnimator animator;
    private ReflectionTextView view;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
    }

    public void setEndDelay(long endDelay) {
        this.endDelay = endDelay;
    }

    public void start(final ReflectionTextView view) {
        stop();
        this.view = view;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // For example, width 300 and value 0.5 give x 300, which puts the band's centre at
                // 150, the middle of the text.
                view.setReflectionX(2 * view.getWidth() * (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // The gap between sweeps reuses the start delay; it is set before this same
                    // animator restarts.
                    animation.setStartDelay(endDelay);
                    animation.start();
                }
            }
        });
        view.setReflecting(true);
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
            // Turning reflection off clears the shader, so the text returns to plain.
            view.setReflecting(false);
        }
    }
}
