/*
 * A photo attachment with its URL; photoId stays 0 and isHidden false unless set.
 */
package ru.beltabex.data.attach;

public class ImageAttach extends AbstractAttach {
	public int photoId;
	public boolean isHidden = false;

	public ImageAttach(String url) {
		this.attachType = ATTACH_TYPE_PHOTO;
		this.url = url;
	}

	public ImageAttach(String url, int photoId) {
		this(url);
		this.photoId = photoId;
	}
}
