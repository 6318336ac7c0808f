package com.jalvadex.log;

/**
 * Something that can describe itself for the log; see Log.i(LogHelper).
 */
public interface LogHelper {
	String getLog();
}
