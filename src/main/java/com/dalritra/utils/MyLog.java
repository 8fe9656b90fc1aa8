package com.dalritra.utils;

import android.util.Log;

/**
 * The plug-in's log, written to Android's log under one tag unless a tag is given.
 */
public class MyLog {
	public static final String TAG = "Hwal2";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (GlobalHelper.UseLog) Log.d(tag, msg);
	}

	public static void i(String msg) {
		if (GlobalHelper.UseLog) Log.i(TAG, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (GlobalHelper.UseLog) Log.e(tag, msg);
	}

	public static void e(String msg, Throwable tr) {
		if (GlobalHelper.UseLog) Log.e(TAG, msg, tr);
	}
}
