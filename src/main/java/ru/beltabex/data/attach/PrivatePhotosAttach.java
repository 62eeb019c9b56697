package ru.beltabex.data.attach;

import ru.beltabex.data.Photo;

/**
 * One photo of a private album: while hidden, the hidden (blurred) URL is shown when there is one.
 */
public class PrivatePhotosAttach extends AbstractAttach {
	public String hiddenUrl;
	public boolean isHidden;
	public int photoId;

	public PrivatePhotosAttach(String url, String hiddenUrl, boolean isHidden) {
		this.attachType = ATTACH_TYPE_PRIVATE_PHOTOS;
		this.url = url;
		this.hiddenUrl = hiddenUrl;
		this.isHidden = isHidden;
	}

	public PrivatePhotosAttach(String url, String hiddenUrl, boolean isHidden, int photoId) {
		this(url, hiddenUrl, isHidden);
		this.photoId = photoId;
	}

	@Override
	public String getMediaURL(String size) {
		// Shown unhidden, or when the hidden URL is null or empty, the full URL is used.
		if (isHidden && hiddenUrl != null && !hiddenUrl.isEmpty()) {
			return hiddenUrl.replace(Photo.SIZE_PLACEHOLDER, size);
		}
		return super.getMediaURL(size);
	}
}
