/*
 * Routes app logging to android.util.Log under a fixed tag, with every call gated by one private
 * switch that starts on and has no setter here; exceptions from the logging calls themselves are
 * caught and printed.
 */
package com.jalvadex.log;

public final class Log {
	
	public static final String tag = "mistako";

	private static boolean _logEnabled = true;
	
	public static boolean enabled() {
		return _logEnabled;
	}

	public static void content(String msg) {
		try {
			if (_logEnabled)
				android.util.Log.i(tag, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void i(String msg) {
		try {
			if (_logEnabled)
				android.util.Log.i(tag, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prints to standard error, not through android.util.Log, so the tag does not apply.
	 */
	public static void i(Exception ex) {
		if (_logEnabled)
			ex.printStackTrace();
	}

	public static void i(LogHelper loghelper) {
		try {
			if (_logEnabled) {
				Log.i(loghelper.getLog());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike i and content, v and e take the caller's tag instead of the fixed one.
	 */
	public static void v(String tag, String msg) {
		try {
			if (_logEnabled)
				android.util.Log.v(tag, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	public static void e(String tag, String msg) {
		try {
			if (_logEnabled)
				android.util.Log.e(tag, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void e(String tag, String msg, Throwable ex) {
		try {
			if (_logEnabled)
				android.util.Log.e(tag, msg, ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void ex(Exception ex) {
		if (_logEnabled)
			ex.printStackTrace();
	}
}
