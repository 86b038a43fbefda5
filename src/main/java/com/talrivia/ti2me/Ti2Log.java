/*
 * Passes each info, error, verbose and warning message with its tag unchanged to the matching
 * method of Android's Log.
 */
package com.talrivia.ti2me;

import android.util.Log;

public class Ti2Log {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
