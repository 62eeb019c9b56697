/*
 * Stand-in for Google Analytics for Android (play-services-analytics, not served by any registry
 * here), written for this project from its callers: sends nothing; each Tracker keeps its hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	/** The trackers made, in order. */
	public final List<Tracker> trackers = new ArrayList<Tracker>();
	private final Logger logger = new Logger();
	private int localDispatchPeriod;
	private boolean dryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		localDispatchPeriod = seconds;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public Logger getLogger() {
		return logger;
	}

	public synchronized Tracker newTracker(String trackingId) {
		Tracker tracker = new Tracker(trackingId);
		trackers.add(tracker);
		return tracker;
	}
}
