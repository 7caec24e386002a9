/*
 * Robolectric tests of the consent request, with the device's region set through the SIM country.
 * Outside the EEA no dialog shows, the callback gets true at once and NOT_REQUIRED is stored.
 * Inside it a form dialog shows and the callback waits until the positive button is pressed, after
 * which consent is held and not declined. The consent manager is released before and after each
 * test, so its state does not carry over.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleConsentManagerTest {

    private Activity activity;
    /**
     * A boxed Boolean, so null means the callback has not run yet, as asserted while the form is
     * still open.
     */
    private final Boolean[] ready = new Boolean[1];

    @Before
    public void setUp() {
        if (ConsentManager.isCreated()) {
            ConsentManager.getInstance().release();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ConsentManager.getInstance().release();
    }

    private void requestConsentOnADeviceIn(String country) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
        // The callback stores the consent flag it receives.
        ConsentManager.getInstance(activity).requestConsent(activity, false, null, consent -> ready[0] = consent);
        // Idling runs the request's posted work, so either the outcome or the form is in place to
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outsideTheEeaNoFormShowsAndTheStatusIsStored() {
        requestConsentOnADeviceIn("us");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(ready[0]);
        assertEquals("NOT_REQUIRED", Prefs.getInstance(activity).getString("googleAdsConsentStatus", ""));
        assertTrue(ConsentManager.getInstance().isConsentGathered(activity));
    }

    @Test
    public void inTheEeaTheFormShowsAndConsentingIsReadAsObtainedAndNotLimited() {
        requestConsentOnADeviceIn("de");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // Still null, because the callback waits for the user's answer.
        assertNull(ready[0]);

        // Pressing the positive button counts as consenting.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ready[0]);
        assertTrue(ConsentManager.getInstance().hasConsent());
        assertFalse(ConsentManager.getInstance().isConsentDeclined(activity));
    }
}
