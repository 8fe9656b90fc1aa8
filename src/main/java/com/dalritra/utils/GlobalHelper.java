/*
 * Static holder for the main activity, set by onMainCreate. Its helpers build paths under the
 * app's native library and data directories, look up resource ids and read manifest meta-data.
 * Every helper except getDataFromManifest reads m_activity, so onMainCreate must run first or
 * those helpers throw NullPointerException.
 */
package com.dalritra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GlobalHelper {	
	public static final boolean UseLog = true;
	static Activity m_activity;
	public static String packageName;
    
	public static void onMainCreate(Activity activity) {
		m_activity = activity;
        packageName = m_activity.getPackageName();
	}
	
	public static String getUnityDataPath(String path) {
		// Joins nativeLibraryDir, "/base.apk/" and path; for example "a.bin" becomes
		// "<nativeLibraryDir>/base.apk/a.bin".
		return m_activity.getApplicationInfo().nativeLibraryDir + "/base.apk/" + path;
	}
	
	public static String getAbsouluteLibPath(String path) {
		return m_activity.getApplicationInfo().nativeLibraryDir + "/" + path;
	}
	
	public static String getAbsouluteDataPath(String path) {
		return m_activity.getApplicationInfo().dataDir + "/" + path;
	}
	
	public static Activity getActivity(){
		return m_activity;
	}
	
	public static int getResID(String res, String type) {
		// getIdentifier returns 0 when packageName holds no resource with this name and type.
		return m_activity.getResources().getIdentifier(res, type, packageName);		
	}
	
	/**
	 * Returns the meta-data value for key as text. Returns defaultValue when the package manager,
	 * the application info, its metaData or the key is absent, or when either caught exception is
	 * raised.
	 */
	public static String getDataFromManifest(Context context, String key, String defaultValue){
        Object value = null;
        ApplicationInfo applicationInfo;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        // A missing key keeps the default. Non-string values come back as
                        // text, such as integer 5 as "5".
                        value = applicationInfo.metaData.get(key);
                        if (value != null) {
                            defaultValue = String.valueOf(value);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        	MyLog.e("GlobalHelper", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
        	MyLog.e("GlobalHelper", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return defaultValue;
	}
}
