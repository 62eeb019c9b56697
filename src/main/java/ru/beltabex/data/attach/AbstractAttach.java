package ru.beltabex.data.attach;

import ru.beltabex.data.Photo;

/**
 * An attachment of a chat message ("__object:" JSON). Media URLs may be templates holding
 * Photo.SIZE_PLACEHOLDER, which getMediaURL replaces with the wanted size ("300sq", "1024", ...).
 */
public abstract class AbstractAttach {
	/**
	 * These numbers come from detectAttachType and are checked against attachType.
	 */
	public static final int ATTACH_TYPE_UNKNOWN = 0;
	public static final int ATTACH_TYPE_GIFT = 1;
	public static final int ATTACH_TYPE_PHOTO = 2;
	public static final int ATTACH_TYPE_VIDEO = 4;
	public static final int ATTACH_TYPE_PRIVATE_PHOTOS = 5;
	public static final int ATTACH_TYPE_STICKER = 6;
	public static final int ATTACH_TYPE_WINK = 7;

	public int attachType = ATTACH_TYPE_UNKNOWN;

	protected String url;

	/**
	 * Maps the "obj_type" of the attachment JSON to its type number; unknown kinds give 0.
	 */
	public static int detectAttachType(String objType) {
		// A null objType matches nothing and gives ATTACH_TYPE_UNKNOWN.
		if ("gift".equals(objType)) {
			return ATTACH_TYPE_GIFT;
		} else if ("photo".equals(objType)) {
			return ATTACH_TYPE_PHOTO;
		} else if ("video".equals(objType)) {
			return ATTACH_TYPE_VIDEO;
		} else if ("private_photos".equals(objType)) {
			return ATTACH_TYPE_PRIVATE_PHOTOS;
		} else if ("sticker".equals(objType)) {
			return ATTACH_TYPE_STICKER;
		} else if ("wink".equals(objType)) {
			return ATTACH_TYPE_WINK;
		}
		return ATTACH_TYPE_UNKNOWN;
	}

	/**
	 * The URL of the shown image at the given size, or null when the attachment has no image.
	 */
	public String getMediaURL(String size) {
		// "a/{size}.jpg" with "300sq" gives "a/300sq.jpg". A URL without the placeholder comes
		// back unchanged.
		return url == null ? null : url.replace(Photo.SIZE_PLACEHOLDER, size);
	}
}
