/*
 * Picks the image read permission for the platform level and checks whether the activity holds it.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * The permissions the app asks for, by request code.
 */
public class PermissionHelper {

    public static String getPermission(int code) {
        // The code argument is not consulted: API 33 and up use READ_MEDIA_IMAGES, and older
        // versions use READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static boolean hasPermission(Activity activity, int code) {
        return ContextCompat.checkSelfPermission(activity, getPermission(code)) == PackageManager.PERMISSION_GRANTED;
    }
}
