/*
 * Exercises each row of the settings menu on a live PuzzleListActivity. The rows covered are
 * share, rate and its store link, language and sound under More options, history, exit with
 * confirmation, and Google sign-in failure, success and sign-out. tapMenuRow clicks the menu
 * button, checks the panel is visible and clicks a row by adapter position. Dialogs opened by a
 * click are read back as Robolectric's latest dialog. idle steps the main looper 500 ms after each
 * click, so animations and posted work finish before the next assertion.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;

import app.util.Prefs;
import data.GameStats;
import dialogs.AdditionalMenuDialog;
import dialogs.LocaleDialog;
import dialogs.LoginDialog;
import dialogs.SoundDialog;
import puzzle.dialog.MessageDialog;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

/**
 * The settings menu on the puzzle list, opened from its button; rows are Log in, Rate us, Share,
 * More options, History, Exit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCommonSettingsMenuFragmentTest {
    private ActivityController<PuzzleListActivity> controller;
    private PuzzleListActivity activity;

    @Before
    public void openList() {
        // The list is built directly rather than through the splash, so the game data is loaded
        // here first.
        GameStats.load(RuntimeEnvironment.getApplication(), null);
        controller = Robolectric.buildActivity(PuzzleListActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the menu from its button and taps a row. */
    private void tapMenuRow(int position) {
        activity.findViewById(R.id.menuButton).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuLayout).getVisibility());
        RecyclerView rows = activity.findViewById(R.id.menuItemsList);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so positions
        // 0 to 5 rely on the whole menu being on screen after idle.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private Dialog click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        idle();
        // Returns the latest dialog, which is the one this click opened if it opened any.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareStartsSendIntentWithShareText() {
        tapMenuRow(2);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.app_share_link), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensFeedbackDialogWhoseRateButtonOpensStore() {
        tapMenuRow(1);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof MessageDialog && rate.isShowing());
        // The neutral button of the rate dialog is the one expected to open this package's store
        // page.
        click(rate, R.id.messageNeutralButton);
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void languageInMoreOptionsChangesLocale() {
        // Row 1 of the two-row locale list is expected to switch the default locale to Italian,
        // and row 0 to switch back. Each switch is checked through the More options label.
        assertEquals(2, pickLanguage(1));
        assertEquals("it", Locale.getDefault().getLanguage());
        assertEquals("Altre opzioni", moreOptionsRowText());
        pickLanguage(0);
        assertEquals("More options", moreOptionsRowText());
    }

    /** Picks a row of menu, More options, Language; the list is recreated. Returns the rows offered. */
    private int pickLanguage(int position) {
        tapMenuRow(3);
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof AdditionalMenuDialog);
        Dialog locales = click(more, R.id.additionalMenuLanguage);
        assertTrue(locales instanceof LocaleDialog);
        ViewGroup list = locales.findViewById(R.id.localeList);
        list.getChildAt(position).performClick();
        idle();
        // The locale change recreates the activity, so the controller's current instance replaces
        // the old reference before any further view lookup.
        activity = controller.get();
        // The count comes from the locale list captured before the recreation.
        return list.getChildCount();
    }

    private String moreOptionsRowText() {
        // Opens the menu, reads the label of row 3 and clicks the button again to close it,
        // leaving the screen as it was.
        activity.findViewById(R.id.menuButton).performClick();
        idle();
        RecyclerView rows = activity.findViewById(R.id.menuItemsList);
        TextView row = rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.menuItemText);
        String text = row.getText().toString();
        activity.findViewById(R.id.menuButton).performClick();
        idle();
        return text;
    }

    @Test
    public void musicAndSoundSwitchesBoardMusicPref() {
        tapMenuRow(3);
        Dialog sound = click(ShadowDialog.getLatestDialog(), R.id.additionalMenuSound);
        assertTrue(sound instanceof SoundDialog);
        // One click on the music switch turns the pref, read with a default of true, to false.
        click(sound, R.id.soundDialogMusic);
        assertFalse(Prefs.getInstance(activity).getBoolean("isInGameBackgroundMusicOn", true));
    }

    @Test
    public void historyStartsHistoryScreen() {
        tapMenuRow(4);
        assertEquals(PuzzleHistoryActivity_ND.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitAsksFirstAndKeepsTheSettings() {
        // Set before exiting, so the check afterwards shows that the exit left the prefs alone.
        Prefs.getInstance(activity).putString("isInGameBackgroundMusicOn", "false");
        tapMenuRow(5);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof MessageDialog && exit.isShowing());
        assertFalse(activity.isFinishing());
        // yes: the app closes (the process ends 1.75 s later, which this test does not reach)
        click(exit, R.id.messagePositiveButton);
        assertTrue(activity.isFinishing());
        assertFalse(Prefs.getInstance(activity).getBoolean("isInGameBackgroundMusicOn", true));
    }

    @Test
    public void googleLoginFailsHereWithUnableToLogIn() {
        tapMenuRow(0);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);
        click(login, R.id.loginDialogPositive);
        // The sign-in request goes out as an activity for result. Answering it with
        // RESULT_CANCELED and no data is expected to show the generic unable-to-login message.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(activity.getString(R.string.unable_to_login_other_errors),
                ((TextView) activity.findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    public void aGoogleLoginIsKeptAndLogOutStartsThePlayerOver() {
        // Adds 30 coins before signing in, so the 0 after sign-out shows the player's data was
        // reset.
        GameStats.getInstance(activity).addCoins(30);
        tapMenuRow(0);
        click(ShadowDialog.getLatestDialog(), R.id.loginDialogPositive);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the account as Google's sign-in screen hands it back: id, e-mail, name, obfuscated id
        GoogleSignInAccount account = GoogleSignInAccount.zaa("42", null, "ann@example.com", "Ann", null, null, null, 0L, "42", new HashSet<>());
        // The account travels in the googleSignInAccount extra of a RESULT_OK answer.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        idle();
        // read again from disk, as at the next start
        assertEquals("Ann", GameStats.load(activity, null).getUserName());

        tapMenuRow(0);
        // Row 0 is tapped again while signed in, and its positive button now signs out.
        click(ShadowDialog.getLatestDialog(), R.id.loginDialogPositive);
        assertFalse(GameStats.getInstance().isSignedIn());
        assertEquals(0, GameStats.getInstance().getCoins());
    }
}
