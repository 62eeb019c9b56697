package ru.beltabex.data.attach;

/**
 * A wink carries no media: getMediaURL gives null and the chat shows the stub image.
 */
public class WinkAttach extends AbstractAttach {

	/**
	 * Only the type is set; url stays null.
	 */
	public WinkAttach() {
		this.attachType = ATTACH_TYPE_WINK;
	}
}
