package tek.games.net.jigsawpuzzle.ui.components.torchLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import tek.games.net.jigsawpuzzle.R;

/**
 * A tutorial step panel. Its child with id torchInfo holds the step's text; with the torch on,
 * everything behind the panel is dimmed except a round spot around the child with id torchSpot.
 */
public class TorchLayout extends RelativeLayout {
    private boolean torchEnabled = false;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final Rect spotRect = new Rect();

    public TorchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 170 of 255 leaves the dimmed area about a third of its brightness.
        dimPaint.setColor(Color.argb(170, 0, 0, 0));
        // With even-odd filling, the circle inside the full rectangle becomes a hole, so only the
        // area around the spot is dimmed.
        dimPath.setFillType(Path.FillType.EVEN_ODD);
    }

    public View getInfoView() {
        return findViewById(R.id.torchInfo);
    }

    public void setTorchEnabled(boolean enabled) {
        torchEnabled = enabled;
        invalidate();
    }

    /**
     * The dim goes under the children, so the step's text and hand stay bright.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Without a torchSpot child nothing is dimmed, even with the torch on.
        View spot = findViewById(R.id.torchSpot);
        if (torchEnabled && spot != null) {
            spot.getDrawingRect(spotRect);
            // The drawing rect is in the spot's own coordinates, and this moves it into this
            // layout's.
            offsetDescendantRectToMyCoords(spot, spotRect);
            dimPath.reset();
            dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            // The radius is half the longer side, so a 120x80 spot gets a circle of radius 60
            // around its centre.
            dimPath.addCircle(spotRect.exactCenterX(), spotRect.exactCenterY(), Math.max(spotRect.width(), spotRect.height()) / 2f, Path.Direction.CW);
            canvas.drawPath(dimPath, dimPaint);
        }
        super.dispatchDraw(canvas);
    }
}
