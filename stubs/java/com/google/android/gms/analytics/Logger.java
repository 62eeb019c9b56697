/*
 * Stand-in for Google Analytics for Android (play-services-analytics, not served by any registry
 * here), written for this project from its callers: the log level setting; nothing is logged.
 */
package com.google.android.gms.analytics;

public class Logger {
	private int logLevel;

	public void setLogLevel(int level) {
		logLevel = level;
	}
}
