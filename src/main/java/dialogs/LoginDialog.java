/*
 * Holds a reusable login or logout dialog whose views are looked up once in the constructor and
 * filled later by setContent and the optional setters. A caller sets the content first, then adds
 * whatever greeting, delete option or detail it needs, and calls showButtons last, because
 * setContent hides the button row and resets those extras. Button taps report the strings Positive
 * and Negative to onChoice, and every show calls onOpen. Whether the delete option was ticked is
 * read back through isDeleteOptionChecked.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;

/**
 * Log in (two providers) or log out (with the option to delete the account) dialog. The two
 * buttons report "Positive" and "Negative"; compact mode leaves out the header icon.
 */
public class LoginDialog extends Dialog {

    public interface LoginListener {
        void onOpen();

        void onChoice(String choice);
    }

    /**
     * Kept so that each setContent call hides the icon again in compact mode.
     */
    private final boolean compactMode;
    private final ImageView icon;
    private final TextView title;
    private final TextView greeting;
    private final TextView text;
    private final CheckBox deleteOption;
    private final TextView detail;
    private final View buttons;
    private final Button positiveButton;
    private final Button negativeButton;

    public LoginDialog(Context context, boolean compactMode, final LoginListener listener) {
        super(context);
        this.compactMode = compactMode;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        icon = findViewById(R.id.loginDialogIcon);
        title = findViewById(R.id.loginDialogTitle);
        greeting = findViewById(R.id.loginDialogGreeting);
        text = findViewById(R.id.loginDialogText);
        deleteOption = findViewById(R.id.loginDialogDeleteOption);
        detail = findViewById(R.id.loginDialogDetail);
        buttons = findViewById(R.id.loginDialogButtons);
        positiveButton = findViewById(R.id.loginDialogPositive);
        negativeButton = findViewById(R.id.loginDialogNegative);
        // Without a link movement method, links set through setHtmlDetail would be displayed but
        // would not respond to taps.
        detail.setMovementMethod(LinkMovementMethod.getInstance());

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons do not close the dialog themselves; the listener gets only the name.
                listener.onChoice("Positive");
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChoice("Negative");
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onOpen();
            }
        });
    }

    /**
     * Sets title, icon, text and the two buttons; greeting, delete option and detail are
     * cleared, and the buttons stay hidden until showButtons.
     */
    public void setContent(int titleRes, int iconRes, int textRes, int positiveTextRes, int positiveIconRes,
                           int negativeTextRes, int negativeIconRes) {
        title.setText(titleRes);
        icon.setImageResource(iconRes);
        // The icon resource is set even in compact mode; only its visibility changes.
        icon.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        text.setText(textRes);
        positiveButton.setText(positiveTextRes);
        // Button icons sit on the left of the text, and an icon of 0 means none.
        positiveButton.setCompoundDrawablesWithIntrinsicBounds(positiveIconRes, 0, 0, 0);
        negativeButton.setText(negativeTextRes);
        negativeButton.setCompoundDrawablesWithIntrinsicBounds(negativeIconRes, 0, 0, 0);
        // The greeting is hidden rather than cleared, so a later setUserGreeting brings it back
        // with new text.
        greeting.setVisibility(View.GONE);
        deleteOption.setVisibility(View.GONE);
        // The detail is emptied instead of hidden, so a detail from an earlier call does not carry
        // over.
        detail.setText("");
        buttons.setVisibility(View.GONE);
    }

    public void setUserGreeting(String text) {
        greeting.setText(text);
        greeting.setVisibility(View.VISIBLE);
    }

    /**
     * hidden wins over showing, but the checked state is still applied, so isDeleteOptionChecked
     * reports it even while the box is hidden.
     */
    public void setDeleteOption(int textRes, boolean checked, boolean hidden) {
        deleteOption.setText(textRes);
        deleteOption.setChecked(checked);
        deleteOption.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public boolean isDeleteOptionChecked() {
        return deleteOption.isChecked();
    }

    public void setDetailText(String text) {
        detail.setText(text);
    }

    /**
     * Detail with links (privacy policy, terms) that open when tapped.
     */
    public void setHtmlDetail(String html) {
        detail.setText(Utility.fromHtmlCompat(html));
    }

    /**
     * This must come after setContent, which hides the button row again.
     */
    public void showButtons() {
        buttons.setVisibility(View.VISIBLE);
    }
}
