/*
 * A reflection text view that can run a ShimmerAnimator over its text, started either from XML
 * attributes at creation or by callers through startShimmer. startShimmer stops the previous
 * animator before creating a new one, and detaching from the window stops the current one.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import tek.games.net.jigsawpuzzle.R;
import app.util.Utility;
import widget.ReflectionTextView;
import widget.ShimmerAnimator;

public class LabelView extends ReflectionTextView {

    ShimmerAnimator shimmer;

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs, 0, 0);
    }

    /**
     * Skipped in the layout editor preview. A shimmerDuration of 0, or a missing one, means no
     * automatic shimmer, while both delays default to 1000. Any failure is logged as a short info
     * line, so the view is still created.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        try {
            if (!isInEditMode()) {

                // Load attributes
                final TypedArray a = context.getTheme().obtainStyledAttributes(
                        attrs, R.styleable.label_view, defStyle, defStyleRes);

                int duration = a.getInt(R.styleable.label_view_shimmerDuration, 0);
                int startDelay = a.getInt(R.styleable.label_view_shimmerStartDelay, 1000);
                int endDelay = a.getInt(R.styleable.label_view_shimmerEndDelay, 1000);
                int color = a.getColor(R.styleable.label_view_shimmerColor, ContextCompat.getColor(this.getContext(), R.color.colorShimmer));
                a.recycle();

                if (duration > 0) {
                    this.startShimmer(duration,startDelay, endDelay, color);
                }
            }
        } catch (Exception ex) {
            Utility.logInfo("LabelView", "init ERR");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.stopShimmer();
    }

    /**
     * The reflection color is set first, then any previous animator is stopped before a new one
     * with these timings starts on this view.
     */
    public void startShimmer(int duration, int startDelay, int endDelay, int color) {
        this.setReflectionColor(color);
        this.stopShimmer();
        this.shimmer = new ShimmerAnimator();
        this.shimmer.setDuration(duration);
        this.shimmer.setStartDelay(startDelay);
        this.shimmer.setEndDelay(endDelay);
        this.shimmer.start(this);
    }

    /**
     * The field keeps the stopped animator, so a later call calls stop on it again.
     */
    public void stopShimmer() {
        if (this.shimmer != null) {
            this.shimmer.stop();
        }
    }
}
