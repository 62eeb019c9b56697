/*
 * A sticker attachment: its image URL, and a sticker id readable only through getStickerId.
 */
package ru.beltabex.data.attach;

public class StickerAttach extends AbstractAttach {
	private String stickerId;

	public StickerAttach(String stickerId, String src) {
		this.attachType = ATTACH_TYPE_STICKER;
		this.stickerId = stickerId;
		this.url = src;
	}

	public String getStickerId() {
		return stickerId;
	}
}
