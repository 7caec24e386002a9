/*
 * Shows a short hint for a set time under an anchor view, using two delayed posts on this view.
 * The first post sets the text, background, size, position and touch handling, then fades the
 * bubble in. The second post, hideRunnable, runs at the delay plus the duration and fades it out.
 * hide can also be called directly or by a tap.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.Utility;

/**
 * Hint bubble placed under an anchor view of the same screen; it appears after a delay, hides
 * itself after a duration and, if asked, on a touch.
 */
public class SpeechBubbleView extends TextView {

    /**
     * Kept in a field so that a new show or an early hide can cancel the pending timed hide.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(true, false);
        }
    };

    public SpeechBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sizes and offsets are in dp; the offsets move the bubble from the anchor's lower middle.
     */
    public void showBubble(final int textRes, final int widthDp, final int heightDp, final View anchor, final int offsetXDp, final int offsetYDp, long delay, long duration, final boolean animate, final boolean hideOnTouch, final int backgroundRes) {
        // Cancels the timed hide of an earlier bubble so it cannot close this one early.
        removeCallbacks(hideRunnable);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setText(textRes);
                setBackgroundResource(backgroundRes);

                // The view must already sit in a parent; its layout params are changed in place.
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.width = Utility.convertToPixels(getContext(), widthDp);
                lp.height = Utility.convertToPixels(getContext(), heightDp);
                setLayoutParams(lp);

                int[] parentPos = new int[2];
                int[] anchorPos = new int[2];
                ((View) getParent()).getLocationInWindow(parentPos);
                anchor.getLocationInWindow(anchorPos);

                // Uses window positions, so the translation counts from the parent's top-left
                // corner. Example: parent at x 0, anchor at x 100 and 80 px wide, bubble 120 px
                // wide, no offset: 100 + 40 − 60 = 80.
                setTranslationX(anchorPos[0] - parentPos[0] + anchor.getWidth() / 2f - lp.width / 2f + Utility.convertToPixels(getContext(), offsetXDp));
                setTranslationY(anchorPos[1] - parentPos[1] + anchor.getHeight() + Utility.convertToPixels(getContext(), offsetYDp));

                setOnClickListener(hideOnTouch ? new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hide(true, false);
                    }
                } : null);

                // When animating, the bubble starts transparent and fades in over 300 ms;
                // otherwise it appears at once.
                setAlpha(animate ? 0f : 1f);
                setVisibility(VISIBLE);
                animate().alpha(1f).setDuration(animate ? 300 : 0).start();
            }
        }, delay);
        // The duration counts from when the bubble appears, not from this call.
        postDelayed(hideRunnable, delay + duration);
    }

    /**
     * Hides the bubble (fading if animate); clearText also drops its text.
     */
    public void hide(boolean animate, boolean clearText) {
        // Cancels the timed hide so it cannot run again after this one.
        removeCallbacks(hideRunnable);
        if (clearText) {
            setText("");
        }
        // The view becomes GONE only when the fade ends, so it stays visible while fading.
        animate().alpha(0f).setDuration(animate ? 300 : 0).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        }).start();
    }
}
