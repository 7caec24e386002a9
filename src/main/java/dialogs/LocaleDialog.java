/*
 * Fills a vertical list with one LocaleItem per entry of LOCALE_CODES, each with the same padding
 * and text color, and forwards a tapped item to the listener. Nothing is selected or dismissed
 * here; the listener decides what a selection does.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LocaleItem;

/**
 * List of the app's languages; a tapped one goes to the listener.
 */
public class LocaleDialog extends Dialog {

    public interface LocaleListener {
        void onLocaleSelected(LocaleItem item);
    }

    /**
     * The order here is the order of the rows, and adding a code adds a row.
     */
    private static final String[] LOCALE_CODES = {"en", "it"};

    public LocaleDialog(Context context, final LocaleListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_locale);
        LinearLayout list = findViewById(R.id.localeList);
        // Read once in pixels and applied to all four sides of every item.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.locale_item_padding);
        for (String code : LOCALE_CODES) {
            final LocaleItem item = new LocaleItem(context, code);
            item.setPadding(padding, padding, padding, padding);
            item.setTextColor(context.getColor(R.color.colorWhite));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLocaleSelected(item);
                }
            });
            list.addView(item);
        }
    }
}
