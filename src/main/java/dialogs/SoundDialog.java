/*
 * Shows two switches whose starting state is read from Prefs, defaulting to on. Each change is
 * written back at once and then reported to the listener as Music or Sound. The caller decides
 * whether a touch outside cancels the dialog, and onOpen fires on every show.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import app.util.Prefs;
import tek.games.net.jigsawpuzzle.R;

/**
 * Music and sound switches. They write the prefs the game reads: isInGameBackgroundMusicOn (the
 * board's background music) and isSoundOn (FeedbackManager's sounds); each change is reported
 * as "Music" or "Sound". Compact mode leaves out the title.
 */
public class SoundDialog extends Dialog {

    public interface SoundListener {
        void onOpen();

        void onChoice(String choice);
    }

    public SoundDialog(Context context, boolean compactMode, boolean cancelableOnTouch, final SoundListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sound);
        setCanceledOnTouchOutside(cancelableOnTouch);
        findViewById(R.id.soundDialogTitle).setVisibility(compactMode ? View.GONE : View.VISIBLE);
        // The first string is the pref key and the second is the name passed to onChoice.
        bindSwitch(R.id.soundDialogMusic, "isInGameBackgroundMusicOn", "Music", listener);
        bindSwitch(R.id.soundDialogSound, "isSoundOn", "Sound", listener);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onOpen();
            }
        });
    }

    private void bindSwitch(int id, final String prefKey, final String choice, final SoundListener listener) {
        CompoundButton button = findViewById(id);
        // The state is set before the change listener is attached, so loading the saved value
        // neither writes it back nor reports a choice.
        button.setChecked(Prefs.getInstance(getContext()).getBoolean(prefKey, true));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is stored as the text true or false under the same key the switch was
                // loaded from. The listener is called only after this write call.
                Prefs.getInstance(getContext()).putString(prefKey, String.valueOf(isChecked));
                listener.onChoice(choice);
            }
        });
    }
}
