/*
 * Static pass-throughs to android.util.Log: each level method forwards its tag and message
 * unchanged to the matching Log call (w, v, i, d or e), keeping logging behind one class.
 */
package com.zallador.talsec.security;

import android.util.Log;

/**
 * Encapsulation of Android internal Log class.
 */
public class LogWrapper {

	public static void warning(String TAG, String message) {
		Log.w(TAG, message);
	}

	public static void verbose(String TAG, String message) {
		Log.v(TAG, message);
	}

	public static void info(String TAG, String message) {
		Log.i(TAG, message);
	}

	public static void debug(String TAG, String message) {
		Log.d(TAG, message);
	}

	public static void logException(Exception e) {
	}

	public static void error(String TAG, String message) {
		Log.e(TAG, message);
	}
}
