/*
 * Gathers device facts as strings. Manufacturer and model come from Utility, while the OS version,
 * locale and time zone come from the platform. The screen size reads the display metrics through
 * the context given at construction.
 */
package util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import app.util.Utility;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts written into support e-mails.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getManufacturer() {
        return Utility.getManufacturer();
    }

    public String getModel() {
        return Utility.getModel();
    }

    public String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public String getScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixel size and density of the current display metrics, formatted as, for example,
        // "1080x1920 px, 420 dpi".
        return metrics.widthPixels + "x" + metrics.heightPixels + " px, " + metrics.densityDpi + " dpi";
    }

    public String getLocale() {
        // The whole default locale as toString gives it (such as en_US), while getCountry gives
        // only the region (such as US). Both read the default locale, which
        // LocaleUtils.applyLocale can change.
        return Locale.getDefault().toString();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }
}
