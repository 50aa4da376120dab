/*
 * Static helpers with no state of their own. The device and app fields read Build, PackageManager,
 * the telephony service, the wlan0 interface and Google Play services, and they turn every failure
 * into null, 0 or "" instead of throwing. The action helpers open URLs or apps through start,
 * which adds the new-task flag for contexts that are no Activity, and they build AlertDialogs
 * whose returned Dialog callers may keep or attach dismiss listeners to.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import listener.ConfirmListener;
import listener.PromptListener;

import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The device fields that HttpManager sends, and the small app actions that the web view and its
 * bridge share: opening URLs and apps, the clipboard and the native dialogs.
 */
public final class AppHelper {

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Made once and kept in the app's preferences.
     */
    public static String getUniqueId(Context context) {
        // Stored under "unique_id" in the private "app_helper" preferences; it lasts until the
        // app's data is cleared, after which a fresh UUID is made.
        SharedPreferences preferences = context.getSharedPreferences("app_helper", Context.MODE_PRIVATE);
        String id = preferences.getString("unique_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background but updates the in-memory preferences at once, so a
            // second call in the same process returns the same id.
            preferences.edit().putString("unique_id", id).apply();
        }
        return id;
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags of 0 ask only for the basic package info; a missing package is logged and
            // gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(e.toString());
            return null;
        }
    }

    public static int getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // "" covers both a missing package info and a package that has no versionName.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Null where the app may not read it: without the permission, and always from API 29.
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        // From API 29 getDeviceId is refused to ordinary apps, so it is not tried; below that the
        // permission is checked first, and a SecurityException still ends in null.
        if (Build.VERSION.SDK_INT >= 29
                || context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * wlan0's hardware address, null when there is none.
     */
    public static String getMACAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // A missing wlan0 interface and a missing hardware address both lead to null.
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : address) {
                // Each byte becomes two uppercase hex digits, separated by colons; %02X prints a
                // negative byte unsigned, so the bytes {0x0A, -1} give "0A:FF".
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A one-way SHA-256 digest in hex.
     */
    public static String encrypt(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            // The text is hashed as UTF-8, and the result is always 64 lowercase hex characters;
            // equal input gives equal output.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this is not expected; it is rethrown
            // unchecked rather than returned as null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The installer's package name, "" when unknown.
     */
    @SuppressWarnings("deprecation")
    public static String getAppStore(Context context) {
        try {
            // getInstallerPackageName gives null when no installer is recorded and throws
            // IllegalArgumentException for an unknown package; both cases become "".
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer == null ? "" : installer;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Null when Google Play services give no id.
     */
    public static String getGoogleAdId(Context context) {
        try {
            // This call blocks and throws when made on the main thread; that failure, like any
            // other, is logged and returns null, so callers should run it off the main thread.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            DebugLog.e(e.toString());
            return null;
        }
    }

    public static int getAppIconResourceId(Context context) {
        // The icon resource id from the manifest's application entry, or 0 when none is set.
        return context.getApplicationInfo().icon;
    }

    /**
     * Hands the URL to whatever app views it, an intent: URL parsed as an Intent; does nothing when
     * none can.
     */
    public static void open(Context context, String url) {
        try {
            // An "intent:" URL is rebuilt as the Intent it describes; anything else, such as an
            // https or market URL, becomes a plain VIEW intent on the parsed Uri.
            Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            start(context, intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            DebugLog.e(e.toString());
        }
    }

    public static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is no Activity throws without this flag,
            // because there is no task to start it in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the installed app, or opens its store page when it isn't installed.
     */
    public static void runApp(Context context, String appId) {
        // null when the package isn't installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appId);
        if (intent != null) {
            start(context, intent);
        } else {
            open(context, "market://details?id=" + appId);
        }
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the clipboard's primary clip; "text" is only the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static Dialog showDialog(Activity activity, String message) {
        // Returns the dialog already showing, so callers can keep it or attach a dismiss listener,
        // as DialogManager does; the single button only closes it.
        return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("확인", null).show();
    }

    public static Dialog showConfirm(Activity activity, String message, String title, String yes, String no,
            final ConfirmListener listener) {
        // A null title leaves the dialog without one; each button passes the dialog to its
        // matching listener method, and the dialog then closes.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(yes, (dialog, which) -> listener.onConfirm(dialog))
                .setNegativeButton(no, (dialog, which) -> listener.onCancel(dialog))
                .show();
    }

    public static Dialog showPrompt(Activity activity, String message, String defaultValue,
            final PromptListener listener) {
        // The field is read when the positive button is pressed, so the listener gets what the
        // user typed rather than defaultValue.
        final EditText input = new EditText(activity);
        input.setText(defaultValue);
        return new AlertDialog.Builder(activity).setMessage(message).setView(input)
                .setPositiveButton("확인", (dialog, which) -> listener.onConfirm(dialog, input.getText().toString()))
                .setNegativeButton("취소", (dialog, which) -> listener.onCancel(dialog))
                .show();
    }

    @SuppressWarnings("deprecation")
    public static Dialog showProgressDialog(Activity activity, String message,
            DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        // An indeterminate spinner with no title; cancelable decides whether Back may cancel it,
        // and cancelListener is called when that happens.
        return ProgressDialog.show(activity, null, message, true, cancelable, cancelListener);
    }
}
