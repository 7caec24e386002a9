/*
 * Collects static helpers that the app uses from many places. They choose size-specific image
 * paths from view or screen dimensions, compute bitmap sample sizes, and decode, scale, crop and
 * save bitmaps. They also measure the screen and the play area, encode strings with AES or a byte
 * table, run device and region checks, clean up files and folders, and write logs. Logging flows
 * from logInfo, logDebug, logError, logException and logAnalyticsEvent into writeLog, which
 * appends to one shared in-memory diagnostics string and forwards some entries to Crashlytics.
 * Several checks cache their answer in static tri-state fields. Most bitmap transform helpers
 * recycle the bitmap they receive, so callers must keep only the returned one.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;

/**
 * Declared abstract and holding only static members, so callers use it through the class name
 * without creating instances.
 */
public abstract class Utility {
    /**
     * Rolling diagnostics buffer: writeLog appends to it and getDiagnostics returns it, and
     * writeLog resets it once it grows past 100000 characters.
     */
    private static String diagnosticsLog = "";
    /**
     * Cached isChromeBook answer: -1 means not computed yet, 0 means no and 1 means yes.
     */
    private static int chromeBookState = -1;
    /**
     * Cached isDebugDevice answer, using the same -1, 0 and 1 meanings as chromeBookState.
     */
    private static int debugDeviceState = -1;
    /**
     * Created lazily by the first logAnalyticsEvent or setAnalyticsUserProperty call that has a
     * non-null context, then reused by later calls.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created lazily by logAnalyticsEvent in the same way and reused afterwards.
     */
    private static AppEventsLogger mAppEventsLogger;

    /**
     * Rewrites an image or thumbnail path to a size-specific folder when the view is large enough,
     * and otherwise returns the input unchanged. Remote http or https paths are rewritten without
     * any check. Bundled asset paths are rewritten only when the rewritten asset exists. Any other
     * path, such as an image already downloaded to the device, is returned as given.
     */
    private static String getBestAssetPathForContainerSize(Context context, boolean z_isThumbnail, String str_assetAddress, int i_viewWidth, int i_viewHeight) {
        try {
            if (context == null || str_assetAddress == null) {
                logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> null assetAddress or context");
            } else if (str_assetAddress.length() > 0) {
                if (i_viewWidth > 0 && i_viewHeight > 0) {
                    // Type check: a thumbnail request must carry "/thumbnails/" in its lower-cased
                    // path and an image request must not, and a mismatch leaves the path alone.
                    if ((str_assetAddress.toLowerCase().indexOf("/thumbnails/") > -1) == z_isThumbnail) {
                        // Remote paths cannot be probed from here, so getBestImagePath is called
                        // with z_isRemote true and returns the rewritten address without an
                        // existence check.
                        if (str_assetAddress.toLowerCase().indexOf("http://") > -1 || str_assetAddress.toLowerCase().indexOf("https://") > -1) {
                            str_assetAddress = getBestImagePath(context, true, z_isThumbnail, str_assetAddress, i_viewWidth, i_viewHeight);
                        } else if (str_assetAddress.indexOf("assets/") == 0 || str_assetAddress.indexOf("file:///android_asset/") == 0) {
                            str_assetAddress = getBestImagePath(context, false, z_isThumbnail, str_assetAddress, i_viewWidth, i_viewHeight);
                        } else {
                            logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> skipping previously downloaded image");
                        }
                    } else {
                        logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> invalid asset type assetAddress:" + str_assetAddress);
                    }
                } else {
                    logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> invalid view size");
                }
            } else {
                logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> empty imageAddress");
            }
        } catch (Exception e) {
            logException(e);
        }
        return str_assetAddress;
    }

    /**
     * Sizes the image for the default play area from getScreenSizeDefault, which returns play
     * width and height. Only that height picks the image folder; a null context returns the
     * address unchanged.
     */
    public static String getBestImagePathByScreenSize(Context context, String str_assetAddress) {
        try {
            if (context != null) {
                int[] screenSizeDefault = getScreenSizeDefault(context);
                str_assetAddress = getBestAssetPathForContainerSize(context, false, str_assetAddress, screenSizeDefault[0], screenSizeDefault[1]);
            } else {
                logInfo("BestAssetPerContainer", "getBestImagePathByScreenSize -> null context");
            }
        } catch (Exception e) {
            logException(e);
        }
        return str_assetAddress;
    }

    /**
     * Thumbnail counterpart that uses the caller's container size, where the area of the container
     * decides the folder; a null context returns the address unchanged.
     */
    public static String getBestThumbnailPathByContainerSize(Context context, String str_assetAddress, int i_viewWidth, int i_viewHeight) {
        try {
            if (context != null) {
                str_assetAddress = getBestAssetPathForContainerSize(context, true, str_assetAddress, i_viewWidth, i_viewHeight);
            } else {
                logInfo("BestAssetPerContainer", "getBestThumbnailPathByContainerSize -> null context");
            }
        } catch (Exception e) {
            logException(e);
        }
        return str_assetAddress;
    }

    /**
     * Replaces every "/thumbnails/" or "/images/" segment with "/<sizeType>/", so
     * "assets/images/cat.jpg" with imagesLarge becomes "assets/imagesLarge/cat.jpg". An empty size
     * type, or a local path whose rewritten asset or file is missing, returns the original
     * address.
     */
    private static String getBestImagePath(Context context, boolean z_isRemote, boolean z_isThumbnail, String str_assetAddress, int i_viewWidth, int i_viewHeight) {
        try {
            String sizeTypeStringPerContainer = getSizeTypeStringPerContainer(z_isThumbnail, i_viewWidth, i_viewHeight);
            if (sizeTypeStringPerContainer != null && sizeTypeStringPerContainer.length() > 0) {
                String str_imageAddress = str_assetAddress.replace(z_isThumbnail ? "/thumbnails/" : "/images/", "/" + sizeTypeStringPerContainer + "/");
                if (z_isRemote) {
                    logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> isThumbnail: " + z_isThumbnail + " isRemote: " + z_isRemote + " replaced by: " + sizeTypeStringPerContainer);
                    return str_imageAddress;
                } else if (assetExists(context, str_imageAddress)) {
                    logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> isThumbnail: " + z_isThumbnail + " isRemote: " + z_isRemote + " replaced by: " + sizeTypeStringPerContainer);
                    return str_imageAddress;
                }
            }
        } catch (Exception e) {
            logException(e);
        }
        return str_assetAddress;
    }

    /**
     * Maps a container size to a size-folder name, or to "" when the base variant is enough.
     * Thumbnails compare the container area against each variant's area times 1.15, while images
     * compare only the height against 1.15 times the variant height.
     */
    private static String getSizeTypeStringPerContainer(boolean z_isThumbnail, int i_viewWidth, int i_viewHeight) {
        String str_sizeAdjust = "";
        try {
            int[] ia_largeImage = {2140, 1440};
            int[] ia_extraLargeImage = {2675, 1800};
            int[] ia_extraExtraLargeImage = {3120, 2160};
            int[] ia_largeThumbnail = {535, 360};
            int[] ia_extraLargeThumbnail = {749, 504};
            if (z_isThumbnail) {
                // Example: an 800 by 600 view has area 480000, which is above 749*504*1.15 =
                // 434120.4, so it gets thumbnailsXLarge. A 500 by 500 view (250000) passes only
                // 221490 and gets thumbnailsLarge.
                double value = i_viewWidth * i_viewHeight;
                if (value > ia_extraLargeThumbnail[0] * ia_extraLargeThumbnail[1] * 1.15d) {
                    str_sizeAdjust = "thumbnailsXLarge";
                } else if (value > ia_largeThumbnail[0] * ia_largeThumbnail[1] * 1.15d) {
                    str_sizeAdjust = "thumbnailsLarge";
                }
            } else if (i_viewHeight > ia_extraExtraLargeImage[1] * 1.15d) {
                str_sizeAdjust = "imagesXXLarge";
            } else if (i_viewHeight > ia_extraLargeImage[1] * 1.15d) {
                str_sizeAdjust = "imagesXLarge";
            } else if (i_viewHeight > ia_largeImage[1] * 1.15d) {
                str_sizeAdjust = "imagesLarge";
            }
        } catch (Exception e) {
            logException(e);
        }
        return str_sizeAdjust;
    }

    /**
     * requestWindowFeature must run before the activity sets its content view, so this call
     * belongs early in onCreate.
     */
    public static void setFullscreen(Activity act) {
        act.requestWindowFeature(Window.FEATURE_NO_TITLE);
        act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Synchronized on the class; a missing vibrator service is skipped and any other failure is
     * only logged.
     */
    public static synchronized void vibrate(Context context, long durationMs) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(durationMs);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Doubles the sample size until the sampled pixel count is within densityMultiplier times the
     * requested pixel count. Example: 4000x3000 into 1000x750 with multiplier 2 starts at ratio
     * 16, drops to 4 at sample 2 (2000x1500) and to 1 at sample 4, so it returns 4. An image no
     * larger than the request on both sides returns 1.
     */
    public static int calculateInSampleSize(int origWidth, int origHeight, int reqWidth, int reqHeight, float densityMultiplier) {
        int inSampleSize = 1;
        if (origHeight > reqHeight || origWidth > reqWidth) {
            float origPix = origWidth * origHeight;
            float reqPix = reqWidth * reqHeight;
            while (origPix / reqPix > densityMultiplier) {
                inSampleSize *= 2;
                // Integer division drops odd remainders, so the recomputed pixel count can fall
                // slightly below an exact halving.
                origPix = (origWidth / inSampleSize) * (origHeight / inSampleSize);
            }
        }
        return inSampleSize;
    }

    /**
     * Doubles the sample size while half the image, divided by the sample size, still reaches 90%
     * of the request in both dimensions, then applies a memory check. Example: 4000x3000 into
     * 1000x750 tests halves of 1500 and 2000 against 675 and 900. Both pass at sizes 1 and 2, and
     * the loop stops at 4, where 375 falls short.
     */
    public static int calculateInSampleSize(Context context, int origWidth, int origHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (origHeight > reqHeight || origWidth > reqWidth) {
            int halfHeight = origHeight / 2;
            int halfWidth = origWidth / 2;
            int multipliedReqWidth = (reqWidth * 90) / 100;
            int multipliedReqHeight = (reqHeight * 90) / 100;
            while (halfHeight / inSampleSize >= multipliedReqHeight && halfWidth / inSampleSize >= multipliedReqWidth) {
                inSampleSize *= 2;
            }
        }
        // halve once more when the decoded ARGB bitmap would take over a third of the memory class
        if (((origWidth / inSampleSize) * (origHeight / inSampleSize)) * 4 > (getMemoryClass(context) * 1048576) / 3) {
            return inSampleSize * 2;
        }
        return inSampleSize;
    }

    /**
     * Reads only outWidth and outHeight, so the options must come from a bounds-only decode.
     */
    public static int calculateInSampleSize(Context context, BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return calculateInSampleSize(context, options.outWidth, options.outHeight, reqWidth, reqHeight);
    }

    /**
     * Gives the window size as {long side, short side}. Because allowAdjustedSize(true) is false
     * from API 29 on, newer systems always take getScreenSizeRaw with decor-view adjustment. Older
     * systems use Display.getSize, which reports the application's display area.
     */
    public static int[] getScreenSize(Context context) {
        if (allowAdjustedSize(true)) {
            int[] ia_actualWindowScreenSize = {0, 0};
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            ia_actualWindowScreenSize[0] = Math.max(width, height);
            ia_actualWindowScreenSize[1] = Math.min(width, height);
            return ia_actualWindowScreenSize;
        }
        return getScreenSizeRaw(context, true);
    }

    /**
     * Decides once, first from model strings of several manufacturers and then from the ARC system
     * features, and caches the answer in chromeBookState. The state is set to 0 before any check.
     * An exception, or a first call with a null context that fails the model check, therefore
     * fixes the answer at false for every later call.
     */
    public static boolean isChromeBook(Context context) {
        if (chromeBookState == -1) {
            chromeBookState = 0;
            try {
                String str_manufacturer = Build.MANUFACTURER.trim();
                String str_model = Build.MODEL.toUpperCase(Locale.ROOT).trim();
                if (str_manufacturer.equalsIgnoreCase("Lenovo")) {
                    if (str_model.contains("X306")) {
                        chromeBookState = 1;
                    } else if (str_model.contains("X606")) {
                        chromeBookState = 1;
                    } else if (str_model.contains("8505")) {
                        chromeBookState = 1;
                    } else if (str_model.contains("X505")) {
                        chromeBookState = 1;
                    } else if (str_model.contains("X104")) {
                        chromeBookState = 1;
                    } else if (str_model.contains("125F")) {
                        chromeBookState = 1;
                    }
                } else if (str_manufacturer.equalsIgnoreCase("motorola")) {
                    if (str_model.contains("PURE") && str_model.contains("G")) {
                        chromeBookState = 1;
                    } else if (str_model.contains("ELLIS")) {
                        chromeBookState = 1;
                    }
                } else if (str_manufacturer.equalsIgnoreCase("JOYAR") || str_manufacturer.equalsIgnoreCase("onn")) {
                    if (str_model.contains("100011886")) {
                        chromeBookState = 1;
                    }
                } else if (str_manufacturer.equalsIgnoreCase("Google") && (str_model.contains("OCTOPUS") || str_model.contains("CHROMEBOOK") || str_model.contains("BRYA"))) {
                    chromeBookState = 1;
                }
                // A model match returns at once, without touching the package manager.
                if (chromeBookState == 1) {
                    return true;
                }
                if (context == null) {
                    return false;
                }
                PackageManager packageManager = context.getPackageManager();
                // Either of the two ARC feature names is enough to mark the device as positive and
                // cache 1.
                if (packageManager != null && (packageManager.hasSystemFeature("org.chromium.arc.device_management") || packageManager.hasSystemFeature("org.chromium.arc"))) {
                    chromeBookState = 1;
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (chromeBookState == 0) {
            return false;
        } else {
            if (chromeBookState == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes only the bounds of a path opened by openStream and returns {sampleSize,
     * sampledWidth, sampledHeight}. Example: a 4000x3000 image with a 1000x750 maximum gives {4,
     * 1000, 750}. Any exception, checked or not, leaves through rethrowUnchecked.
     */
    public static int[] getImageSize(Context context, String str_url, int maxWidth, int maxHeight) {
        try {
            int[] int_sampleSizeImageSize = {0, 0, 0};
            InputStream istr = openStream(context, str_url);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(istr, null, options);
            istr.close();
            int i_sampleSize = calculateInSampleSize(context, options, maxWidth, maxHeight);
            int_sampleSizeImageSize[0] = i_sampleSize;
            int_sampleSizeImageSize[1] = options.outWidth / i_sampleSize;
            int_sampleSizeImageSize[2] = options.outHeight / i_sampleSize;
            return int_sampleSizeImageSize;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Same bounds-only measurement for a content Uri; the IOException is declared instead of being
     * rethrown unchecked.
     */
    public static int[] getImageSize(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        int[] int_sampleSizeImageSize = {0, 0, 0};
        InputStream istr = openStream(context, uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(istr, null, options);
        istr.close();
        int i_sampleSize = calculateInSampleSize(context, options, maxWidth, maxHeight);
        int_sampleSizeImageSize[0] = i_sampleSize;
        int_sampleSizeImageSize[1] = options.outWidth / i_sampleSize;
        int_sampleSizeImageSize[2] = options.outHeight / i_sampleSize;
        return int_sampleSizeImageSize;
    }

    public static InputStream openStream(Context context, String str_imageAddress) throws IOException {
        if (str_imageAddress.indexOf("assets/") == 0 || str_imageAddress.indexOf("file:///android_asset/") == 0) {
            return context.getAssets().open(str_imageAddress.replace("assets/", "").replace("file:///android_asset/", ""));
        }
        File localFile = new File(str_imageAddress);
        if (localFile.exists()) {
            return new FileInputStream(localFile);
        }
        return null;
    }

    /**
     * Opens through the ContentResolver, so any Uri scheme the resolver supports can be read.
     */
    public static InputStream openStream(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Decodes the whole image, or only rect_crop when one is given, at inSampleSize. A null rect
     * uses BitmapFactory. A rect uses a BitmapRegionDecoder that is recycled right after reading
     * the region, and the rect is given in full-size image pixels.
     */
    public static Bitmap decodeSampledBitmapFromRegion(Context context, String str_imageAddress, int inSampleSize, Rect rect_crop, Bitmap.Config requestedConfig) {
        try (InputStream istr = openStream(context, str_imageAddress)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            // Turning off inScaled leaves the pixel size set by inSampleSize alone, with no
            // density scaling on top.
            options.inScaled = false;
            if (requestedConfig != null) {
                options.inPreferredConfig = requestedConfig;
            }
            Bitmap bitmap;
            if (rect_crop == null) {
                bitmap = BitmapFactory.decodeStream(istr, rect_crop, options);
            } else {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(istr, false);
                bitmap = decoder.decodeRegion(rect_crop, options);
                decoder.recycle();
            }
            istr.close();
            return bitmap;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Uri version of the region decode; failures are declared as IOException rather than rethrown
     * unchecked.
     */
    public static Bitmap decodeSampledBitmapFromRegion(Context context, Uri uri, int inSampleSize, Rect rect_crop, Bitmap.Config requestedConfig) throws IOException {
        InputStream istr = openStream(context, uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        if (requestedConfig != null) {
            options.inPreferredConfig = requestedConfig;
        }
        Bitmap bitmap;
        if (rect_crop == null) {
            bitmap = BitmapFactory.decodeStream(istr, rect_crop, options);
        } else {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(istr, false);
            bitmap = decoder.decodeRegion(rect_crop, options);
            decoder.recycle();
        }
        istr.close();
        return bitmap;
    }

    /**
     * Reads the resource twice: the first pass reads only the bounds to choose a sample size, and
     * the second decodes at that size without density scaling.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context, Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(context, options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(Context context, String imagePath, int inSampleSize, Bitmap.Config requestedConfig) {
        return decodeSampledBitmapFromRegion(context, imagePath, inSampleSize, null, requestedConfig);
    }

    /**
     * Delegates with no crop rect to the seven-argument overload.
     */
    public static Bitmap decodeSampledBitmapFromFile(Context context, String imagePath, int reqWidth, int reqHeight, int inSampleSize, Bitmap.Config requestedConfig) {
        return decodeSampledBitmapFromFile(context, imagePath, reqWidth, reqHeight, inSampleSize, null, requestedConfig);
    }

    /**
     * Decodes at the given sample size, then scales the bitmap so it covers reqWidth by reqHeight
     * and center-crops the excess. Example: a 1200x600 decode for 400x400 scales by max(0.333,
     * 0.667) to 800x400, then crops 200 pixels from each side.
     */
    public static Bitmap decodeSampledBitmapFromFile(Context context, String str_imageAddress, int reqWidth, int reqHeight, int inSampleSize, Rect rect_crop, Bitmap.Config requestedConfig) {
        Bitmap bitmap = decodeSampledBitmapFromRegion(context, str_imageAddress, inSampleSize, rect_crop, requestedConfig);
        if (!(bitmap.getWidth() == reqWidth && bitmap.getHeight() == reqHeight)) {
            float multiplier = Math.max((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
            bitmap = centerCropBitmap(scaleBitmap(bitmap, Math.round(bitmap.getWidth() * multiplier), Math.round(bitmap.getHeight() * multiplier)), reqWidth, reqHeight);
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmapFromFile(Context context, Uri uri, int inSampleSize, Bitmap.Config requestedConfig) throws IOException {
        return decodeSampledBitmapFromRegion(context, uri, inSampleSize, null, requestedConfig);
    }

    /**
     * Returns -1 for a null or empty name or a failed lookup, while Resources.getIdentifier itself
     * returns 0 when no drawable has that name.
     */
    public static int getDrawableIdentifierByString(Context context, String resourceName) {
        int i_resourceId = -1;
        if (resourceName != null && resourceName.length() > 0) {
            try {
                i_resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            } catch (Exception e) {
            }
        }
        return i_resourceId;
    }

    /**
     * Names other than "NEW" (in any case) are lower-cased, trimmed and have their spaces turned
     * into underscores, so "Daily Puzzle" looks up daily_puzzle. Empty input gives -1, and an
     * unknown name gives 0.
     */
    public static int getStringIdentifierByString(Context context, String resourceName) {
        int i_resourceId = -1;
        if (resourceName != null && resourceName.length() > 0) {
            try {
                if (!resourceName.equalsIgnoreCase("NEW")) {
                    resourceName = resourceName.toLowerCase().trim().replace(" ", "_");
                }
                i_resourceId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
            } catch (Exception e) {
            }
        }
        return i_resourceId;
    }

    /**
     * Deletes children before the directory itself, because File.delete removes a directory only
     * when it is empty.
     */
    public static void deleteFileOrDirectory(String str_fileAddress) {
        if (str_fileAddress != null) {
            if (str_fileAddress.length() > 0) {
                File file = new File(str_fileAddress);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        for (File child : file.listFiles()) {
                            deleteFileOrDirectory(child.toString());
                        }
                    }
                    file.delete();
                    logInfo("Utility", "deleteFolderOrFile: " + str_fileAddress);
                }
            }
        }
    }

    /**
     * Removes plain files last changed before the cutoff and stops after i_maxFilesToDelete
     * deletions; zero or a negative limit means no limit. The cutoff is hours * 60 * 60000 ms, so
     * 24 hours is 86400000 ms before now. Subfolders are not entered.
     */
    public static void deleteOldFilesFromFolder(String str_folderAddress, long i_hoursAgeToDelete, int i_maxFilesToDelete) {
        long cutoff = new Date().getTime() - ((i_hoursAgeToDelete * 60) * 60000);
        File f = new File(str_folderAddress);
        if (f.exists()) {
            int i_deleteCounter = 0;
            File[] ls = f.listFiles();
            for (int i = 0; i < ls.length; i++) {
                if (ls[i].isFile() && ls[i].lastModified() < cutoff) {
                    ls[i].delete();
                    logInfo("Utility", "deleteOldFilesFromFolder: " + ls[i].getPath());
                    i_deleteCounter++;
                    if (i_maxFilesToDelete > 0 && i_deleteCounter >= i_maxFilesToDelete) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Thin wrapper that encrypts through encryptAes.
     */
    public static String encryptData(String str_partialKey, String str_dataToEncrypt) {
        return encryptAes(str_partialKey, str_dataToEncrypt);
    }

    // output layout: token | iv length | iv | key block length | key block | cipher text
    public static String encryptAes(String str_partialKey, String str_dataToEncrypt) {
        // Encrypts the UTF-8 text with AES-CBC under a fresh random 16-byte iv and a key built
        // from a random 8-byte block plus the partial key. The framed bytes are then
        // Base64-encoded, URL-safe and without line wrapping. Null or empty input returns "", and
        // so does any failure.
        String str_encodedData = "";
        if (!(str_dataToEncrypt == null || str_dataToEncrypt.length() <= 0)) {
            try {
                byte[] ba_dataToEncryptBytes = str_dataToEncrypt.getBytes("UTF-8");
                byte[] ba_dbEncryptToken = getDbEncryptToken();
                byte[] ba_aesBlockBytes = randomBytes(16);
                byte[] ba_keyBlockBytes = randomBytes(8);
                byte[] ba_combinedKey = new byte[32];
                // Key derivation shared with decryptAesWithToken: the key block becomes a String
                // in the default charset and is laid out as block, partial key, block, block,
                // block. The first 32 UTF-8 bytes form an AES-256 key. With fewer than 32 bytes,
                // arraycopy throws and the method returns "".
                System.arraycopy((new String(ba_keyBlockBytes) + str_partialKey + new String(ba_keyBlockBytes) + new String(ba_keyBlockBytes) + new String(ba_keyBlockBytes)).getBytes("UTF-8"), 0, ba_combinedKey, 0, 32);
                Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ba_combinedKey, "AES"), new IvParameterSpec(ba_aesBlockBytes));
                byte[] ba_encryptedDataBytes = aesCipher.doFinal(ba_dataToEncryptBytes);
                // Sized to hold the token, one length byte, the iv, one length byte, the key block
                // and the cipher text. The single length bytes limit the iv and the key block to
                // 255 bytes each.
                ByteBuffer bb = ByteBuffer.allocate(((ba_dbEncryptToken.length + 1) + ba_aesBlockBytes.length + 1 + ba_keyBlockBytes.length) + ba_encryptedDataBytes.length);
                bb.put(ba_dbEncryptToken);
                bb.put(new byte[]{(byte) ba_aesBlockBytes.length});
                bb.put(ba_aesBlockBytes);
                bb.put(new byte[]{(byte) ba_keyBlockBytes.length});
                bb.put(ba_keyBlockBytes);
                bb.put(ba_encryptedDataBytes);
                str_encodedData = Base64.encodeToString(bb.array(), Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (Exception e) {
                logException(e);
            }
        }
        return str_encodedData;
    }

    // falls back to the fixed-iv format when the data has no token header
    public static String decryptAes(String str_partialKey, String str_encryptedData) {
        // Tries the framed token format first. Only an empty result sends the text down the older
        // path, which uses a fixed iv and a key made from the partial key alone. Every failure on
        // that path is swallowed and gives "".
        String str_decodedData = "";
        if (str_encryptedData != null && str_encryptedData.length() > 0) {
            try {
                String str_tokenResult = decryptAesWithToken(str_partialKey, str_encryptedData);
                if (str_tokenResult.length() == 0) {
                    // A partial key shorter than 16 characters is extended with a fixed suffix
                    // before use.
                    String str_key = str_partialKey.length() < 16 ? str_partialKey + "SECRET_BYTES_PLACEHOLDER" : str_partialKey;
                    Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    byte[] ba_combinedKey = new byte[32];
                    byte[] ba_iv = {108, 86, 33, 10, 52, 65, 117, 47, 126, 105, 108, 101, 117, 37, 58, 103};
                    byte[] ba_keyBytes = str_key.getBytes("UTF-8");
                    // The key buffer starts zeroed, so a key shorter than 32 bytes is padded with
                    // zeros and a longer one is cut at 32.
                    System.arraycopy(ba_keyBytes, 0, ba_combinedKey, 0, ba_keyBytes.length <= 32 ? ba_keyBytes.length : 32);
                    aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ba_combinedKey, "AES"), new IvParameterSpec(ba_iv));
                    byte[] ba_decryptedBytes = aesCipher.doFinal(Base64.decode(str_encryptedData, Base64.NO_WRAP | Base64.URL_SAFE));
                    str_decodedData = new String(ba_decryptedBytes, "UTF-8");
                } else {
                    str_decodedData = str_tokenResult;
                }
            } catch (Exception e) {
            }
        }
        return str_decodedData;
    }

    /**
     * Reverses encryptAes. It checks the token header, reads the iv length and iv, then the
     * key-block length and key block, and treats the rest as cipher text. Data that does not start
     * with the full token, or is not longer than the token plus 30 bytes, returns "" without
     * decrypting; decryptAes relies on that to tell the formats apart.
     */
    public static String decryptAesWithToken(String str_partialKey, String str_encryptedData) {
        String str_decodedData = "";
        if (str_encryptedData != null && str_encryptedData.length() > 0) {
            try {
                byte[] ba_data = Base64.decode(str_encryptedData, Base64.NO_WRAP | Base64.URL_SAFE);
                byte[] ba_dbEncryptToken = getDbEncryptToken();
                // The first-byte test turns away most unframed input before the full token
                // comparison runs.
                if (ba_data.length > ba_dbEncryptToken.length + 30 && ba_data[0] == ba_dbEncryptToken[0]) {
                    for (int i = 0; i < ba_dbEncryptToken.length; i++) {
                        if (ba_data[i] != ba_dbEncryptToken[i]) {
                            return str_decodedData;
                        }
                    }
                    int i_offset = ba_dbEncryptToken.length;
                    // Masking with 0xff reads the length byte as 0 to 255 instead of a negative
                    // Java byte.
                    int i_ivLength = ba_data[i_offset] & 0xff;
                    byte[] ba_aesBlockBytes = new byte[i_ivLength];
                    i_offset++;
                    System.arraycopy(ba_data, i_offset, ba_aesBlockBytes, 0, i_ivLength);
                    i_offset += i_ivLength;
                    int i_keyBlockLength = ba_data[i_offset] & 0xff;
                    byte[] ba_keyBlockBytes = new byte[i_keyBlockLength];
                    i_offset++;
                    System.arraycopy(ba_data, i_offset, ba_keyBlockBytes, 0, i_keyBlockLength);
                    i_offset += i_keyBlockLength;
                    int i_encryptedLength = ba_data.length - i_offset;
                    byte[] ba_encryptedDataBytes = new byte[i_encryptedLength];
                    System.arraycopy(ba_data, i_offset, ba_encryptedDataBytes, 0, i_encryptedLength);
                    byte[] ba_combinedKey = new byte[32];
                    // Must rebuild the key exactly as encryptAes did. Because the key block passes
                    // through the default charset, both sides need the same default charset to
                    // reach the same key.
                    System.arraycopy((new String(ba_keyBlockBytes) + str_partialKey + new String(ba_keyBlockBytes) + new String(ba_keyBlockBytes) + new String(ba_keyBlockBytes)).getBytes("UTF-8"), 0, ba_combinedKey, 0, 32);
                    Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ba_combinedKey, "AES"), new IvParameterSpec(ba_aesBlockBytes));
                    byte[] ba_decryptedBytes = aesCipher.doFinal(ba_encryptedDataBytes);
                    return new String(ba_decryptedBytes, "UTF-8");
                }
            } catch (Exception e) {
                logException(e);
            }
        }
        return str_decodedData;
    }

    /**
     * A new SecureRandom on each call, used for the iv and key-block bytes.
     */
    private static byte[] randomBytes(int i_length) {
        SecureRandom random = new SecureRandom();
        byte[] ba_result = new byte[i_length];
        random.nextBytes(ba_result);
        return ba_result;
    }

    /**
     * Runs the text's UTF-8 bytes through reverseByteKey, using the Base64-decoded table or no
     * table when str_key is null or empty. The result is returned as URL-safe Base64 without
     * wrapping, and decryptXor undoes it with applyByteKey. Any failure yields "".
     */
    public static String encryptXor(String str, String str_key) {
        try {
            byte[] ba_keyBytes = null;
            if (!(str_key == null || str_key.length() <= 0)) {
                ba_keyBytes = Base64.decode(str_key, Base64.NO_WRAP | Base64.URL_SAFE);
            }
            return Base64.encodeToString(reverseByteKey(str.getBytes("UTF-8"), ba_keyBytes), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps each byte of a copy through encodeByteWithKey and leaves ba_data untouched; null input
     * or an error returns null.
     */
    public static byte[] applyByteKey(byte[] ba_data, byte[] ba_key) {
        if (ba_data != null) {
            try {
                byte[] cloneBuffer = ba_data.clone();
                for (int i = 0; i < cloneBuffer.length; i++) {
                    cloneBuffer[i] = encodeByteWithKey(cloneBuffer[i], ba_key);
                }
                return cloneBuffer;
            } catch (Exception ex) {
                logException(ex);
            }
        }
        return null;
    }

    /**
     * XORs with 222 first, then, when a table is given, replaces the result with the table entry
     * at its unsigned value, so the table needs 256 entries. Without a table the step is its own
     * inverse: 65 becomes 65 ^ 222 = 159 (byte -97) and returns to 65.
     */
    private static byte encodeByteWithKey(byte i, byte[] ba_key) {
        int iVal = (byte) (i ^ 222);
        if (ba_key != null) {
            // Shifts the signed byte into the range 0 to 255 so it can index the table.
            if (iVal < 0) {
                iVal += 256;
            }
            iVal = ba_key[iVal];
        }
        return (byte) iVal;
    }

    /**
     * Decodes the Base64 text and the optional Base64 table, maps the bytes through applyByteKey
     * and reads them as UTF-8. Any error, including a null from applyByteKey, gives "".
     */
    public static String decryptXor(String str, String str_key) {
        try {
            byte[] ba_keyBytes = null;
            if (!(str_key == null || str_key.length() <= 0)) {
                ba_keyBytes = Base64.decode(str_key, Base64.NO_WRAP | Base64.URL_SAFE);
            }
            return new String(applyByteKey(Base64.decode(str, Base64.NO_WRAP | Base64.URL_SAFE), ba_keyBytes), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Byte-by-byte counterpart of applyByteKey that applies decodeByteWithKey to a copy; null
     * input or an error returns null.
     */
    public static byte[] reverseByteKey(byte[] ba_data, byte[] ba_key) {
        if (ba_data != null) {
            try {
                byte[] cloneBuffer = ba_data.clone();
                for (int i = 0; i < cloneBuffer.length; i++) {
                    cloneBuffer[i] = decodeByteWithKey(cloneBuffer[i], ba_key);
                }
                return cloneBuffer;
            } catch (Exception ex) {
                logException(ex);
            }
        }
        return null;
    }

    /**
     * Looks up the table entry at the unsigned byte value first and XORs with 222 last, the
     * reverse order of encodeByteWithKey.
     */
    private static byte decodeByteWithKey(byte i, byte[] ba_key) {
        int iVal = i;
        if (ba_key != null) {
            if (iVal < 0) {
                iVal += 256;
            }
            iVal = ba_key[iVal];
        }
        return (byte) (iVal ^ 222);
    }

    /**
     * Header that decryptAesWithToken compares byte for byte; each call returns a fresh array.
     */
    private static byte[] getDbEncryptToken() {
        return new byte[]{10, 22, 67, 35, 72, 32, 51, 41, 39, 31};
    }

    /**
     * True when the installer package name contains either of the two listed store package names,
     * or when isDebugDevice holds; a null context gives false.
     */
    public static boolean isPlayVersionDevice(Context context) {
        if (context == null) {
            return false;
        }
        String str_installer = getInstallerPackage(context);
        return str_installer.contains("com.android.vending") || str_installer.contains("com.amazon.venezia") || isDebugDevice();
    }

    /**
     * Compares the SIM country only with "us" and "usa", ignoring case; an empty country or a
     * failure gives false.
     */
    public static boolean isUsOrCanada(Context context) {
        String[] sa_countryPins = {"us", "usa"};
        try {
            String str_userCountry = getSimCountry(context);
            if (str_userCountry != null && str_userCountry.length() > 0) {
                str_userCountry = str_userCountry.toLowerCase();
                for (String str_cp : sa_countryPins) {
                    if (str_userCountry.equalsIgnoreCase(str_cp)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    public static boolean isUsOrEurope(Context context) {
        return isUsOrCanada(context) || isEurope(context);
    }

    // an unknown country counts as Europe
    public static boolean isEurope(Context context) {
        // Compares the country with the listed two-letter codes, ignoring case. Unlike
        // isUsOrCanada, an empty country returns true here, and only an exception returns false.
        String[] sa_countryPins = {"at", "be", "bg", "cy", "cz", "de", "dk", "ee", "es", "fi", "fr", "gb", "gr", "hr", "hu", "ie", "is", "it", "li", "lt", "lu", "lv", "mt", "nl", "no", "pl", "pt", "ro", "se", "si", "sk", "gf", "gi", "gp", "gg", "im", "je", "mq", "yt", "re", "bl", "mf", "pm"};
        try {
            String str_userCountry = getSimCountry(context);
            if (str_userCountry != null && str_userCountry.length() > 0) {
                str_userCountry = str_userCountry.toLowerCase();
                for (String str_cp : sa_countryPins) {
                    if (str_userCountry.equalsIgnoreCase(str_cp)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * Computed once and cached in debugDeviceState. It requires isDebugBuild to pass, followed by
     * an exact match of build fingerprint, model and manufacturer against one of the listed
     * devices.
     */
    public static boolean isDebugDevice() {
        if (debugDeviceState == -1) {
            debugDeviceState = 0;
            if (isDebugBuild(null)) {
                String fingerprint = Build.FINGERPRINT;
                if (fingerprint.equalsIgnoreCase("google/flame/flame:12/SQ1A.211205.008/7888514:user/release-keys") && Build.MODEL.equalsIgnoreCase("Pixel 4") && Build.MANUFACTURER.equalsIgnoreCase("Google")) {
                    debugDeviceState = 1;
                } else if (fingerprint.equalsIgnoreCase("google/angler/angler:8.1.0/OPM6.171019.030.B1/4768815:user/release-keys") && Build.MODEL.equalsIgnoreCase("Nexus 6P") && Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                    debugDeviceState = 1;
                } else if ((fingerprint.equalsIgnoreCase("samsung/gta8wifieea/gta8wifi:13/TP1A.220624.014/X200XXS3CWK1:user/release-keys") && Build.MODEL.equalsIgnoreCase("SM-X200") && Build.MANUFACTURER.equalsIgnoreCase("samsung")) || (fingerprint.equalsIgnoreCase("samsung/b0sxeea/b0s:14/UP1A.231005.007/S908BXXS7DWL1:user/release-keys") && Build.MODEL.equalsIgnoreCase("SM-S908B") && Build.MANUFACTURER.equalsIgnoreCase("samsung"))) {
                    debugDeviceState = 1;
                } else if (fingerprint.equalsIgnoreCase("samsung/p4noterfxx/p4noterf:4.1.2/JZO54K/N8000XXCMF1:user/release-keys") && Build.MODEL.equalsIgnoreCase("GT-N8000") && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    debugDeviceState = 1;
                } else if (fingerprint.equalsIgnoreCase("samsung/j3xnltexx/j3xnlte:5.1.1/LMY47V/J320FNXXS0APL1:user/release-keys") && Build.MODEL.equalsIgnoreCase("SM-J320FN") && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    debugDeviceState = 1;
                }
            }
            return debugDeviceState == 1;
        } else if (debugDeviceState == 0) {
            return false;
        } else {
            if (debugDeviceState == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Heuristic on Build fields: a generic or unknown fingerprint, an SDK or emulator model name,
     * or an emulator vendor name counts as an emulator.
     */
    public static boolean isEmulator() {
        String str_buildFingerprint = Build.FINGERPRINT;
        return str_buildFingerprint.startsWith("generic") || str_buildFingerprint.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.startsWith("sdk_gphone_x86_arm") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * True only for a debuggable app running on a non-emulator with a non-null context.
     */
    public static boolean isDebugBuild(Context context) {
        return !isEmulator() && context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * writeLog checks this first, so returning false would stop all diagnostic buffering and
     * Crashlytics forwarding from writeLog.
     */
    public static boolean isLoggingEnabled() {
        return true;
    }

    /**
     * Reads the is_tablet_device dimension and treats a value of exactly 1 as a tablet; a missing
     * resource or any failure counts as false.
     */
    public static boolean isTabletDevice(Context context) {
        boolean boo_result = false;
        try {
            if ((int) context.getResources().getDimension(R.dimen.is_tablet_device) == 1) {
                boo_result = true;
            }
        } catch (Exception e) {
        }
        return boo_result;
    }

    /**
     * Requires API 31 or later, a manufacturer match, isTabletDevice, and one of the listed model
     * fragments in the upper-cased model.
     */
    public static boolean isLargeSamsungTablet(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getManufacturer().equalsIgnoreCase("samsung") && isTabletDevice(context)) {
            String str_model = getModel().toUpperCase();
            if (str_model.contains("SM-T7") || str_model.contains("SM-T8") || str_model.contains("SM-T9") || str_model.contains("SM-X7") || str_model.contains("SM-X8") || str_model.contains("SM-X9")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the SIM country, then the network country, then the locale country code, and finally
     * the locale's display name, taking the first non-empty one. The result is upper-cased with
     * the default locale; a null context or total failure gives "".
     */
    public static String getSimCountry(Context context) {
        String str_country = "";
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String str_foundCountry = telephonyManager.getSimCountryIso();
                if (str_foundCountry == null || str_foundCountry.length() == 0) {
                    str_foundCountry = telephonyManager.getNetworkCountryIso();
                }
                if (str_foundCountry == null || str_foundCountry.length() == 0) {
                    str_foundCountry = context.getResources().getConfiguration().locale.getCountry();
                }
                if (str_foundCountry == null || str_foundCountry.length() == 0) {
                    str_foundCountry = context.getResources().getConfiguration().locale.getDisplayCountry();
                }
                if (!(str_foundCountry == null || str_foundCountry.length() == 0)) {
                    str_country = str_foundCountry;
                }
            } catch (Exception ex) {
                logException(ex);
            }
        }
        return str_country.toUpperCase(Locale.getDefault());
    }

    /**
     * Returns the network operator name; a failure is logged and gives "".
     */
    public static String getOperator(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception ex) {
            logException(ex);
            return "";
        }
    }

    /**
     * Same lookup as getOperator.
     */
    public static String getNetworkOperator(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception ex) {
            logException(ex);
            return "";
        }
    }

    /**
     * A connected Wi-Fi network returns "Wifi" at once and a connected mobile network gives
     * "Mobile". Anything else, including no active network, gives "".
     */
    public static String getNetworkType(Context context) {
        String str_networkType = "";
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (!(networkInfo == null || !networkInfo.isConnected() || networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                str_networkType = "Mobile";
            }
            if (!(networkInfo == null || !networkInfo.isConnected() || networkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
                return "Wifi";
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return str_networkType;
    }

    /**
     * Gives "" when the package info cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            logException(e);
            return "";
        }
    }

    /**
     * Gives 0 when the package info cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            logException(e);
            return 0;
        }
    }

    /**
     * Buckets a usage count using exclusive lower bounds: 500 lands in "400-500", 501 in
     * "OVER-500", 2 in "1-5", and 1, 0 or any negative count in "first-use".
     */
    public static String getUsageCountRange(int i_count) {
        if (i_count > 500) {
            return "OVER-500";
        }
        if (i_count > 400) {
            return "400-500";
        }
        if (i_count > 300) {
            return "300-400";
        }
        if (i_count > 200) {
            return "200-300";
        }
        if (i_count > 150) {
            return "150-200";
        }
        if (i_count > 100) {
            return "100-150";
        }
        if (i_count > 50) {
            return "50-100";
        }
        if (i_count > 30) {
            return "30-50";
        }
        if (i_count > 15) {
            return "15-30";
        }
        if (i_count > 10) {
            return "10-15";
        }
        if (i_count > 5) {
            return "5-10";
        }
        if (i_count > 1) {
            return "1-5";
        }
        return "first-use";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Hashes the first signing certificate with SHA (flag 64 requests signatures) and returns it
     * as Base64 with newlines stripped. No signatures gives "", and a failure returns what was
     * built so far.
     */
    public static String getSignatureHash(Context context) {
        String fingerPrint = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
            if (packageInfo.signatures.length > 0) {
                Signature signature = packageInfo.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                fingerPrint = Base64.encodeToString(md.digest(), 0);
            }
            return fingerPrint.replace("\n", "");
        } catch (Exception e) {
            logException(e);
            return fingerPrint;
        }
    }

    /**
     * Returns "NA" when the installer is unknown or empty, or when the lookup fails.
     */
    public static String getInstallerPackage(Context context) {
        try {
            String str_installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (str_installer == null || str_installer.length() == 0) {
                str_installer = "NA";
            }
            return str_installer;
        } catch (Exception ex) {
            logException(ex);
            return "NA";
        }
    }

    /**
     * SHA-1 over a fixed prefix followed by both keys in order, encoded as UTF-8; flag 10 is
     * Base64 NO_WRAP plus URL_SAFE. Swapping the keys changes the result, and a failure returns
     * "".
     */
    public static String computeSha1(String str_key1, String str_key2) {
        String str_response = "";
        try {
            String str_hKey = "SECRET_BYTES_PLACEHOLDER" + "HASH_SECRET_PLACEHOLDER";
            byte[] hashBytes = (str_hKey + str_key1 + str_key2).getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(hashBytes, 0, hashBytes.length);
            return Base64.encodeToString(md.digest(), 10);
        } catch (Exception e) {
            logException(e);
            return str_response;
        }
    }

    /**
     * Sends one event to Firebase Analytics and to AppEventsLogger, creating each on first use,
     * then records it in the diagnostics buffer as aLog. A null bundle makes bundle.toString throw
     * after both SDK calls have run, and that exception is only logged.
     */
    public static void logAnalyticsEvent(Context context, String str_eventName, Bundle bundle) {
        try {
            if (mFirebaseAnalytics == null && context != null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(str_eventName, bundle);
            }
            if (mAppEventsLogger == null && context != null) {
                mAppEventsLogger = AppEventsLogger.newLogger(context);
            }
            if (mAppEventsLogger != null) {
                mAppEventsLogger.logEvent(str_eventName, bundle);
            }
            writeLog("aLog", str_eventName, bundle.toString(), null);
            if (isDebugDevice()) {
                Log.d(str_eventName, bundle.toString());
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Sets a user property on Firebase Analytics only; AppEventsLogger is not involved.
     */
    public static void setAnalyticsUserProperty(Context context, String str_name, String str_value) {
        try {
            if (mFirebaseAnalytics == null && context != null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.setUserProperty(str_name, str_value);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Builds "message -> toString" for the exception and writes it to the debug log, tagged with
     * the file, method and line of a fixed stack frame. It then records the exception in
     * Crashlytics. Returns "NA" for null or for an exception with no text.
     */
    public static String logException(Exception e) {
        String str_exceptionMessage = "NA";
        try {
            if (e != null) {
                String str_message = "";
                if (e.getMessage() != null) {
                    str_message = e.getMessage();
                }
                String str_exceptionText = "";
                if (e.toString() != null) {
                    str_exceptionText = e.toString();
                }
                if (str_message.length() + str_exceptionText.length() > 0) {
                    str_exceptionMessage = str_message + " -> " + str_exceptionText;
                    // Frame index 3 is counted from the top of Thread.getStackTrace, so wrapping
                    // this call in another helper changes which method is reported.
                    StackTraceElement trace = Thread.currentThread().getStackTrace()[3];
                    logDebug(trace.getFileName(), trace.getMethodName() + " #" + trace.getLineNumber() + " -> " + str_exceptionMessage);
                }
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ex) {
            logDebug("Utility", "getExceptionMessage");
        }
        return str_exceptionMessage;
    }

    /**
     * Logcat output appears only on a debug device. The message always goes to writeLog as dLog,
     * which forwards it to the Crashlytics log.
     */
    public static void logDebug(String str_tag, String str) {
        if (isDebugDevice()) {
            Log.d("myLog " + str_tag, str);
        }
        writeLog("dLog", str_tag, str, null);
    }

    /**
     * iLog entries stay only in the diagnostics buffer and never reach Crashlytics.
     */
    public static void logInfo(String str_tag, String str) {
        if (isDebugDevice()) {
            Log.i("myLog " + str_tag, str);
        }
        writeLog("iLog", str_tag, str, null);
    }

    /**
     * writeLog records eLog entries as Crashlytics non-fatal exceptions, using e when given or
     * otherwise a new Exception built from the log line.
     */
    public static void logError(String str_tag, String str, Exception e) {
        if (isDebugDevice()) {
            Log.e("myLog " + str_tag, str);
        }
        writeLog("eLog", str_tag, str, e);
    }

    /**
     * Per-app heap limit in megabytes from ActivityManager, never below 16; a failed lookup also
     * yields 16.
     */
    public static int getMemoryClass(Context context) {
        int i_memoryClass = 0;
        try {
            i_memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        } catch (Exception e) {
        }
        if (i_memoryClass < 16) {
            return 16;
        }
        return i_memoryClass;
    }

    /**
     * Free heap in MB is the maximum minus the used amount (total minus free), and under 64 MB
     * counts as low. Otherwise a list of OS release, model and manufacturer combinations is also
     * treated as low.
     */
    public static boolean isInLowMemoryState() {
        boolean boo_result = false;
        try {
            Runtime rt = Runtime.getRuntime();
            long long_availableMegs = (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1048576;
            if (long_availableMegs < 64) {
                boo_result = true;
            }
            if (!boo_result) {
                boo_result |= Build.VERSION.RELEASE.startsWith("4.4") && Build.MODEL.replace("-", "").toUpperCase().startsWith("GTP5210") && Build.MANUFACTURER.equalsIgnoreCase("Samsung");
                boo_result |= Build.VERSION.RELEASE.startsWith("5.1") && Build.MODEL.replace("-", "").toUpperCase().startsWith("FDRA01L") && Build.MANUFACTURER.equalsIgnoreCase("Huawei");
                boo_result |= Build.VERSION.RELEASE.startsWith("6.0") && Build.MODEL.replace("-", "").toUpperCase().startsWith("SMT700") && Build.MANUFACTURER.equalsIgnoreCase("Samsung");
                boo_result |= Build.VERSION.RELEASE.startsWith("5.0") && Build.MODEL.replace("-", "").toUpperCase().startsWith("LGUK49") && Build.MANUFACTURER.equalsIgnoreCase("LGE");
                boo_result |= Build.VERSION.RELEASE.startsWith("5.1.") && Build.MANUFACTURER.equalsIgnoreCase("Huawei");
                boo_result |= Build.VERSION.RELEASE.startsWith("5.1.1") && Build.MANUFACTURER.equalsIgnoreCase("Samsung");
            }
            if (boo_result) {
                logDebug("Utility", "isInLowMemoryState -> true " + long_availableMegs);
                return boo_result;
            }
            return boo_result;
        } catch (Exception e) {
            return boo_result;
        }
    }

    /**
     * True only when free heap is strictly between 64 and 128 MB, so exactly 64 MB counts as
     * neither low nor mid.
     */
    public static boolean isInMidMemoryState() {
        boolean boo_result = false;
        try {
            Runtime rt = Runtime.getRuntime();
            long long_availableMegs = (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1048576;
            if (long_availableMegs > 64 && long_availableMegs < 128) {
                boo_result = true;
            }
            if (boo_result) {
                logDebug("Utility", "isInMidMemoryState -> true " + long_availableMegs);
            }
        } catch (Exception e) {
        }
        return boo_result;
    }

    /**
     * Always false below API 27; otherwise compares free heap in MB strictly against the
     * threshold.
     */
    public static boolean isAvailableMemoryMoreThan(int i_minMegsAvailable) {
        boolean boo_result = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                Runtime rt = Runtime.getRuntime();
                long long_availableMegs = (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1048576;
                if (long_availableMegs > i_minMegsAvailable) {
                    boo_result = true;
                }
                if (boo_result) {
                    logDebug("Utility", "isAvailableMemoryMoreThan -> true " + long_availableMegs);
                }
            }
        } catch (Exception e) {
        }
        return boo_result;
    }

    /**
     * Reads through openStream and joins the lines with no separators, since readLine drops line
     * endings. A missing file makes openStream return null, and building the reader then fails.
     */
    public static String getStreamContent(Context context, String str_fileAddress) throws IOException {
        InputStream istr = openStream(context, str_fileAddress);
        BufferedReader stringIO = new BufferedReader(new InputStreamReader(istr, "UTF-8"));
        StringBuilder streamText = new StringBuilder();
        while (true) {
            String line = stringIO.readLine();
            if (line == null) {
                break;
            }
            streamText.append(line);
        }
        stringIO.close();
        istr.close();
        return streamText.toString();
    }

    /**
     * Reads a file-system path in the platform default charset and joins the lines without
     * separators; a missing file gives "".
     */
    public static String getFileContent(String filePath) throws IOException {
        StringBuilder text = new StringBuilder();
        File file = new File(filePath);
        if (file.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(file));
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                text.append(line);
            }
            br.close();
        }
        return text.toString();
    }

    /**
     * createFile makes any missing folders on the way, and the file is then overwritten, not
     * appended, in the default charset.
     */
    public static void writeFileContent(String filePath, String contentToWrite) throws IOException {
        File origFile = createFile(filePath);
        FileOutputStream stream = new FileOutputStream(origFile, false);
        OutputStreamWriter outStream = new OutputStreamWriter(stream);
        outStream.append(contentToWrite);
        outStream.close();
        stream.close();
    }

    /**
     * Reads the whole stream as one line-joined string, decrypts it with decryptAes when a partial
     * key is given, and parses the JSON. A failed decryption yields "", which JSONObject rejects
     * with a JSONException.
     */
    public static JSONObject readJsonAssetFile(Context context, String str_fileAddress, String str_partialKey) throws IOException, JSONException {
        InputStream istr = openStream(context, str_fileAddress);
        BufferedReader stringIO = new BufferedReader(new InputStreamReader(istr, "UTF-8"));
        StringBuilder streamText = new StringBuilder();
        while (true) {
            String line = stringIO.readLine();
            if (line == null) {
                break;
            }
            streamText.append(line);
        }
        stringIO.close();
        istr.close();
        String str_fileContent = streamText.toString();
        if (!(str_partialKey == null || str_partialKey.length() <= 0)) {
            str_fileContent = decryptAes(str_partialKey, str_fileContent);
        }
        return new JSONObject(str_fileContent);
    }

    /**
     * Does nothing when the source is missing. Otherwise it deletes the target first and streams
     * the source over in 1 KB chunks.
     */
    public static void copyAsset(Context context, String sourceAddress, String targetAddress) throws IOException {
        if (assetExists(context, sourceAddress)) {
            deleteFileOrDirectory(targetAddress);
            InputStream istr = openStream(context, sourceAddress);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(targetAddress));
            byte[] buf = new byte[1024];
            while (true) {
                int len = istr.read(buf);
                if (len != -1) {
                    out.write(buf, 0, len);
                } else {
                    istr.close();
                    out.close();
                    return;
                }
            }
        }
    }

    /**
     * Plain paths are checked with File.exists. Asset paths count as present only when they can be
     * opened, because AssetManager.open throws for a missing asset.
     */
    public static boolean assetExists(Context context, String filePath) {
        boolean boo_result = false;
        try {
            if (filePath.indexOf("assets/") != 0 && filePath.indexOf("file:///android_asset/") != 0) {
                return new File(filePath).exists();
            }
            InputStream istr = openStream(context, filePath);
            boo_result = true;
            if (istr != null) {
                istr.close();
            }
        } catch (Exception e) {
        }
        return boo_result;
    }

    /**
     * Copies with a single FileChannel.transferTo call from offset 0 for the source size,
     * overwriting the target.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        FileInputStream inputStream = new FileInputStream(sourceFile);
        FileOutputStream outputStream = new FileOutputStream(targetFile);
        FileChannel inChannel = inputStream.getChannel();
        FileChannel outChannel = outputStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inputStream.close();
        outputStream.close();
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().toString();
    }

    public static String getFilesDir(Context context) {
        return context.getFilesDir().toString();
    }

    /**
     * Splits the path on "/" and walks the segments. A missing segment that contains a dot is
     * created as a file, and any other missing segment as a directory. Returns the handle for the
     * last segment; null or empty input returns null.
     */
    public static File createFile(String str_fileAddress) throws IOException {
        if (str_fileAddress == null || str_fileAddress.length() <= 0) {
            return null;
        }
        File fileHandle = null;
        List<String> folders = new ArrayList<>(Arrays.asList(str_fileAddress.split("/")));
        int i_counter = 0;
        while (i_counter < folders.size()) {
            if (fileHandle == null) {
                fileHandle = new File(folders.get(i_counter));
            }
            fileHandle = new File(fileHandle, folders.get(i_counter));
            if (!fileHandle.exists()) {
                if (folders.get(i_counter).contains(".")) {
                    fileHandle.createNewFile();
                } else {
                    fileHandle.mkdir();
                }
            }
            i_counter++;
        }
        return fileHandle;
    }

    /**
     * This and the next three helpers return fixed subfolders of the app files directory; they
     * only build the path and create nothing.
     */
    public static String getPuzzleListDataFilesPath(Context context) {
        return getFilesDir(context) + "/puzzleListData";
    }

    public static String getPuzzleUserDataFilesPath(Context context) {
        return getFilesDir(context) + "/puzzleUserData";
    }

    public static String getPuzzleHistoryFilesPath(Context context) {
        return getFilesDir(context) + "/puzzleHistory";
    }

    public static String getPuzzleImagesFilesPath(Context context) {
        return getFilesDir(context) + "/puzzleImages";
    }

    /**
     * Sums file sizes below folderAddress, recursing at most 10 levels deep, so a folder at depth
     * 10 or deeper contributes nothing. A folder whose total exceeds minSizeToReport goes into
     * report unless an existing key already contains its path.
     */
    public static long getFolderSize(String folderAddress, long minSizeToReport, Map<String, Long> report, int i_depth) {
        File f = new File(folderAddress);
        long size = 0;
        if (f.exists()) {
            File[] files = f.listFiles();
            if (files != null && i_depth < 10) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        size += getFolderSize(files[i].getPath(), minSizeToReport, report, i_depth + 1);
                    } else {
                        size += files[i].length();
                    }
                }
            }
            // Children finish first, so a reported child such as "/a/b" already contains "/a" and
            // keeps the parent "/a" out of the report.
            if (size > minSizeToReport && f.isDirectory() && report != null) {
                boolean boo_add = true;
                for (String key : report.keySet()) {
                    if (key.contains(folderAddress)) {
                        boo_add = false;
                    }
                }
                if (boo_add) {
                    report.put(folderAddress, Long.valueOf(size));
                }
            }
        }
        return size;
    }

    /**
     * Lists plain files older than the cutoff, optionally shuffles them, and returns at most
     * i_foundLimit paths. The cutoff works as in deleteOldFilesFromFolder, and an exception
     * empties the result.
     */
    public static ArrayList listFilesToDelete(String str_folderAddress, long i_hoursAgeToDelete, boolean z_randomize, int i_foundLimit) {
        ArrayList<String> arrayResults = new ArrayList<>();
        ArrayList<String> arrayToReturn = new ArrayList<>();
        try {
            long cutoff = new Date().getTime() - ((i_hoursAgeToDelete * 60) * 60000);
            File f = new File(str_folderAddress);
            if (f.exists()) {
                File[] ls = f.listFiles();
                for (int i = 0; i < ls.length; i++) {
                    if (ls[i].isFile() && ls[i].lastModified() < cutoff) {
                        arrayResults.add(ls[i].getPath());
                    }
                }
            }
            if (z_randomize) {
                Collections.shuffle(arrayResults, new Random(System.nanoTime()));
            }
            if (arrayResults.size() <= i_foundLimit) {
                arrayToReturn = arrayResults;
            } else {
                for (int i = 0; i < i_foundLimit; i++) {
                    arrayToReturn.add(arrayResults.get(i));
                }
            }
        } catch (Exception e) {
            logException(e);
            arrayToReturn.clear();
        }
        return arrayToReturn;
    }

    /**
     * Passes {0,0}, so no preferred size applies and the play area is taken from the real screen
     * size.
     */
    public static int[] getScreenSizeDefault(Context context) {
        return getPlayAreaLayout(context, new int[]{0, 0});
    }

    // returns play width, play height, side offset, left, right, top and bottom margins
    public static int[] getPlayAreaLayout(Context context, int[] ia_preferredSize) {
        // Starts from the real screen size as {long, short} and subtracts the side panel width
        // read from the theme. With letterboxing on, a play area wider than 1.5603 gets equal left
        // and right margins. On tablets, one narrower than 1.4117 gets equal top and bottom
        // margins.
        int[] ia_layout = {0, 0, 0, 0, 0, 0, 0};
        int[] ia_screenSize = getScreenSizeRaw(context, false);
        TypedArray ta_playAttributes = context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
        int i_sidePanelWidth = (int) ta_playAttributes.getDimension(R.styleable.puzzle_play_sidePanelWidth, 0.0f);
        ta_playAttributes.recycle();
        if (ia_preferredSize != null) {
            int i_preferredWidth = ia_preferredSize[0];
            if (i_preferredWidth > 0) {
                int i_preferredHeight = ia_preferredSize[1];
                // A preferred size is used only when both sides fit the screen and exceed 60% of
                // it: 2000x1000 on a 2400x1080 screen qualifies, while 1200x1000 does not.
                if (i_preferredHeight > 0 && i_preferredWidth <= ia_screenSize[0] && i_preferredHeight <= ia_screenSize[1] && i_preferredWidth > ia_screenSize[0] * 0.6d && i_preferredHeight > ia_screenSize[1] * 0.6d) {
                    ia_screenSize[0] = i_preferredWidth;
                    ia_screenSize[1] = i_preferredHeight;
                }
            }
        }
        int i_marginLeft;
        int i_marginRight;
        int i_marginTop;
        int i_marginBottom;
        if (LayoutPreferences.isLetterboxEnabled(context)) {
            int i_width = ia_screenSize[0];
            int i_height = ia_screenSize[1];
            double d_ratio = (double) (i_width - i_sidePanelWidth) / i_height;
            // Example: 2400x1080 with a 200-pixel panel gives 2200/1080 = 2.04. The allowed width
            // is (int)(1.5603*1080) = 1685 with an excess of 515, so each side margin is 257 and
            // the play width becomes 1686.
            if (d_ratio > 1.5603d) {
                int i_excess = i_width - i_sidePanelWidth - (int) (1.5603d * i_height);
                i_marginLeft = (i_excess < 0 ? 0 : i_excess) / 2;
                i_marginRight = i_marginLeft;
                i_marginTop = 0;
                i_marginBottom = 0;
            } else if (d_ratio < 1.4117d && isTabletDevice(context)) {
                int i_fittedHeight = (int) ((ia_screenSize[0] - i_sidePanelWidth) / 1.4117d);
                int i_excess = ia_screenSize[1] - i_fittedHeight;
                i_marginTop = (i_excess < 0 ? 0 : i_excess) / 2;
                i_marginBottom = i_marginTop;
                i_marginRight = 0;
                i_marginLeft = 0;
            } else {
                i_marginRight = 0;
                i_marginLeft = 0;
                i_marginTop = 0;
                i_marginBottom = 0;
            }
        } else {
            i_marginRight = 0;
            i_marginLeft = 0;
            i_marginTop = 0;
            i_marginBottom = 0;
        }
        ia_layout[0] = ia_screenSize[0] - i_sidePanelWidth - i_marginLeft - i_marginRight;
        ia_layout[1] = ia_screenSize[1] - i_marginTop - i_marginBottom;
        // Left and right margins are always equal in every branch above, so this offset equals the
        // side panel width.
        ia_layout[2] = i_sidePanelWidth + i_marginLeft - i_marginRight;
        ia_layout[3] = i_marginLeft;
        ia_layout[4] = i_marginRight;
        ia_layout[5] = i_marginTop;
        ia_layout[6] = i_marginBottom;
        return ia_layout;
    }

    /**
     * Deletes any old file, recreates the path with createFile and writes a JPEG sized by
     * compressJpegToStream; any failure returns false.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String targetAddress, int i_keepAtKb) {
        boolean boo_result = false;
        try {
            deleteFileOrDirectory(targetAddress);
            File targetFile = createFile(targetAddress);
            boo_result = compressJpegToStream(bitmap, new FileOutputStream(targetFile), i_keepAtKb);
        } catch (Exception e) {
        }
        return boo_result;
    }

    /**
     * From API 29 the image is inserted into MediaStore under Pictures/<app name> and written
     * through the returned Uri. Earlier versions save a file under external storage and register
     * it by its _data path. Both target about 500 KB, and the method returns the Uri or null on
     * failure.
     */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, String str_fileName) {
        Uri uri_result = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String str_relativePath = Environment.DIRECTORY_PICTURES + File.separator + context.getResources().getString(R.string.app_name);
                ContentValues values = new ContentValues();
                values.put("title", str_fileName);
                values.put("_display_name", str_fileName);
                values.put("date_added", Long.valueOf(System.currentTimeMillis()));
                values.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                values.put("mime_type", "image/jpeg");
                values.put("relative_path", str_relativePath);
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri_inserted = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri_inserted != null) {
                    OutputStream outStream = contentResolver.openOutputStream(uri_inserted);
                    if (outStream != null && compressJpegToStream(bitmap, outStream, 500)) {
                        uri_result = uri_inserted;
                    }
                }
            } else {
                String str_folderAddress = Environment.getExternalStorageDirectory().toString() + "/" + context.getResources().getString(R.string.app_name);
                createFile(str_folderAddress);
                String str_fileAddress = str_folderAddress + "/" + str_fileName;
                if (saveBitmapToFile(bitmap, str_fileAddress, 500)) {
                    ContentValues values = new ContentValues();
                    values.put("title", str_fileName);
                    values.put("_display_name", str_fileName);
                    values.put("date_added", Long.valueOf(System.currentTimeMillis()));
                    values.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                    values.put("mime_type", "image/jpeg");
                    values.put("_data", str_fileAddress);
                    return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
        } catch (Exception e) {
            logException(e);
        }
        return uri_result;
    }

    /**
     * Tries quality 90, 85 and 80 in turn and uses the first whose trial JPEG is at most
     * i_keepAtKb kilobytes; if none fits it falls back to 75 without measuring. Example with a 500
     * KB target: 600 KB at 90, 520 at 85 and 450 at 80 chooses 80. The stream is flushed and
     * closed here.
     */
    private static boolean compressJpegToStream(Bitmap bitmap, OutputStream outStream, int i_keepAtKb) {
        boolean boo_result = false;
        try {
            int i_quality = 90;
            if (getJpegSize(bitmap, 90) > i_keepAtKb) {
                i_quality = 85;
                if (getJpegSize(bitmap, 85) > i_keepAtKb) {
                    i_quality = 80;
                    if (getJpegSize(bitmap, 80) > i_keepAtKb) {
                        i_quality = 75;
                    }
                }
            }
            boo_result = bitmap.compress(Bitmap.CompressFormat.JPEG, i_quality, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
        }
        return boo_result;
    }

    /**
     * Compresses into memory and returns the size in whole KB. If compression throws, the first
     * estimate of width times height divided by 1024 is returned instead.
     */
    private static long getJpegSize(Bitmap bitmap, int i_quality) {
        long long_size = 0;
        try {
            long_size = (bitmap.getWidth() * bitmap.getHeight()) / 1024;
            ByteArrayOutputStream byteArrStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, i_quality, byteArrStream);
            long_size = byteArrStream.size() / 1024;
            byteArrStream.close();
        } catch (Exception e) {
        }
        return long_size;
    }

    /**
     * Cuts a reqWidth by reqHeight window from the center and recycles source. Offsets clamp to
     * zero, but source must still be at least the requested size or createBitmap throws. A null
     * source or a non-positive size returns the input untouched.
     */
    public static Bitmap centerCropBitmap(Bitmap source, int reqWidth, int reqHeight) {
        if (source == null || reqWidth <= 0 || reqHeight <= 0) {
            return source;
        }
        if (source.getWidth() == reqWidth && source.getHeight() == reqHeight) {
            return source;
        }
        int x_offset = (source.getWidth() - reqWidth) / 2;
        int y_offset = (source.getHeight() - reqHeight) / 2;
        if (x_offset < 0) {
            x_offset = 0;
        }
        if (y_offset < 0) {
            y_offset = 0;
        }
        Bitmap returnBitmap = Bitmap.createBitmap(source, x_offset, y_offset, reqWidth, reqHeight);
        source.recycle();
        return returnBitmap;
    }

    /**
     * Scales the bitmap so it covers the bound, then center-crops it. Example: 1000x500 into
     * 400x400 uses max(0.4, 0.8) = 0.8 to reach 800x400 and crops 200 pixels per side. A null or
     * recycled source returns null.
     */
    public static Bitmap resizeProportionallyToBound(Bitmap source, int newWidth, int newHeight) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        if (source.getWidth() == newWidth && source.getHeight() == newHeight) {
            return source;
        }
        float multipliler = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
        Bitmap returnBitmap = centerCropBitmap(scaleBitmap(source, Math.round(source.getWidth() * multipliler), Math.round(source.getHeight() * multipliler)), newWidth, newHeight);
        source.recycle();
        return returnBitmap;
    }

    /**
     * Copies the bitmap into a new ARGB_8888 bitmap and multiplies its alpha by a vertical
     * gradient from colorTop to colorBottom through DST_IN, so only the alpha of those colors
     * matters. The input is recycled.
     */
    public static Bitmap fadeBitmap(Bitmap bitmap, int colorTop, int colorBottom) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas alphaCanvas = new Canvas(alphaBitmap);
        alphaCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        Paint alphaPaint = new Paint();
        alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        alphaPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, bitmap.getHeight(), colorTop, colorBottom, Shader.TileMode.CLAMP));
        alphaCanvas.drawRect(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight(), alphaPaint);
        bitmap.recycle();
        return alphaBitmap;
    }

    /**
     * Zero degrees returns the same object without recycling it. Any other angle returns a new
     * bitmap and recycles the input, and angles that are not multiples of 90 enlarge the bounds.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap returnBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        bitmap.recycle();
        return returnBitmap;
    }

    /**
     * Formats a timestamped line and appends it to diagnosticsLog, then forwards it by type. iLog
     * and aLog stay local, eLog becomes a Crashlytics non-fatal exception, and every other type
     * goes to the Crashlytics log. Any null argument skips the call.
     */
    public static void writeLog(String str_logType, String str_tag, String str, Exception e) {
        if (isLoggingEnabled() && str_logType != null && str_tag != null && str != null) {
            try {
                // Once the buffer passes 100000 characters it is cleared and restarted with a
                // marker line.
                if (diagnosticsLog.length() > 100000) {
                    clearDiagnostics();
                    diagnosticsLog = "clearDiagnostics\n";
                }
                // Messages over 150 characters keep their first 145 characters plus "....", 149 in
                // all.
                if (str.length() > 150) {
                    str = str.substring(0, 145) + "....";
                }
                String str_log = DateFormat.getDateTimeInstance().format(new Date()) + " | type:" + str_logType + " | tag:" + str_tag + " | msg:" + str;
                diagnosticsLog += str_log + "\n";
                if (!str_logType.equalsIgnoreCase("iLog") && !str_logType.equalsIgnoreCase("aLog")) {
                    if (str_logType.equalsIgnoreCase("eLog")) {
                        if (e != null) {
                            FirebaseCrashlytics.getInstance().log(str_log);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            return;
                        }
                        FirebaseCrashlytics.getInstance().recordException(new Exception(str_log));
                        return;
                    }
                    FirebaseCrashlytics.getInstance().log(str_log);
                }
            } catch (Exception ex) {
                // A failure while logging drops the whole buffer.
                clearDiagnostics();
            }
        }
    }

    public static void clearDiagnostics() {
        diagnosticsLog = "";
    }

    public static String getDiagnostics() {
        return diagnosticsLog;
    }

    /**
     * Draws source into a new ARGB_8888 bitmap through a scale matrix with bitmap filtering, then
     * recycles source. Matching sizes return source itself, unrecycled.
     */
    public static Bitmap scaleBitmap(Bitmap source, int newWidth, int newHeight) {
        if (newWidth == source.getWidth() && newHeight == source.getHeight()) {
            return source;
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float scaleX = (float) newWidth / source.getWidth();
        float scaleY = (float) newHeight / source.getHeight();
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, 0.0f, 0.0f);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(source, 0.0f, 0.0f, new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();
        return scaledBitmap;
    }

    /**
     * Mirrors the bitmap around its center, horizontally or vertically, into a new bitmap and
     * recycles source.
     */
    public static Bitmap flipBitmap(Bitmap source, boolean z_horizontal) {
        Matrix matrix = new Matrix();
        if (z_horizontal) {
            matrix.postScale(-1.0f, 1.0f, source.getWidth() / 2, source.getHeight() / 2);
        } else {
            matrix.postScale(1.0f, -1.0f, source.getWidth() / 2, source.getHeight() / 2);
        }
        Bitmap flippedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        source.recycle();
        return flippedBitmap;
    }

    /**
     * Sticky immersive mode: hides the status and navigation bars, lays content out behind them,
     * and lets the bars reappear briefly after a swipe.
     */
    public static void setSystemUIImmersive(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Applies the same flags to a dialog's window, which needs them separately from its activity.
     */
    public static void setDialogSystemUIImmersive(Dialog dialog) {
        View decorView = dialog.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Uses the flagged fromHtml from API 24 on and the older single-argument form before that.
     */
    public static Spanned fromHtmlCompat(String str) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(str);
    }

    /**
     * dp times display density, truncated toward zero.
     */
    public static int convertToPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Divides i_percent*100 by the pixel size of 100 dp and rounds. Example: at density 2.0, 100
     * dp is 200 px, so 50 gives 25.
     */
    public static int percentOfhdpi(Context context, int i_percent) {
        return (int) ((i_percent * 100.0f / convertToPixels(context, 100)) + 0.5d);
    }

    /**
     * Returns false from API 29 on and otherwise echoes isDimTrimOn.
     */
    public static boolean allowAdjustedSize(boolean isDimTrimOn) {
        return isDimTrimOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? false : isDimTrimOn;
    }

    /**
     * Real display size including system decorations, optionally narrowed to the decor view by
     * adjustScreenSize, and returned as {long side, short side} whatever the rotation.
     */
    public static int[] getScreenSizeRaw(Context context, boolean z_enableAdjustments) {
        int[] ia_actualWindowScreenSize = {0, 0};
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        if (z_enableAdjustments) {
            int[] adjustedScreenSize = adjustScreenSize(context, point.x, point.y);
            point.x = adjustedScreenSize[0];
            point.y = adjustedScreenSize[1];
        }
        int width = point.x;
        int height = point.y;
        ia_actualWindowScreenSize[0] = Math.max(width, height);
        ia_actualWindowScreenSize[1] = Math.min(width, height);
        return ia_actualWindowScreenSize;
    }

    // lets a checked exception pass through methods that do not declare it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original throwable leaves unchanged. The RuntimeException return type lets callers write
        // throw rethrowUnchecked(e).
        throw (T) th;
    }

    /**
     * From API 28 with an Activity context, the decor view size replaces the real size when it
     * fits within it and exceeds 60% of it on both sides; otherwise the real size is returned.
     */
    private static int[] adjustScreenSize(Context context, int screenWidth, int screenHeight) {
        int[] results = {screenWidth, screenHeight};
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (context instanceof Activity)) {
                Activity activity = (Activity) context;
                if (!(activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null)) {
                    View decorView = activity.getWindow().getDecorView();
                    int[] initalScreenSize = {Math.max(decorView.getWidth(), decorView.getHeight()), Math.min(decorView.getWidth(), decorView.getHeight())};
                    int[] finalScreenSize = {Math.max(screenWidth, screenHeight), Math.min(screenWidth, screenHeight)};
                    if (initalScreenSize[0] <= finalScreenSize[0] && initalScreenSize[1] <= finalScreenSize[1] && initalScreenSize[0] > finalScreenSize[0] * 0.6d && initalScreenSize[1] > finalScreenSize[1] * 0.6d) {
                        results[0] = initalScreenSize[0];
                        results[1] = initalScreenSize[1];
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }
}
