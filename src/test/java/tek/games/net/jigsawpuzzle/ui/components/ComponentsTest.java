/*
 * Checks under Robolectric that three custom views read the XML attributes they are given:
 * LabelView builds a shimmer only when a duration is set, while LoadingView and CompositeButton
 * pass label text, visibility, frame and sizes on to their inflated child views. Each test builds
 * its AttributeSet in code, hands it to the view's two-argument constructor and then finds the
 * children by id.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets its own fresh
     * activity, already taken through setup by Robolectric.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void labelViewShimmersOnlyWithADuration() {
        // A set duration of "500" must make the view create its shimmer.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.shimmerDuration, "500").build();
        assertNotNull(new LabelView(activity, attrs).shimmer);
        // With an empty attribute set, no shimmer is made, so the field stays null.
        assertNull(new LabelView(activity, Robolectric.buildAttributeSet().build()).shimmer);
    }

    @Test
    public void loadingViewShowsTheGivenLabelAndIndicatorSize() {
        // Sizes are given in px so the layout params hold exactly 20 and 30 on any screen density;
        // a dp value would be scaled.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.upperText, "@string/app_name")
                .addAttribute(R.attr.indicatorWidth, "20px")
                .addAttribute(R.attr.indicatorHeight, "30px")
                .build();
        LoadingView loading = new LoadingView(activity, attrs);
        LabelView upper = loading.findViewById(R.id.lblUpperLabelView);
        assertEquals(View.VISIBLE, upper.getVisibility());
        assertEquals(activity.getString(R.string.app_name), upper.getText().toString());
        // No lower text is given, so that label must be hidden (GONE) rather than shown empty.
        assertEquals(View.GONE, loading.findViewById(R.id.lblLowerLabelView).getVisibility());
        assertEquals(20, loading.findViewById(R.id.loadingIndicatorView).getLayoutParams().width);
        assertEquals(30, loading.findViewById(R.id.loadingIndicatorView).getLayoutParams().height);
    }

    @Test
    public void compositeButtonAppliesTextFrameAndImageSize() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "@string/app_name")
                .addAttribute(R.attr.frameSrc, "@drawable/square_button_frame")
                .addAttribute(R.attr.imageWidth, "40px")
                .addAttribute(R.attr.imageHeight, "24px")
                .build();
        CompositeButton button = new CompositeButton(activity, attrs);
        LabelView label = button.findViewById(R.id.compositeButtonText);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(activity.getString(R.string.app_name), label.getText().toString());
        // frameSrc ends up as the holder's background, not on the image.
        assertNotNull(button.findViewById(R.id.compositeButtonHolder).getBackground());
        ImageView image = button.findViewById(R.id.compositeButtonImage);
        assertEquals(40, image.getLayoutParams().width);
        assertEquals(24, image.getLayoutParams().height);
    }
}
