package ru.beltabex.data.attach;

/**
 * A video: its preview image is what the chat shows.
 */
public class VideoAttach extends AbstractAttach {
	public int videoId;
	public String videoUrl;

	/**
	 * The preview goes into url, so getMediaURL gives the preview. videoId stays 0 here.
	 */
	public VideoAttach(String previewUrl, String videoUrl) {
		this.attachType = ATTACH_TYPE_VIDEO;
		this.url = previewUrl;
		this.videoUrl = videoUrl;
	}

	public VideoAttach(String previewUrl, int videoId, String videoUrl) {
		this(previewUrl, videoUrl);
		this.videoId = videoId;
	}
}
