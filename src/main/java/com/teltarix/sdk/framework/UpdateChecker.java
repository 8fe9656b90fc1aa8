/*
 * Checks for a newer app version and, if the server offers one, shows a dialog that cannot be
 * cancelled. checkUpdate reads the installed versionName, requires exactly three dot-separated
 * parts, creates a shared static IUpdateRequest once and sends the version. The response callback
 * turns appUrl, appVer and isForce into an UpdateInfo and shows the dialog only when appUrl is
 * non-empty. The buttons run on the UI thread: confirm opens the download URL and then kills the
 * app's processes, and cancel kills them only when the update is forced.
 */
package com.teltarix.sdk.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.model.UpdateInfo;
import com.teltarix.sdk.request.IUpdateRequest;
import com.teltarix.sdk.request.UpdateRequestImpl;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 版本更新
 */
public class UpdateChecker {
    /**
     * Response codes are compared ignoring case; a code that is neither value is ignored.
     */
    private static final String APP_VERSION_QUERY_SUCCESS = "SUCCESS";
    private static final String APP_VERSION_QUERY_FAIL = "FAIL";
    /**
     * isForce values; any other number is treated as not forced.
     */
    private static final int APP_UPDATE_NOT_FORCED = 0;
    private static final int APP_UPDATE_FORCED = 1;
    private static final int APP_VERSION_NAME_LENGTH = 3;

    /**
     * Static and created on the first checkUpdate, so later checks reuse the request built with
     * the first Activity.
     */
    private static IUpdateRequest mRequest;

    public static void checkUpdate(final Activity activity) {

        String version = getAppVersion(activity);
        // The dot is escaped because split takes a regex. An empty version splits to one part and
        // fails the length check.
        String[] versions = version.split("\\.");
        if(versions.length != APP_VERSION_NAME_LENGTH){
            showToast(activity, "jy_app_version_update_err_format");
            return;
        }
        if (mRequest == null) {
            mRequest = new UpdateRequestImpl(activity);
        }
        queryUpdate(activity, version);
    }

    private static void queryUpdate(final Activity activity, String version) {
        // 构建网络请求参数
        HashMap<String, String> info = new HashMap<>();
        info.put("version", version);

        mRequest.queryUpdateInfo(info, new ResponseCallback<JSONObject>() {
            @Override
            public void onCallback(Response<JSONObject> response) {
                // FAIL only logs the message; SUCCESS parses the payload; nothing is shown on
                // either failure path.
                String result = response.getCode();// 请求结果
                if (result.equalsIgnoreCase(APP_VERSION_QUERY_FAIL)) {
                    Log.d("moyoisdk", "update app version and the err msg :"+response.getMsg());
                    return;
                } else if (result.equalsIgnoreCase(APP_VERSION_QUERY_SUCCESS)) {
                    JSONObject jobj = response.getObj();
                    if (jobj == null) {
                        return;
                    }
                    UpdateInfo info = new UpdateInfo();
                    String url = Utils.getJson(jobj, "appUrl");
                    // An empty appUrl marks the info as not updated, so no dialog appears.
                    if (TextUtils.isEmpty(url)) {
                        info.setUpdated(false);
                    } else {
                        info.setUpdated(true);
                    }
                    info.setDownloadUrl(url);
                    info.setVersionName(Utils.getJson(jobj, "appVer"));
                    // For example, "1" makes the update forced, while "0" or "2" leave it
                    // optional.
                    int force = Integer.valueOf(Utils.getJson(jobj, "isForce"));
                    if (force == APP_UPDATE_NOT_FORCED) {
                        info.setForced(false);
                    } else if (force == APP_UPDATE_FORCED) {
                        info.setForced(true);
                    } else {
                        info.setForced(false);
                    }
                    // 显示对话框, only when an update is offered (a non-empty appUrl)
                    if (info.isUpdated()) {
                        showDialog(activity, info);
                    }
                }
            }
        });
    }

    /**
     * 获取当前应用版本
     * @return 版本
     */
    private static String getAppVersion(Context context){
        //获取packagemanager的实例
        String verName ="";
        // Returns an empty string when the package lookup fails, which checkUpdate then rejects as
        // a bad format.
        try{
            PackageManager packageManager = context.getPackageManager();
            //getPackageName()是当前应用的包名
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            verName = packInfo.versionName;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return verName;
    }

    private static void showToast(final Activity activity, final String label) {
        // Posted with runOnUiThread so a toast can be shown from any thread; the label is resolved
        // to a string resource id.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, Utils.getStringId(activity, label), Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void showDialog(final Activity activity, final UpdateInfo info) {
        // Runs on the UI thread so it can be called from the response callback's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancellable, so only the two buttons close it.
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(Utils.getStringId(activity, "jy_app_version_update_dialog_title"))
                        .setMessage(Utils.getStringId(activity, "jy_app_version_update_dialog_message"))
                        .setCancelable(false)
                        .setNegativeButton(Utils.getStringId(activity, "jy_app_version_update_dialog_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An optional update just closes the dialog; a forced one
                                        // ends the app.
                                        if (info.isForced()) {
                                            try {
                                                killGame(activity.getPackageName());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // If killGame throws, the app falls back to killing
                                                // its own process.
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        }
                                    }
                                }).setPositiveButton(Utils.getStringId(activity, "jy_app_version_update_dialog_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The download URL is handed to whatever app handles
                                        // ACTION_VIEW before the game's processes are killed.
                                        String url = info.getDownloadUrl();
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        activity.startActivity(intent);
                                        try {
                                            killGame(activity.getPackageName());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        }
                                    }
                                }).create();
                dialog.show();
            }
        });
    }

    /**
     * 杀掉游戏进程
     * @param pkgname 包名
     */
    private static void killGame(String pkgname) {
        // Runs "ps | grep <pkgname>" in a shell, reads each output line, takes the second
        // whitespace-separated column as a pid and kills those pids. For example, a line "u0_a12
        // 4321 ... com.example" yields 4321.
        Runtime rt = Runtime.getRuntime();
        ArrayList<String> processes = new ArrayList<>();
        Process process = null;
        try {
            process = rt.exec("sh");
            DataOutputStream out = new DataOutputStream(
                    process.getOutputStream());
            out.writeBytes("ps | grep " + pkgname);
            out.writeBytes("\n");
            out.flush();
            // exit ends the shell, so readLine reaches end of stream and the loop stops.
            out.writeBytes("exit\n");
            out.flush();

            InputStream is = process.getInputStream();

            InputStreamReader isr = new InputStreamReader(is);

            BufferedReader buffer = new BufferedReader(isr);

            String line = null;

            while ((line = buffer.readLine()) != null) {
                processes.add(line.split("\\s+")[1]);
            }
            // Kills pids from the last line read back to the first.
            for (int size = processes.size(); size > 0; size--) {
                android.os.Process.killProcess(Integer.valueOf(processes
                        .get(size - 1)));
            }
            out.close();
            is.close();
            isr.close();
            buffer.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(0);
        }
    }
}
