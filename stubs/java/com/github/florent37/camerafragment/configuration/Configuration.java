/*
 * Stand-in for florent37's CameraFragment library (not served by any registry here), written for
 * this project from its callers: the recording settings, kept as given.
 */
package com.github.florent37.camerafragment.configuration;

import java.io.Serializable;

public class Configuration implements Serializable {
	private int camera;
	private int flashMode;
	private int mediaAction;
	private int videoDuration;
	private int mediaQuality;

	public static class Builder {
		private final Configuration configuration = new Configuration();

		public Builder setCamera(int camera) {
			configuration.camera = camera;
			return this;
		}

		public Builder setFlashMode(int flashMode) {
			configuration.flashMode = flashMode;
			return this;
		}

		public Builder setMediaAction(int mediaAction) {
			configuration.mediaAction = mediaAction;
			return this;
		}

		public Builder setVideoDuration(int videoDuration) {
			configuration.videoDuration = videoDuration;
			return this;
		}

		public Builder setMediaQuality(int mediaQuality) {
			configuration.mediaQuality = mediaQuality;
			return this;
		}

		public Configuration build() {
			return configuration;
		}
	}
}
