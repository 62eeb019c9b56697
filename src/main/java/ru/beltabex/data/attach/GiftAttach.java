/*
 * A gift attachment with its gift id and image URL; message stays empty unless the three-argument
 * constructor sets it.
 */
package ru.beltabex.data.attach;

public class GiftAttach extends AbstractAttach {
	public String giftId;
	public String message = "";

	public GiftAttach(String giftId, String src) {
		this.attachType = ATTACH_TYPE_GIFT;
		this.giftId = giftId;
		this.url = src;
	}

	public GiftAttach(String giftId, String src, String message) {
		this(giftId, src);
		this.message = message;
	}
}
