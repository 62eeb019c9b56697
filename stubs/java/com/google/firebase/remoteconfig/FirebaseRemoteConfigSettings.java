/*
 * Stand-in for Firebase Remote Config (not served by any registry here), written for this
 * project from its callers: the fetch settings; kept, never used, as there is no remote server.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
	private final long minimumFetchIntervalInSeconds;

	private FirebaseRemoteConfigSettings(Builder builder) {
		minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
	}

	public static class Builder {
		private long minimumFetchIntervalInSeconds;

		/**
		 * Negative seconds are kept here; Firebase throws IllegalArgumentException.
		 */
		public Builder setMinimumFetchIntervalInSeconds(long seconds) {
			minimumFetchIntervalInSeconds = seconds;
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings(this);
		}
	}
}
