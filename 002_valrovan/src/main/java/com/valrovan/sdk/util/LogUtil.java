/*
 * Wraps android.util.Log so that info, debug, verbose, warning and key = value lines are written
 * only while Constant.DEBUG is true; e always logs.
 */
package com.valrovan.sdk.util;

import android.util.Log;

import com.valrovan.sdk.common.Constant;

public class LogUtil {

	public static void i(String TAG, String msg) {
		if (Constant.DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void d(String TAG, String msg) {
		if (Constant.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void v(String TAG, String msg) {
		if (Constant.DEBUG) {
			Log.v(TAG, msg);
		}
	}

	public static void e(String TAG, String msg) {
		Log.e(TAG, msg);
	}

	public static void w(String TAG, String msg) {
		if (Constant.DEBUG) {
			Log.w(TAG, msg);
		}
	}

	public static void iKeyValue(String TAG, String key, String value) {
		if (Constant.DEBUG) {
			Log.i(TAG, key + " = " + value);
		}
	}

}
