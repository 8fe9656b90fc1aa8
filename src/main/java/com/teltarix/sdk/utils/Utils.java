package com.teltarix.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils {

    /**
     * Request code of the overlay-permission screen opened by createDialog.
     */
    public static final int PER_RESULT_CODE = 1001;

    /**
     * The SDK's own small values (ints, longs and strings), apart from UserManager's accounts.
     */
    private static final String PREFS_NAME = "teltarix_local";

    // ---------------资源---------------//
    public static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getResId(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getResId(context, name, "color");
    }

    /**
     * 0 when the app has no resource of that name and type.
     */
    private static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    // ---------------配置与设备---------------//
    /**
     * The application meta-data value as text, null when the key is absent. aapt stores "true"
     * as a Boolean and digits as an Integer, so the value is read untyped.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle != null && bundle.containsKey(key)) {
                return String.valueOf(bundle.get(key));
            }
        } catch (Exception e) {
            Log.d("moyoisdk", "meta-data error : " + e);
        }
        return null;
    }

    /**
     * Whether the float window may be shown over other apps.
     */
    public static boolean permissionCheck(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Asks for the overlay permission; OK opens the system screen for it, whose result comes back
     * to TeltarixSdk.onActivityResult with PER_RESULT_CODE.
     */
    public static void createDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("显示悬浮窗需要开启悬浮窗权限，是否前往设置？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()));
                        try {
                            activity.startActivityForResult(intent, PER_RESULT_CODE);
                        } catch (Exception e) {
                            Log.d("moyoisdk", "overlay settings error : " + e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the activity's window is full screen; false for any other context.
     */
    public static boolean isFullScreen(Context context) {
        if (context instanceof Activity) {
            int flags = ((Activity) context).getWindow().getAttributes().flags;
            return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        }
        return false;
    }

    /**
     * MD5 (32 hex) of the package's signing certificate, "" when it is not installed.
     */
    @SuppressWarnings("deprecation")
    public static String getSign(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                return md5(info.signatures[0].toByteArray());
            }
        } catch (Exception e) {
            Log.d("moyoisdk", "sign error : " + e);
        }
        return "";
    }

    /**
     * "WIFI", "2G", "3G", "4G" or "5G"; "NONE" without a connection, "UNKNOWN" when it cannot be
     * read.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "UNKNOWN";
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "3G";
            }
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /**
     * The "Hardware" (or else "model name") line of /proc/cpuinfo, Build.HARDWARE without one.
     */
    public static String getCpuName() {
        String name = readLineValue("/proc/cpuinfo", "Hardware");
        if (name == null) {
            name = readLineValue("/proc/cpuinfo", "model name");
        }
        return name == null ? Build.HARDWARE : name;
    }

    /**
     * The first core's maximum frequency in kHz, "" when it cannot be read.
     */
    public static String getMaxCpuFreq() {
        String freq = readLineValue("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", null);
        return freq == null ? "" : freq;
    }

    /**
     * Total RAM in bytes from /proc/meminfo, 0 when it cannot be read.
     */
    public static long getTotalMemory() {
        String total = readLineValue("/proc/meminfo", "MemTotal");
        try {
            return Long.parseLong(total.replaceAll("[^0-9]", "")) * 1024;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Total size in bytes of the internal data partition.
     */
    public static long getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * For example 3221225472 gives "3.00GB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /**
     * With key null, the value of the file's first line; otherwise of the first line starting
     * with key, after its ':'. null when there is none or the file cannot be read.
     */
    private static String readLineValue(String path, String key) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                if (key == null) {
                    return line.trim();
                }
                int colon = line.indexOf(':');
                if (line.startsWith(key) && colon > 0) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---------------本地存储---------------//
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 when the key was never saved.
     */
    public static int getInt(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    /**
     * 0 when the key was never saved.
     */
    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    /**
     * "" when the key was never saved.
     */
    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    // ---------------格式与校验---------------//
    /**
     * The key's value as a string, "" when it is missing or JSON null.
     */
    public static String getJson(JSONObject jobj, String key) {
        if (jobj == null || jobj.isNull(key)) {
            return "";
        }
        return jobj.optString(key, "");
    }

    /**
     * "5099" gives "50.99", "100" gives "1.00".
     */
    public static String convertFenToYuan(String fen) {
        return new BigDecimal(fen).movePointLeft(2).setScale(2).toPlainString();
    }

    /**
     * Shows text with the first occurrence of key in the pay highlight colour.
     */
    @SuppressWarnings("deprecation")
    public static void highLightText(TextView textView, String text, String key) {
        SpannableString span = new SpannableString(text);
        int start = key == null ? -1 : text.indexOf(key);
        if (start >= 0) {
            Context context = textView.getContext();
            int color = context.getResources().getColor(getColorId(context, "jy_pay_red"));
            span.setSpan(new ForegroundColorSpan(color), start, start + key.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(span);
    }

    /**
     * -1 when the text is not an int (for example more than 10 digits).
     */
    public static int parseStringToInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Whether the whole input matches the regex; false for null input.
     */
    public static boolean doRegularExpression(String regex, String input) {
        return input != null && Pattern.matches(regex, input);
    }

    /**
     * Masks an 11-digit number as 138****1234; anything else is returned as it is.
     */
    public static String formatCellphone(String phone) {
        if (phone != null && phone.length() == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return phone;
    }

    /**
     * Copies an asset to destPath; a failure is logged and leaves no file.
     */
    public static void copyAssets(Context context, String assetName, String destPath) {
        File dest = new File(destPath);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.d("moyoisdk", "copy asset error : " + e);
            dest.delete();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the system installer for the APK. A file: URI is refused from API 24 on; the
     * failure is logged.
     */
    public static void showInstallActivity(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("moyoisdk", "install error : " + e);
        }
    }

    /**
     * Lower-case 32-hex MD5 of the UTF-8 text.
     */
    public static String string2MD5(String text) {
        try {
            return md5(text.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    private static String md5(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Sends the result of a JyouActivity payment to the channel waiting on action. The intent
     * stays inside the app, whose receivers are registered as not exported.
     */
    public static void sendPayResult(Context context, int code, String desc, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("RESULT_CODE", code);
        intent.putExtra("RESULT_DESC", desc);
        context.sendBroadcast(intent);
    }
}
