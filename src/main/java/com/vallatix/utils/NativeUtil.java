/*
 * Exposes device and app helpers to JavaScript as the NativeUtil module. getConstants gathers
 * screen sizes in density-independent units from a single DisplayMetrics, so every height uses the
 * same density, along with whether an on-screen navigation bar is shown and which package
 * installed the app. The React methods answer through promises: checking notification permission,
 * opening the app's settings page, turning a downloaded image into a grayscale PNG data URI, and
 * clearing the main activity's intent data.
 */
package com.vallatix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.vallatix.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NativeUtil extends ReactContextBaseJavaModule {

    /**
     * The same context passed to super; used here for the window service and the package manager.
     */
    private ReactContext mReactContext;

    public NativeUtil(ReactApplicationContext context) {
        super(context);
        mReactContext = context;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(getReactApplicationContext().getResources().getDisplayMetrics());
        // getRealMetrics overwrites this copy of the resource metrics with the full display size,
        // system bars included; if the call fails, dm keeps the resource metrics.
        Display display = ((WindowManager) mReactContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            Display.class.getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, dm);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException ignored) { }
        // Example: heightPixels 2400 at density 3.0 gives a WindowHeight of 800.
        constants.put("WindowHeight", getRealHeight(dm));
        constants.put("StatusBarHeight", getStatusBarHeight(dm));
        // Is 0 whenever hasPermanentMenuKey is true, so it agrees with SoftMenuBarEnabled.
        constants.put("SoftMenuBarHeight", getSoftMenuBarHeight(dm));
        // True when an on-screen navigation bar is shown (always on emulators).
        constants.put("SoftMenuBarEnabled", !hasPermanentMenuKey());
        constants.put("ServiceEnvironment", "production");
        constants.put("InstallationSource", getInstallationSource());
        return constants;
    }

    @ReactMethod
    public void isNotificationEnabled(final Promise promise) {
        // Resolves a boolean and has no reject path.
        promise.resolve(NotificationManagerCompat.from(getReactApplicationContext()).areNotificationsEnabled());
    }

    /**
     * Resolves true once the settings screen is launched and false on any failure; it never
     * rejects.
     */
    @ReactMethod
    public void openAppSetting(final Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                // Throwing sends the missing-activity case into the same false result as a failed
                // launch.
                throw new Exception("No current activity");
            }
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI names this app, so the system opens this app's details page.
            Uri uri = Uri.fromParts("package", getReactApplicationContext().getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void exit() {
        // Ends the process at once with status 0; JavaScript gets no reply.
        System.exit(0);
    }

    @ReactMethod
    public void convertImageToGrayScale(String uri, final Promise promise) {
        try {
            // If the download or decode fails, getBitmapFromURL returns null, the next line
            // throws, and the promise is rejected.
            Bitmap bitmap = getBitmapFromURL(uri);
            // RGB_565 has no alpha channel, so the result carries no transparency.
            Bitmap monochromeBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(monochromeBitmap);
            Paint paint;
            ColorMatrix cm;
            ColorMatrixColorFilter colorFilter;
            paint = new Paint();
            cm = new ColorMatrix();
            // Saturation 0 turns each drawn pixel into a shade of gray.
            cm.setSaturation(0);
            colorFilter = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(colorFilter);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so compress ignores the quality value of 80.
            monochromeBitmap.compress(Bitmap.CompressFormat.PNG, 80,byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT breaks the output into lines, and those line breaks end up inside the
            // data URI.
            String base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
            promise.resolve(new StringBuffer()
                    .append("data:image/png;base64,")
                    .append(base64)
                    .toString());
        } catch (Exception e) {
            promise.reject("Failed to convert the image", e);
        }
    }

    @ReactMethod
    public void clearIntentData() {
        Activity currentActivity = getCurrentActivity();
        // A no-op when the current activity is missing or is not MainActivity.
        if (currentActivity instanceof MainActivity) {
            final Intent intent = currentActivity.getIntent();
            // Replacing the data with Uri.EMPTY means later reads of the intent's data no longer
            // return the URI it was launched with.
            intent.setData(Uri.EMPTY);
        }
    }

    /**
     * Performs a blocking network read on the calling thread and returns null on any IOException;
     * decodeStream also gives null for bytes that are not an image.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Falls back to "Unknown" when there is no context or the package manager reports a null or
     * empty installer.
     */
    private String getInstallationSource() {
        if (mReactContext == null) {
            return "Unknown";
        }
        String installer = mReactContext.getPackageManager().getInstallerPackageName(mReactContext.getPackageName());
        if (TextUtils.isEmpty(installer)) return "Unknown";
        return installer;
    }

    private boolean isEmulator() {
        // Each clause is negated and the whole expression negated again, so the result is true as
        // soon as any single field matches an emulator marker.
        return !(!Build.FINGERPRINT.startsWith("generic") &&
                !Build.FINGERPRINT.startsWith("unknown") &&
                !Build.MODEL.contains("google_sdk") &&
                !Build.MODEL.toLowerCase().contains("droid4x") &&
                !Build.MODEL.contains("Emulator") &&
                !Build.MODEL.contains("Android SDK built for x86") &&
                !Build.MANUFACTURER.contains("Genymotion") &&
                !Build.HARDWARE.contains("goldfish") &&
                !Build.HARDWARE.contains("ranchu") &&
                !Build.HARDWARE.contains("vbox86") &&
                !Build.PRODUCT.contains("sdk") &&
                !Build.PRODUCT.contains("google_sdk") &&
                !Build.PRODUCT.contains("sdk_google") &&
                !Build.PRODUCT.contains("sdk_x86") &&
                !Build.PRODUCT.contains("vbox86p") &&
                !Build.PRODUCT.contains("emulator") &&
                !Build.PRODUCT.contains("simulator") &&
                !Build.BOARD.toLowerCase().contains("nox") &&
                !Build.BOOTLOADER.toLowerCase().contains("nox") &&
                !Build.HARDWARE.toLowerCase().contains("nox") &&
                !Build.PRODUCT.toLowerCase().contains("nox") &&
                !Build.SERIAL.toLowerCase().contains("nox") &&
                !(Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")));
    }

    private float getRealHeight(DisplayMetrics dm) {
        // Converts pixels to density-independent units; see the example in getConstants.
        return dm.heightPixels / dm.density;
    }

    private boolean hasPermanentMenuKey() {
        // Emulators always count as having an on-screen navigation bar.
        if (isEmulator()) {
            return false;
        }
        Context context = getReactApplicationContext();
        Resources resources = context.getResources();
        boolean hasMenuKey;
        // getIdentifier returns 0 when the framework has no such resource.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            // The framework flag is true when a navigation bar is shown, which means there is no
            // menu key.
            hasMenuKey = !resources.getBoolean(id);
        } else {
            // Without the resource a hardware key is assumed, which makes SoftMenuBarHeight 0.
            hasMenuKey = true;
        }
        return hasMenuKey;
    }

    private float getStatusBarHeight(DisplayMetrics dm) {
        float result = 0f;
        Context context = getReactApplicationContext();
        Resources resources = context.getResources();
        // Reads the framework's declared status bar size rather than a measured inset; it stays 0
        // if the resource is absent.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // Example: 72 px at density 3.0 gives 24.
            result = resources.getDimensionPixelSize(resourceId) / dm.density;
        }
        return result;
    }

    private float getSoftMenuBarHeight(DisplayMetrics dm) {
        if (hasPermanentMenuKey()) return 0f;
        float result = 0f;
        Context context = getReactApplicationContext();
        Resources resources = context.getResources();
        // Same lookup as the status bar, for the navigation bar's declared height.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId) / dm.density;
        }
        return result;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module.
        return "NativeUtil";
    }
}
