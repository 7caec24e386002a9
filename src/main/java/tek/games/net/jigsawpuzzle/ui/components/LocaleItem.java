package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.widget.TextView;

import java.util.Locale;

/**
 * A row of the language list: the language's own name, and its code.
 */
public class LocaleItem extends TextView {
    private final String localeCode;

    public LocaleItem(Context context, String localeCode) {
        super(context);
        this.localeCode = localeCode;
        Locale locale = Locale.forLanguageTag(localeCode);
        // Each language is named in itself, e.g. "de" shows as "Deutsch" and "fr" as "français".
        setText(locale.getDisplayLanguage(locale));
    }

    public String getLocaleCode() {
        return localeCode;
    }
}
