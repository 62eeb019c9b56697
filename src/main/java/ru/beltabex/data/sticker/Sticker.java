package ru.beltabex.data.sticker;

/**
 * One sticker of a set, from the stickers dictionary.
 */
public class Sticker {
	/**
	 * stickerId is matched against StickerAttach ids. stickerEmoji comes with the dictionary.
	 */
	public String stickerId;
	public String stickerSetId;
	public String stickerUrl;
	public String stickerEmoji;

	public Sticker(String stickerId, String stickerSetId, String stickerUrl, String stickerEmoji) {
		this.stickerId = stickerId;
		this.stickerSetId = stickerSetId;
		this.stickerUrl = stickerUrl;
		this.stickerEmoji = stickerEmoji;
	}
}
