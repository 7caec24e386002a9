/*
 * Builds a button from an inflated layout holding a frame container, an image and a label that can
 * shimmer, and configures them from XML attributes at construction. Click listeners, clickability
 * and performClick are passed to the inner frame rather than to this outer layout. The frame and
 * image resource ids are kept in fields, so callers can read the frame back and so setting the
 * same image id again is skipped. Animation helpers play a loaded view animation on the image,
 * shimmer the label, cross-fade the frame between two fixed drawables, and start or stop a
 * frame-by-frame image background.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import tek.games.net.jigsawpuzzle.R;
import app.util.Utility;

public class CompositeButton extends LinearLayout {

    private LinearLayout frameLayout;
    private ImageView imageView;
    private LabelView labelView;
    /**
     * Last image id set through setImageDrawableResource or setImageAnimated, with -1 meaning none
     * yet. init does not update it even when imageSrc is given, so the first setter call with any
     * id other than -1 always replaces the image.
     */
    private int imageResId = -1;
    /**
     * Id returned by getFrameDrawable. init and setFrameDrawable set it, but animateLabelAndFrame
     * does not, so after a cross-fade it no longer matches the frame's background.
     */
    private int frameResId = -1;

    public CompositeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompositeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    /**
     * The inflate must come first, because every later call here and in the other methods works on
     * the three children found from the inflated layout. defStyle and defStyleRes let the theme
     * lookup supply fallback attribute values.
     */
    protected void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        View.inflate(context, R.layout.composite_button_layout, this);
        frameLayout = findViewById(R.id.compositeButtonHolder);
        imageView = findViewById(R.id.compositeButtonImage);
        labelView = findViewById(R.id.compositeButtonText);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.button_CompositeLayout, defStyle, defStyleRes);

        // -1 is the "not given" default, so a value of exactly -1 is treated as absent.
        int frameSrc = a.getResourceId(R.styleable.button_CompositeLayout_frameSrc, -1);
        int imageSrc = a.getResourceId(R.styleable.button_CompositeLayout_imageSrc, -1);
        // One value is used for all four sides of the frame's padding.
        float padding = a.getDimension(R.styleable.button_CompositeLayout_framePadding, -1f);

        // This is read as a resource id, so the label is filled only when the attribute references
        // a string resource.
        int text = a.getResourceId(R.styleable.button_CompositeLayout_text, -1);
        float imageWidth = a.getDimension(R.styleable.button_CompositeLayout_imageWidth, -1f);
        float imageHeight = a.getDimension(R.styleable.button_CompositeLayout_imageHeight, -1f);
        float labelWidth = a.getDimension(R.styleable.button_CompositeLayout_labelWidth, -1f);
        float textSize = a.getDimension(R.styleable.button_CompositeLayout_textSize, -1f);
        // Because -1 also means opaque white (0xFFFFFFFF), a white text color given in XML is left
        // unapplied, like a missing one.
        int textColor = a.getColor(R.styleable.button_CompositeLayout_textColor, -1);


        // Every attribute has already been copied into a local, so the array can be returned to
        // the pool before any views are changed.
        a.recycle();

        if (frameSrc != -1) {
            frameResId = frameSrc;
            frameLayout.setBackgroundResource(frameSrc);
        }
        if (imageSrc != -1) {
            imageView.setBackgroundResource(imageSrc);
        }
        if (padding != -1) {
            // The cast drops any fractional pixel, so a padding of 7.8 px becomes 7.
            frameLayout.setPadding((int)padding,(int)padding,(int)padding,(int)padding);
        }
        // The size is applied only when both width and height are given. The new
        // LinearLayout.LayoutParams replaces the inflated ones, so any margins or weight from the
        // layout are lost.
        if (imageWidth != -1 && imageHeight != -1){
            imageView.setLayoutParams(new LayoutParams((int)imageWidth, (int)imageHeight));
        }

        if (labelWidth != -1){
            LayoutParams params = new LayoutParams((int)labelWidth, LayoutParams.WRAP_CONTENT);
            labelView.setLayoutParams(params);
        }
        if (text != -1){
            // The label is forced to VISIBLE only when a text resource is given; otherwise it
            // keeps the visibility from the inflated layout.
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(text);
        }
        if (textSize != -1){
            // COMPLEX_UNIT_PX is used because getDimension has already converted the attribute to
            // pixels.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (textColor != -1){
            labelView.setTextColor(textColor);
        }

    }

    /**
     * The animation resource is loaded on every call and runs only when this view's own visibility
     * is VISIBLE; ancestors are not checked. A bad resource id throws, and the exception is caught
     * and logged.
     */
    public void playImageAnimation(int animScriptRes) {
        try {
            if (getVisibility() == VISIBLE) {
                Animation buttonImageAnimation = AnimationUtils.loadAnimation(getContext(), animScriptRes);

                imageView.startAnimation(buttonImageAnimation);
            }
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * forceLabel shimmers the label even when the button or the label is hidden. The frame
     * cross-fade needs a visible button and useFrameTransition. useRecommendedFrameTransition only
     * swaps which of the two frames is the start and which is the end. The frame background is
     * replaced by a TransitionDrawable, which frameResId does not record.
     */
    public void animateLabelAndFrame(int shimmerDuration, int shimmerStartDelay, int shimmerEndDelay, int shimmerColor, boolean forceLabel, boolean useFrameTransition, boolean useRecommendedFrameTransition) {
        try {
            if ((getVisibility() == VISIBLE) || forceLabel) {
                if ((labelView.getVisibility() == VISIBLE) || forceLabel) {
                    labelView.startShimmer(shimmerDuration, shimmerStartDelay, shimmerEndDelay, shimmerColor);
                }
            }

            if (getVisibility() == VISIBLE && useFrameTransition) {
                Drawable[] layers = new Drawable[2];
                layers[0] = getContext().getDrawable(R.drawable.square_button_frame);
                layers[1] = getContext().getDrawable(R.drawable.square_button_frame_recommended);

                if (useRecommendedFrameTransition) {
                    layers[0] = getContext().getDrawable(R.drawable.square_button_frame_recommended);
                    layers[1] = getContext().getDrawable(R.drawable.square_button_frame);
                }
                // Cross-fading is switched on before startTransition, so the first layer fades out
                // while the second fades in, instead of the second being drawn over it.
                TransitionDrawable transition = new TransitionDrawable(layers);
                frameLayout.setBackground(transition);
                transition.setCrossFadeEnabled(true);
                // The transition runs forward and, once it is done, in reverse, each half taking
                // half the start delay; with shimmerStartDelay 1000 each direction lasts 500 ms.
                transition.startTransition(shimmerStartDelay / 2);
                // The reverse runs when the forward half should end, so the frame finishes on
                // layers[0]. Without useRecommendedFrameTransition, that is the plain square
                // frame.
                frameLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        transition.reverseTransition(shimmerStartDelay / 2);
                    }
                }, shimmerStartDelay / 2);
            }
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Acts only when the image background, set from imageSrc or by the image setters, is an
     * AnimationDrawable; other drawables are ignored. A running animation is left alone rather
     * than restarted.
     */
    public void startFrameAnimation() {
        if (imageView != null) {
            if (imageView.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable buttonImageAnimation = (AnimationDrawable) imageView.getBackground();

                if (!buttonImageAnimation.isRunning()) {
                    buttonImageAnimation.start();
                }
            }
        }
    }

    /**
     * Mirror of startFrameAnimation: it stops only a running AnimationDrawable background and
     * otherwise does nothing.
     */
    public void stopFrameAnimation() {
        if (imageView != null) {
            if (imageView.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable buttonImageAnimation = (AnimationDrawable) imageView.getBackground();
                if (buttonImageAnimation.isRunning()) {
                    buttonImageAnimation.stop();
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setClickable(boolean clickable) {
        if (frameLayout != null) {
            frameLayout.setClickable(clickable);
        }
    }

    /**
     * Before init, neither the id nor the background is recorded, so getFrameDrawable keeps
     * returning -1.
     */
    public void setFrameDrawable(int frameResId){
        if (frameLayout != null) {
            this.frameResId = frameResId;
            frameLayout.setBackgroundResource(frameResId);
        }
    }

    public int getFrameDrawable(){
       return frameResId;
    }

    /**
     * The same id is skipped, so calling this repeatedly does not replay the fade. The fade starts
     * just before the new background is set, so the new image appears from transparent.
     */
    public void setImageDrawableResource(int imageResId) {
        if (imageView != null && this.imageResId != imageResId) {
            Animation imageChangeAnimation = new AlphaAnimation(0.0f, 1.0f); // Fade from fully transparent to fully opaque
            imageChangeAnimation.setDuration(400); // Duration in milliseconds

            // Apply the animation to the ImageView
            imageView.startAnimation(imageChangeAnimation);

            imageView.setBackgroundResource(imageResId);
            this.imageResId = imageResId;
        }
    }

    /**
     * Like setImageDrawableResource, but the fade-in plays only when animate is true.
     */
    public void setImageAnimated(int nextImgResId, boolean animate) {
        if (imageView != null && imageResId != nextImgResId) {
            if (animate) {
                Animation imageChangeAnimation = new AlphaAnimation(0.0f, 1.0f); // Fade from fully transparent to fully opaque
                imageChangeAnimation.setDuration(400); // Duration in milliseconds

                // Apply the animation to the ImageView
                imageView.startAnimation(imageChangeAnimation);
            }
            imageView.setBackgroundResource(nextImgResId);
            imageResId = nextImgResId;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        if (frameLayout != null) {
            frameLayout.setOnClickListener(l);
        }
    }

    @Override
    public boolean performClick() {
        if (frameLayout != null) {
            return frameLayout.performClick();
        }
        return false;
    }

    /**
     * Unlike init, this does not change the label's visibility, so a label hidden by the layout
     * stays hidden.
     */
    public void setText(String text) {
        if (labelView != null) {
            labelView.setText(text);
        }
    }


    public void setText(int textRes) {
        if (labelView != null) {
            labelView.setText(textRes);
        }
    }

    public void setTextColor(int color) {
        if (labelView != null) {
            labelView.setTextColor(color);
        }
    }

    /**
     * ContextCompat resolves the color resource with this view's context and theme before applying
     * it.
     */
    public void setTextColorResource(int colorResId) {
        if (labelView != null) {
            labelView.setTextColor(ContextCompat.getColor(getContext(), colorResId));
        }
    }
}
