/*
 * A loading indicator made of an inflated animated SVG view between two optional labels, all
 * configured from XML attributes. show and hide flip a loading flag, so calling either one twice
 * in a row has no further effect. While loading, the SVG restarts each time it finishes and the
 * visible labels shimmer. Detaching from the window calls hide, which stops the SVG and the
 * shimmer.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.animatedSvgView.AnimatedSvgView;

public class LoadingView extends LinearLayout {

    private AnimatedSvgView indicatorView;
    private LabelView upperLabel;
    private LabelView lowerLabel;
    private boolean loading = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        View.inflate(context, R.layout.loading_view_layout, this);
        indicatorView = findViewById(R.id.loadingIndicatorView);
        upperLabel = findViewById(R.id.lblUpperLabelView);
        lowerLabel = findViewById(R.id.lblLowerLabelView);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.loading_view, defStyle, defStyleRes);

        final float viewWidth = a.getDimension(R.styleable.loading_view_indicatorWidth, -1f);
        final float viewHeight = a.getDimension(R.styleable.loading_view_indicatorHeight, -1f);

        int upperTextRes = a.getResourceId(R.styleable.loading_view_upperText, -1);
        int lowerTextRes = a.getResourceId(R.styleable.loading_view_lowerText, -1);
        float upperTextSize = a.getDimension(R.styleable.loading_view_upperTextSize, -1f);
        float lowerTextSize = a.getDimension(R.styleable.loading_view_lowerTextSize, -1f);

        a.recycle();

        // The size is applied only when both values are positive. It edits the inflated layout
        // params in place, so their other settings are kept.
        if (viewWidth > 0 && viewHeight > 0) {
            ViewGroup.LayoutParams layout = indicatorView.getLayoutParams();
            layout.width = (int) viewWidth;
            layout.height = (int) viewHeight;

            indicatorView.setLayoutParams(layout);
        }
        // A label with no text resource is set to GONE, which also keeps show from shimmering it.
        if (upperTextRes > -1){
            upperLabel.setVisibility(View.VISIBLE);
            upperLabel.setText(upperTextRes);
        } else {
            upperLabel.setVisibility(View.GONE);
        }
        if (lowerTextRes > -1){
            lowerLabel.setVisibility(VISIBLE);
            lowerLabel.setText(lowerTextRes);
        }else {
            lowerLabel.setVisibility(View.GONE);
        }
        // Sizes are applied in px because getDimension has already converted them.
        if (upperTextSize > -1) {
            upperLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, upperTextSize);
        }
        if (lowerTextSize > -1) {
            lowerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextSize);
        }
    }

    public void show() {
        if (indicatorView != null && !loading) {
            loading = true;
            setVisibility(VISIBLE);
            indicatorView.setVisibility(VISIBLE);
            // The listener is set on every show; it restarts the SVG when it reaches STATE_FINISHED, as
            // long as loading is still true.
            indicatorView.setOnStateChangeListener(new AnimatedSvgView.OnStateChangeListener() {
                @Override
                public void onStateChange(int state) {
                    // restart the animation while still loading
                    if (state == AnimatedSvgView.STATE_FINISHED && loading) {
                        indicatorView.start();
                    }
                }
            });
            indicatorView.start();
            if (upperLabel != null){
                if (upperLabel.getVisibility() == VISIBLE) {
                    // Uses a 30 ms shimmer with 1000 ms start and end delays, in the shared
                    // shimmer color.
                    upperLabel.startShimmer(30,1000,1000,ContextCompat.getColor(this.getContext(), R.color.colorShimmer));
                }
            }
            if (lowerLabel != null) {
                if (lowerLabel.getVisibility() == VISIBLE) {
                    lowerLabel.startShimmer(30,1000,1000, ContextCompat.getColor(this.getContext(), R.color.colorShimmer));
                }
            }
        }
    }

    /**
     * loading is cleared before the SVG is stopped, so from here on the listener's restart check
     * fails. Only labels that are visible have their shimmer stopped, which matches the labels
     * show started.
     */
    public void hide() {
        if (indicatorView != null && loading) {
            loading = false;
            setVisibility(GONE);
            indicatorView.setVisibility(GONE);
            indicatorView.stop();
            if (upperLabel != null) {
                if (upperLabel.getVisibility() == VISIBLE) {
                    upperLabel.stopShimmer();
                }
            }
            if (lowerLabel != null) {
                if (lowerLabel.getVisibility() == VISIBLE) {
                    lowerLabel.stopShimmer();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // hide runs before super so the SVG and shimmer are stopped while the view is still
        // attached.
        this.hide();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
