package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleConsentManagerTest {

    @Test
    public void consentStatusIsStoredWhenTheFormIsDismissed() {
        if (ConsentManager.isCreated()) {
            ConsentManager.getInstance().release();
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.getInstance(activity).clear();
        final boolean[] ready = new boolean[1];
        ConsentManager.getInstance(activity).requestConsent(activity, false, null, consent -> ready[0] = consent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready[0]);
        assertEquals("NOT_REQUIRED", Prefs.getInstance(activity).getString("googleAdsConsentStatus", ""));
        assertTrue(ConsentManager.getInstance().isConsentGathered(activity));
        ConsentManager.getInstance().release();
    }
}
