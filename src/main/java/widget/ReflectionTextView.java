/*
 * Draws its text through a horizontal gradient that runs text colour, reflection colour, text
 * colour across a span one view-width wide, shifted right by reflectionX, so the bright band moves
 * as reflectionX grows. The gradient is built on the first reflecting draw and reused until the
 * reflection colour changes. Turning reflection off removes the shader from the text paint, so the
 * text draws plain again.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that can draw a moving band of reflection color across its text; the band position
 * is set by ShimmerAnimator, and a band outside the text leaves it plain.
 */
public class ReflectionTextView extends TextView {

    private int reflectionColor;
    private float reflectionX;
    private boolean reflecting;
    private LinearGradient gradient;
    private final Matrix gradientMatrix = new Matrix();

    public ReflectionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReflectionColor(int color) {
        reflectionColor = color;
        // Dropped so that the next reflecting draw rebuilds the gradient with the new colour.
        gradient = null;
    }

    public void setReflecting(boolean reflecting) {
        this.reflecting = reflecting;
        if (!reflecting) {
            // onDraw only ever sets the shader, so it has to be cleared here.
            getPaint().setShader(null);
        }
        invalidate();
    }

    public void setReflectionX(float x) {
        reflectionX = x;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (reflecting && getWidth() > 0) {
            if (gradient == null) {
                int textColor = getCurrentTextColor();
                // The gradient spans -width to 0 and its centre sits at x - width/2 after the
                // translate. With width 200, reflectionX 200 puts the band's centre at 100, the
                // middle of the view. CLAMP paints the text colour outside the span.
                gradient = new LinearGradient(-getWidth(), 0, 0, 0,
                        new int[]{textColor, reflectionColor, textColor}, new float[]{0f, 0.5f, 1f},
                        Shader.TileMode.CLAMP);
            }
            gradientMatrix.setTranslate(reflectionX, 0);
            gradient.setLocalMatrix(gradientMatrix);
            getPaint().setShader(gradient);
        }
        super.onDraw(canvas);
    }
}
