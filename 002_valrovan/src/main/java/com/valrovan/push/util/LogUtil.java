package com.valrovan.push.util;

import android.util.Log;

/**
 * i and w print only when DEBUG is set; e always logs.
 */
public class LogUtil {

	public static boolean DEBUG = true;

	public static void i(String TAG, String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void e(String TAG, String msg) {
		Log.e(TAG, msg);
	}

	public static void w(String TAG, String msg) {
		if (DEBUG) {
			Log.w(TAG, msg);
		}
	}
}
