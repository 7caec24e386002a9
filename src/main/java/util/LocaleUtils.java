package util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the app's language at run time.
 */
public class LocaleUtils {

    /**
     * Makes the locale of the language code the default and the app's, then rebuilds the
     * activity so its texts are read again.
     */
    public static void applyLocale(Activity activity, String localeCode) {
        // This takes BCP 47 tags such as "pt-BR". A code with an underscore is not read as
        // language plus region.
        Locale locale = Locale.forLanguageTag(localeCode);
        Locale.setDefault(locale);
        // Both sets are updated so that strings read through the application context switch too.
        for (Resources resources : new Resources[]{activity.getResources(),
                activity.getApplicationContext().getResources()}) {
            // This works on a copy, and the change reaches the resources only through
            // updateConfiguration.
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        activity.recreate();
    }
}
