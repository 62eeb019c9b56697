/*
 * Stand-in for Firebase Remote Config (not served by any registry here), written for this
 * project from its callers. There is no remote server: the values are the defaults read from the
 * XML given to setDefaultsAsync (<defaultsMap><entry><key/><value/></entry>...), unless
 * setValue (for tests: to run a variant) sets one. fetchAndActivate completes at once.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
	private static FirebaseRemoteConfig instance;

	private final Map<String, String> defaults = new HashMap<String, String>();
	private final Map<String, String> values = new HashMap<String, String>();
	private FirebaseRemoteConfigSettings settings;

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null)
			instance = new FirebaseRemoteConfig();
		return instance;
	}

	public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		this.settings = settings;
		return Tasks.forResult(null);
	}

	public synchronized Task<Void> setDefaultsAsync(int xmlResId) {
		XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlResId);
		try {
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "key".equals(parser.getName()))
					key = parser.nextText();
				else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName()))
					value = parser.nextText();
				else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()))
					defaults.put(key, value);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			parser.close();
		}
		return Tasks.forResult(null);
	}

	/** Completes at once; true would mean new values were activated, and none come. */
	public Task<Boolean> fetchAndActivate() {
		return Tasks.forResult(false);
	}

	/** Sets the value of key, as a fetch would. For tests, to run a variant. */
	public synchronized void setValue(String key, String value) {
		values.put(key, value);
	}

	public synchronized String getString(String key) {
		String value = values.containsKey(key) ? values.get(key) : defaults.get(key);
		return value != null ? value : "";
	}

	public boolean getBoolean(String key) {
		// Only "true", in any case, gives true here; Firebase also reads 1, t, yes, y and on as
		// true.
		return Boolean.parseBoolean(getString(key));
	}
}
