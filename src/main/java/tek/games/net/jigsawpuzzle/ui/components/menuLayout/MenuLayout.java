package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

/**
 * Full-screen layer holding the menu panel (its first child). Hidden it is invisible and lets
 * touches through; shown it places the panel under its anchor, and a touch beside the panel
 * closes it when closeOnTouchOutside was asked for.
 */
public class MenuLayout extends FrameLayout {
    /**
     * The default is true until showAt sets it.
     */
    private boolean closeOnTouchOutside = true;

    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * After delay ms, puts the panel below the anchor, kept inside this layout, and opens it.
     */
    public void showAt(final View anchor, long delay, final boolean animate, boolean closeOnTouchOutside) {
        this.closeOnTouchOutside = closeOnTouchOutside;
        // Positions and sizes are read when this runs, after the delay, so the anchor and panel
        // should be laid out by then.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                View panel = getChildAt(0);
                int[] anchorPos = new int[2];
                int[] ownPos = new int[2];
                anchor.getLocationInWindow(anchorPos);
                getLocationInWindow(ownPos);
                // Both positions are in window coordinates, so their difference is the anchor's
                // place inside this layout. y is the anchor's bottom edge.
                int x = anchorPos[0] - ownPos[0];
                int y = anchorPos[1] - ownPos[1] + anchor.getHeight();
                // The panel is clamped inside this layout. With a width of 1080, a panel of 400
                // and x of 900, it lands at 680. A panel wider than the layout goes to 0.
                panel.setX(Math.max(0, Math.min(x, getWidth() - panel.getWidth())));
                panel.setY(Math.max(0, Math.min(y, getHeight() - panel.getHeight())));
                setExpanded(true, animate);
            }
        }, delay);
    }

    /**
     * Opens (expand) or closes the menu, fading when animate is set.
     */
    public void setExpanded(boolean expand, boolean animate) {
        if (animate) {
            AlphaAnimation fade = expand ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(200L);
            // The animation starts before the visibility change, and a parent still draws an
            // invisible child that has an animation, so the fade-out shows.
            startAnimation(fade);
        }
        setVisibility(expand ? VISIBLE : INVISIBLE);
    }

    /**
     * Touches the panel did not take land here: they close the menu when allowed, and never
     * reach the screen below while it is open.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This closes on release only. Returning true for every action, DOWN included, is what
        // lets the UP reach here.
        if (event.getAction() == MotionEvent.ACTION_UP && closeOnTouchOutside)
            setExpanded(false, true);
        return true;
    }
}
