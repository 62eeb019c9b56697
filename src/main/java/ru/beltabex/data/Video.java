package ru.beltabex.data;

/**
 * An uploaded video: its id, preview image and stream URLs.
 */
public class Video {
	/**
	 * The setters only assign. Fields stay null until set.
	 */
	public int id;
	public String videoPreviewURL;
	public String videoStreamURL;

	public void setVideoPreviewURL(String videoPreviewURL) {
		this.videoPreviewURL = videoPreviewURL;
	}

	public void setVideoStreamURL(String videoStreamURL) {
		this.videoStreamURL = videoStreamURL;
	}
}
