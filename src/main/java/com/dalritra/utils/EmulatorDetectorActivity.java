/*
 * Takes snapshots and then answers keyword checks against them. SetUnityActivity fills three
 * lists: the running services, the running app processes and the ".rc" names printed by "ls" in
 * the process's current directory. The Check methods only read these lists and return false while
 * a list is null. Destroy empties and releases all three lists and ends the ls process.
 */
package com.dalritra.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EmulatorDetectorActivity {
	
	ActivityManager activityManager = null;
	Process process = null;
	
	List<RunningServiceInfo> runningServiceInfoList = null;
	List<RunningAppProcessInfo> runningAppProcessInfoList = null;
	List<String> rcFileList = new ArrayList<String>();

	/**
	 * Set by SetUnityActivity and read by every Check method; when false, no list entries or
	 * matches are logged.
	 */
	boolean isShowLog = false;
			
	/**
	 * Lower-cases and trims compareStr, splits it on dots and reports whether any part equals
	 * Keyword exactly. For example "init.sample.rc" with "sample" gives true, with "samples" gives
	 * false. Keyword is not lower-cased, so a keyword with capitals never matches, and an empty
	 * keyword returns false at once.
	 */
	private boolean CompareEmulatorKeyword(String compareStr, String Keyword) {
		if (Keyword.isEmpty()) return false;
		
		boolean result = false;
		
		String[] strAry = compareStr.trim().toLowerCase().split("\\.");
		if (strAry != null) {
			int size = strAry.length;
			for (int i = 0; i < size; ++i) {
				if (Keyword.equals(strAry[i])) {
					result = true; // keep scanning the remaining parts
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true at the first listed ".rc" name that contains fileName as a whole dot-separated
	 * part. Returns false when none match or the list was released by Destroy.
	 */
	public boolean CheckRCFileName(String fileName) {
		if (rcFileList != null) {
			for (String curString : rcFileList) {
				if (isShowLog) MyLog.d("EmulatorDetector", "ls FileName: " + curString);
				if (CompareEmulatorKeyword(curString, fileName)) {
					if (isShowLog) MyLog.d("EmulatorDetector", "Detect Emul: " + fileName);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Matches processName against each process name that getRunningAppProcesses reported when
	 * SetUnityActivity ran.
	 */
	public boolean CheckRunningAppProcess(String processName) {
		if (runningAppProcessInfoList != null) {
			for (RunningAppProcessInfo curProcess : runningAppProcessInfoList) {
				if (isShowLog) MyLog.d("EmulatorDetector", "Process: " + curProcess.processName);
				if (CompareEmulatorKeyword(curProcess.processName, processName)) {
					if (isShowLog) MyLog.d("EmulatorDetector", "Detect Emul: " + processName);
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Matches against each service's fully qualified class name, so "com.example.FooService" is
	 * tested as the parts "com", "example" and "fooservice".
	 */
	public boolean CheckRunningSerivce(String serviceName) {
		if (runningServiceInfoList != null) {
			for (RunningServiceInfo curService : runningServiceInfoList) {
				if (isShowLog) MyLog.d("EmulatorDetector", "Service: " + curService.service.getClassName());
				if (CompareEmulatorKeyword(curService.service.getClassName(), serviceName)) {
					if (isShowLog) MyLog.d("EmulatorDetector", "Detect Emul: " + serviceName);
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void Destroy() {
		activityManager = null;
		
		if (runningServiceInfoList != null) {
			runningServiceInfoList.clear();
			runningServiceInfoList = null;
		}
		
		if (runningAppProcessInfoList != null) {
			runningAppProcessInfoList.clear();
			runningAppProcessInfoList = null;
		}
		
		if (rcFileList != null) {
			rcFileList.clear();
			rcFileList = null;
		}
		
		if (process != null) process.destroy();
	}
	
	public void SetUnityActivity(Activity activity, boolean isShowLog) {
		this.isShowLog = isShowLog;
		
		if (activity != null) {
			activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			if(activityManager != null) {
				// Integer.MAX_VALUE asks for every running service the system will report.
				runningServiceInfoList = activityManager.getRunningServices(Integer.MAX_VALUE);
				runningAppProcessInfoList = activityManager.getRunningAppProcesses();
			}
			
			try {
				process = Runtime.getRuntime().exec("ls");
				if (process != null) {
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line = null;
					while ((line = in.readLine()) != null) {
						// Only output lines ending in ".rc" are kept, in the order ls prints them.
						if (line.endsWith(".rc")) {
							rcFileList.add(line);
						}
					}
					
					in.close();
				}
				
			} catch (IOException e) {
				// If ls cannot start or its output cannot be read, the rc list keeps what was read
				// so far, possibly nothing.
				e.printStackTrace();
			}
		}
	}	
}
