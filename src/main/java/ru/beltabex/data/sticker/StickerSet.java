package ru.beltabex.data.sticker;

import java.util.ArrayList;

/**
 * A sticker pack: its id and its stickers in dictionary order.
 */
public class StickerSet {
	public String stickerSetId;
	public ArrayList<Sticker> stickers = new ArrayList<Sticker>();

	public StickerSet(String stickerSetId) {
		this.stickerSetId = stickerSetId;
	}

	/**
	 * Appends, so stickers keep the order they were added.
	 */
	public void addSticker(Sticker sticker) {
		stickers.add(sticker);
	}
}
