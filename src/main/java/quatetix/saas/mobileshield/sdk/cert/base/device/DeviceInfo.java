/*
 * Static helpers that read device and app identity for certificate requests: a model-and-OS label,
 * the app package name, a device id built from the Android ID setting, and no-wrap Base64
 * encoding. None keeps state. Failed package or resource lookups fall back to fixed values instead
 * of throwing.
 */
package quatetix.saas.mobileshield.sdk.cert.base.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import quatetix.saas.R;

public class DeviceInfo {
    public static String getDeviceModel() {
        String model = android.os.Build.MODEL + "_" + android.os.Build.VERSION.RELEASE;
        // A label longer than 255 characters is cut to its first 254; for example, a 300-character
        // label comes back 254 characters long.
        return model.length() > 255 ? model.substring(0, 255 - 1) : model;
    }

    public static String getAppPackageName(Context context) {
        String packageName = "NoPackageName";
        // "NoPackageName" is returned for a null Context, for a null package name, and for a
        // package lookup that throws NameNotFoundException.
        if (context != null && context.getPackageName() != null) {
            PackageInfo pi = null;

            try {
                PackageManager pm = context.getPackageManager();
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (pi != null) {
                packageName = pi.packageName;
            }

            return packageName;
        } else {
            return packageName;
        }
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        } else {
            boolean isDidWithName = false;
            try {
                // If the did_with_name resource is missing or can't be read as a boolean, the flag
                // stays false and the plain Android ID is used.
                isDidWithName = context.getResources().getBoolean(R.bool.did_with_name);
            }catch (Exception e){

            }

            if (isDidWithName) {
                // String concatenation turns a null Android ID into the text "null" followed by
                // the package name.
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + context.getPackageName();
            }else {
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

        }
    }
}
