/*
 * Stand-in for Google Analytics for Android (play-services-analytics, not served by any registry
 * here), written for this project from its callers: keeps every hit it is sent (its own
 * parameters, then the hit's), and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	public final String trackingId;
	private final Map<String, String> params = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void set(String key, String value) {
		params.put(key, value);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(params);
		sent.putAll(hit);
		hits.add(sent);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
	}
}
